package com.misario.ezsign;

import com.misario.ezsign.log.KSigLog;

/**
 * Exception thrown when a certificate verification error occurs.
 */
public class KVerificationException extends Exception {
	String m_message = "";
	String exceptionString = "Verification Exception: ";

	/**
	 * Creates a new KVerificationException.
	 *
	 * @param str The exception error message.
	 */
	public KVerificationException(String str) {
		super(str);
		m_message = str;

		// Logged as an error, whereas the cipher, path and revocation exceptions log an event.
		KSigLog.LogError(exceptionString + str);
	}

	/**
	 * Create a new KVerificationException
	 *
	 * @param message The exception error message.
	 * @param cause The cause if known.
	 */
	public KVerificationException(String message, Throwable cause) {
		// Logs nothing; getMessage yields the prefix and this message.
		super(message, cause);
		m_message = message;
	}

	/**
	 * Get the exception error message.
	 * @return The error message.
	 */
	public String getMessage() {
		return exceptionString + m_message;
	}
}
