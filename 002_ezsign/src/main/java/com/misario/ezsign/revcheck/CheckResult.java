package com.misario.ezsign.revcheck;

import java.util.ArrayList;

/**
 * Result class which contains results for each entry (entered ArrayList).
 * Also contains the success/failure and check mechanism.
 *
 */
public class CheckResult {

	public static enum RevocationStatus {GOOD, REVOKED, UNKNOWN};
	public static enum CheckMechanism {NONE, ANY, OCSP, CRL};
	public static enum ResponseStatus {SUCCESSFUL, INTERNAL_ERROR, MALFORMED_REQUEST, SIGNATURE_REQUIRED, TRY_LATER, UNAUTHORIZED};

	/**
	 * Created by the constructor, so addResult works on any new instance; getResults(ArrayList)
	 * can later replace it, and a null there makes addResult throw NullPointerException.
	 */
	ArrayList<CheckResultEntry> m_results = null;		// Array of the result entries
	/**
	 * Starts true; callers must set it false when a check fails.
	 */
	boolean m_success=true;								// The overall success of the process
	/**
	 * Always overwritten by the only constructor.
	 */
	CheckMechanism m_checkMech=CheckMechanism.ANY;		// The check mechanism that sucessfully completed this result 

	/**
	 * Add a CheckResultEntry object to the results list
	 * @param result the CheckResultEntry object to add
	 */
	public void addResult( CheckResultEntry result)
	{
		m_results.add(result);
	}

	/**
	 * Get the success value
	 * @return true when the process was sucessful and false if not
	 */
	public boolean getSuccess()
	{
		return m_success;
	}

	/**
	 * Set the success value
	 * @param success boolean
	 */
	public void setSuccess(boolean success)
	{
		m_success = success;
	}

	/**
	 * Get the results ArrayList for this class
	 * @return the results ArrayList
	 */
	public ArrayList<CheckResultEntry> getResults()

	{
		// Returns the live list, not a copy, so caller changes affect this result.
		return m_results;
	}

	/**
	 * Set the results ArrayList for this class
	 * @param entry The Array List of results
	 */
	public void getResults(ArrayList<CheckResultEntry> entry)
	{
		m_results = entry;
	}

	/**
	 * Get the successful check mechanism
	 * @return the check mechanism that was used
	 */
	public CheckMechanism getCheckMechanism()
	{
		return m_checkMech;
	}

	/**
	 * Constructor
	 * @param checkMechanism the check mechanism used
	 */
	public CheckResult(CheckMechanism checkMechanism)
	{
		m_checkMech = checkMechanism;
		m_results = new ArrayList<CheckResultEntry >();
	}
}
