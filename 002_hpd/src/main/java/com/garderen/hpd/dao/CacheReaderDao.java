/*
 * Narrows CacheReader so that eight type-specific getters throw HPDNotApplicableException when the
 * reader's type does not match: two require LOCAL, six require REMOTE, and the remaining
 * properties are inherited unchanged.
 */
package com.garderen.hpd.dao;

public class CacheReaderDao extends CacheReader {

    public int getConcurrencyLevel() {
        // A null type also fails here, since LOCAL.equals(null) is false, so the guard runs before
        // the inherited default of 512 can be returned.
        assertApplies("concurrencyLevel", ProxyType.LOCAL.equals(getType()));
        return super.getConcurrencyLevel();
    }

    public int getMaxWorkerThreads() {
        assertApplies("maxWorkerThreads", ProxyType.LOCAL.equals(getType()));
        return super.getMaxWorkerThreads();
    }

    public boolean isSecure() {
        assertApplies("secure", ProxyType.REMOTE.equals(getType()));
        return super.isSecure();
    }

    public String getMonitorUri() {
        assertApplies("monitorUri", ProxyType.REMOTE.equals(getType()));
        return super.getMonitorUri();
    }

    public String getStatTimeout() {
        assertApplies("statTimeout", ProxyType.REMOTE.equals(getType()));
        return super.getStatTimeout();
    }

    public LogLevel getLogLevel() {
        assertApplies("logLevel", ProxyType.REMOTE.equals(getType()));
        return super.getLogLevel();
    }

    /**
     * Takes the level as text and converts it with LogLevel.fromValue before storing it through
     * the typed setter.
     */
    public void setLogLevel(String logLevel) {
        setLogLevel(LogLevel.fromValue(logLevel));
    }

    public String getLogDir() {
        assertApplies("logDir", ProxyType.REMOTE.equals(getType()));
        return super.getLogDir();
    }

    public String getMaxLogFileSize() {
        assertApplies("maxLogFileSize", ProxyType.REMOTE.equals(getType()));
        return super.getMaxLogFileSize();
    }
    
}
