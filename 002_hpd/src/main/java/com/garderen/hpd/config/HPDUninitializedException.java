/*
 * Unchecked configuration exception for uninitialized values, built from a reason, a cause, or
 * both; HPDNotApplicableException extends it.
 */
package com.garderen.hpd.config;

public class HPDUninitializedException extends HPDConfigException {

    public HPDUninitializedException(String reason) {
        super(reason);
    }    
    
    public HPDUninitializedException(Throwable ex) {
        super(ex);
    }
        
    public HPDUninitializedException(String devEx, Throwable ex) {
        super(devEx, ex);
    }
}
