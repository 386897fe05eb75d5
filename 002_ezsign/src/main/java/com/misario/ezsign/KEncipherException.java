package com.misario.ezsign;

import com.misario.ezsign.log.KSigLog;

/**
 * Exception thrown when a cipher error occurs.
 */
public class KEncipherException extends Exception {
	String m_message = "";
	final String exceptionString = "Cipher Exception: ";

	/**
	 * Creates a new KEncipherException.
	 *
	 * @param str The exception error message.
	 */
	public KEncipherException(String str) {
		super(str);
		m_message = str;

		// Logged as an event when constructed, so even an instance that is never thrown gets
		// logged.
		KSigLog.LogEvent(exceptionString + str);
	}

}
