package com.misario.ezsign;

import com.misario.ezsign.log.KSigLog;

import java.security.cert.X509Certificate;

/**
 * Exception thrown when a certificate path build error occurs.
 */
public class KPathException extends Exception {
	String m_message = "";
	String exceptionString = "Path Build Exception: ";

	X509Certificate m_cert;

	/**
	 * Creates a new KPathException.
	 *
	 * @param str The exception error message.
	 */
	public KPathException(String str) {
		super(str);
		m_message = str;

		KSigLog.LogEvent(exceptionString + str);
	}

	/**
	 * Create a new KPathException
	 *
	 * @param message The exception error message.
	 * @param cause The cause if known.
	 */
	public KPathException(String message, Throwable cause) {
		// Nothing is logged here; getMessage returns the prefix and this message.
		super(message, cause);
		m_message = message;
	}

	/**
	 * Get the exception error message.
	 * @return The error message.
	 */
	public String getMessage() {
		// Adds the prefix to the stored text. Throwable.toString reads the message through this
		// method.
		return exceptionString + m_message;
	}
}
