/*
 * Reports cache manager failures as an HPDException. Each constructor passes its message and cause
 * to super unchanged.
 */
package com.garderen.hpd.cache;

import com.garderen.hpd.api.HPDException;

public class CacheMgrException extends HPDException {

    public CacheMgrException () {
	    super();
	}

	public CacheMgrException (String msg) {
	    super(msg);
	}
    
    public CacheMgrException (final String msg, final Throwable ex) {
        super(msg, ex);
    }
    
    public CacheMgrException (final Throwable ex) {
        super(ex);
    }

}
