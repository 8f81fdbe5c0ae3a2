/*
 * A StoreException subtype whose constructors only forward message and cause, so a catch of
 * StoreException also catches it.
 */
package com.garderen.hpd.dependency;

public class StoreRetryFailedException extends StoreException {

	public StoreRetryFailedException() {
		super();
	}

	public StoreRetryFailedException(String msg) {
		super(msg);
	}

	public StoreRetryFailedException(String msg, Throwable ex) {
		super(msg, ex);
	}

	public StoreRetryFailedException(Throwable ex) {
		super(ex);
	}

}
