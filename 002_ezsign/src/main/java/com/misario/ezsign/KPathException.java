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
		// m_message stays empty and nothing is logged, so getMessage then returns just the prefix.
		super(message, cause);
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
