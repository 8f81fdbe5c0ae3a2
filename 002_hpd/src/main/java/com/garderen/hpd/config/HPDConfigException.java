/*
 * Unchecked exception for configuration problems, built from a message, a cause, or both.
 */
package com.garderen.hpd.config;

public class HPDConfigException extends RuntimeException {

    public HPDConfigException(String devEx) {
        super(devEx);
    }    
    
    public HPDConfigException(Throwable ex) {
        super(ex);
    }
        
    public HPDConfigException(String devEx, Throwable ex) {
        super(devEx, ex);
    }
}
