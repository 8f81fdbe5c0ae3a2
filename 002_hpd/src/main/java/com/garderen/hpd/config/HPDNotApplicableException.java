/*
 * Narrowest of the configuration exceptions; it can be caught as either parent type.
 */
package com.garderen.hpd.config;

public class HPDNotApplicableException extends HPDUninitializedException {

    public HPDNotApplicableException(String msg) {
        super(msg);
    }    
}
