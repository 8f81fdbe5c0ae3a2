/*
 * A DependencyMgrException subtype that InvalidationHistoryStore methods declare; its constructors
 * pass message and cause to the superclass.
 */
package com.garderen.hpd.dependency;

import com.garderen.hpd.api.DependencyMgrException;

public class StoreException extends DependencyMgrException {

	public StoreException() {
		super();
	}

	public StoreException(String msg) {
		super(msg);
	}

	public StoreException(String msg, Throwable ex) {
		super(msg, ex);
	}

	public StoreException(Throwable ex) {
		super(ex);
	}

}
