package com.misario.ezsign;

import com.misario.ezsign.log.KSigLog;

/**
 * Exception thrown when a revocation error occurs.
 */
public class KRevocationException extends Exception {

	public enum Reason {
		CONNECTION_ERROR,
		BAD_RESPONSE,
		UNABLE_TO_CHECK,
		REVOKED_RESPONSE,
		UNKNOWN_RESPONSE
	}

	String m_message = "";
	String exceptionString = "Revocation Exception: ";

	/**
	 * Stays REVOKED_RESPONSE unless the reason-taking constructor sets it, including when built
	 * with a cause.
	 */
	Reason m_reasonCode = Reason.REVOKED_RESPONSE;

	/**
	 * Creates a new KRevocationException.
	 *
	 * @param str The exception error message.
	 */
	public KRevocationException(String str) {
		super(str);
		m_message = str;

		KSigLog.LogEvent(exceptionString + str);
	}

	/**
	 * Create a new KRevocationException
	 *
	 * @param message The exception error message.
	 * @param reasonCode The reason for the revocation failure.
	 */
	public KRevocationException(String message, Reason reasonCode) {
		// Delegates first so the message is stored and logged before the reason overrides the
		// default.
		this(message);
		m_reasonCode = reasonCode;
	}

	/**
	 * Create a new KRevocationException
	 *
	 * @param message The exception error message.
	 * @param t The cause if known.
	 */
	public KRevocationException(String message, Throwable t) {
		// Logs nothing, and the reason keeps its default.
		super(message, t);
		m_message = message;
	}

	/**
	 * Get the exception error message.
	 * @return The error message.
	 */
	public String getMessage() {
		return exceptionString + m_message;
	}

	/**
	 * Get the reason for the revocation failure.
	 *
	 * @return The reason code.
	 */
	public Reason getReasonCode() {
		return m_reasonCode;
	}
}
