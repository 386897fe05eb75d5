/*
 * Checked exception for token failures; building one passes the message to Exception and at once
 * logs it through KSigLog, prefixed with "Token Exception: ".
 */
package com.misario.ezsign;

import com.misario.ezsign.log.KSigLog;

/**
 * Exception thrown when a token error occurs.
 */
public class KTokenException extends Exception {
	String m_message = "";
	final String exceptionString = "Token Exception: ";

	/**
	 * Creates a new KTokenException.
	 *
	 * @param str The exception error message.
	 */
	public KTokenException(String str) {
		super(str);
		m_message = str;

		KSigLog.LogEvent(exceptionString + str);
	}

}
