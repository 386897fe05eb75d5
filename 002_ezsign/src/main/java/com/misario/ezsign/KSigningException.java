/*
 * Checked exception for signing failures; building one passes the message to Exception and at once
 * logs it through KSigLog, prefixed with "Signing Exception: ".
 */
package com.misario.ezsign;

import com.misario.ezsign.log.KSigLog;

/**
 * Exception thrown when a signing error occurs.
 */
public class KSigningException extends Exception {
	String m_message = "";
	final String exceptionString = "Signing Exception: ";

	/**
	 * Creates a new KSigningException.
	 *
	 * @param str The exception error message.
	 */
	public KSigningException(String str) {
		super(str);
		m_message = str;

		KSigLog.LogEvent(exceptionString + str);
	}

}
