package com.garderen.hpd.topic;

import com.garderen.hpd.api.HPDException;

/**
 * Checked exception from a listener. Subscriber counts it toward its retry backoff rather than
 * ending the delivery thread.
 */
public class ProcessingException extends HPDException {

	/**
	 * Constructor for ProcessingException.
	 */
	public ProcessingException() {
		super();
	}

	/**
	 * Constructor for ProcessingException.
	 * @param message
	 */
	public ProcessingException(String message) {
		super(message);
	}

	/**
	 * Constructor for ProcessingException.
	 * @param cause
	 */
	public ProcessingException(Throwable cause) {
		super(cause);
	}

	/**
	 * Constructor for ProcessingException.
	 * @param message
	 * @param cause
	 */
	public ProcessingException(String message, Throwable cause) {
		super(message, cause);
	}

}
