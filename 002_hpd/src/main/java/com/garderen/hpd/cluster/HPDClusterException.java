package com.garderen.hpd.cluster;

/**
 * When cluster error occurrs. (i.e. no service available, etc).
 */
public class HPDClusterException extends RuntimeException
{
    public HPDClusterException(String msg) {
        super(msg);
    }

    public HPDClusterException(Throwable ex) {
        super(ex);
    }

    public HPDClusterException(String msg, Throwable ex) {
        super(msg, ex);
    }
}
