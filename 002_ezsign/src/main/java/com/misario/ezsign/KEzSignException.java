package com.misario.ezsign;

import com.misario.ezsign.log.KSigLog;

/**
 * Exception thrown when an EzSign error occurs.
 */
public class KEzSignException extends Exception {

	/**
	 * Create a new KEzSignException.
	 *
	 * @param message The exception error message.
	 */
	public KEzSignException (String message) {
		super(message);
		// Only this constructor logs. The constructor that takes a cause does not.
		KSigLog.LogError(message);
	}

	/**
	 * Create a new KEzSignException.
	 *
	 * @param message The exception error message.
	 * @param cause The cause, may be null.
	 */
	public KEzSignException (String message, Throwable cause) {
		// Nothing is logged here, unlike the message-only constructor.
		super(message, cause);
	}
}
