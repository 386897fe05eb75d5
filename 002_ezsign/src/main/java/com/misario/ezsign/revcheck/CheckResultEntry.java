package com.misario.ezsign.revcheck;

import java.security.cert.X509CRL;
import java.security.cert.X509Certificate;
import java.util.ArrayList;

/**
 * This class provides certificate and response details for a certificate that has
 * had an OCSP status request made for it  
 * 
 */
public class CheckResultEntry {
	
	/**
	 * Stays UNKNOWN until setCertificateStatus is called.
	 */
	CheckResult.RevocationStatus m_certStatus = CheckResult.RevocationStatus.UNKNOWN;	// The status of the certificate
	String m_certStatusString;															// the status of the request

	/**
	 * Defaults to SUCCESSFUL, so an entry reports a successful response unless setResponseStatus
	 * changes it.
	 */
	CheckResult.ResponseStatus m_responseStatus = CheckResult.ResponseStatus.SUCCESSFUL;// The response status of the response

	String m_errorMessage;					// Any additional error information that was returned
	/**
	 * Set only by the constructor; there is no setter.
	 */
	X509Certificate m_certChecked = null;	// The certificate that was checked
	X509Certificate m_ocspSignerCert = null;// The OCSP signer certificate
	ArrayList<X509Certificate> m_ocspSignerCertPath = null;// The OCSP signer certificate path
	String m_ocspResponse;					// The OCSP response
	String m_ocspRequest;					// The OCSP request
	/**
	 * Remains null unless setCrl is called.
	 */
	X509CRL m_crl;							// The CRL if used for revocation checking
	/**
	 * 
	 * @param certPath The OCSP signer certificate path
	 */
	public void setOCSPSignerCertPath(ArrayList<X509Certificate> certPath)
	{
		// Stores the caller's list reference, so later changes to that list show here.
		m_ocspSignerCertPath = certPath;
	}

	/**
	 * 
	 * @return The OCSP signer certificate path
	 */
	public ArrayList<X509Certificate> getOCSPSignerCertPath()
	{
		return m_ocspSignerCertPath;
	}
	
	/**
	 * 
	 * @return The CRL used for revocation checking
	 */
	public X509CRL getCrl()
	{
		return m_crl;
	}

	/**
	 * 
	 * @param crl The CRL used for revocation checking
	 */
	public void setCrl(X509CRL crl)
	{
		m_crl = crl;
	}
	
	/** 
	 * Get the OCSP request
	 * @return the OCSP request formatted as a string
	 */
	public String getOCSPRequest()
	{
		return m_ocspRequest;
	}
	/** 
	 * Set the OCSP request
	 * @param String containing the OCSP request
	 */
	public void setOCSPRequest(String ocspRequest)
	{
		m_ocspRequest = ocspRequest;
	}
	
	/**
	 * Get the certificate status as a string e.g. Good, Revoked
	 * @return The status of the certificate as a string
	 */
	public String getCertificateStatusString()
	{
		// The text comes from m_certStatus alone; a value passed to setCertificateStatusString
		// does not affect it.
		if(m_certStatus == CheckResult.RevocationStatus.GOOD)
			return "Good";
		else if(m_certStatus == CheckResult.RevocationStatus.REVOKED)
			return "Revoked";
		else if(m_certStatus == CheckResult.RevocationStatus.UNKNOWN)
			return "Unknown";
		else
			return "Unknown";
	}
	
	/**
	 * Set the certificate status as a string e.g. Good, Revoked
	 * @param certstatus The status of the certificate as a string
	 */
	public void setCertificateStatusString(String certStatus)
	{
		m_certStatusString = certStatus;
	}

	/**
	 * Get the response status 
	 * @return the response status
	 */
	public CheckResult.ResponseStatus getResponseStatus()
	{
		return m_responseStatus;
	}

	/**
	 * Set the response status
	 * @param CheckResult.ResponseStatus  the status of the response
	 */
	public void setResponseStatus(CheckResult.ResponseStatus status)
	{
		m_responseStatus = status;
	}

	/** 
	 * Get the OCSP response
	 * @return the OCSP response formatted as a string
	 */
	public String getOCSPResponse()
	{
		return m_ocspResponse;
	}

	/** 
	 * Set the OCSP response
	 * @param String containing the OCSP response
	 */
	public void setOCSPResponse(String response)
	{
		m_ocspResponse = response;
	}

	/**
	 * Get the certificate which was checked
	 * @return the certificate
	 */
	public X509Certificate getCertificateChecked()
	{
		return m_certChecked;
	}
	
	/**
	 * Get the OCSP signer cert
	 * @return the certificate
	 */
	public X509Certificate getOCSPSignerCertificate()
	{
		return m_ocspSignerCert;
	}

	/**
	 * Set the OCSP signer cert
	 * @param X509Certificate the certificate of the OCSP signer
	 */
	public void setOCSPSignerCertificate(X509Certificate cert)
	{
		m_ocspSignerCert = cert;
	}
	
	/**
	 * Get the certificate status
	 * @return the status of the certificate 
	 */
	public CheckResult.RevocationStatus getCertificateStatus()
	{
		return m_certStatus;
	}

	/**
	 * Set the certificate status
	 * @param RevocationStatus the status of the certificate
	 * @return nothing
	 */
	public void setCertificateStatus(CheckResult.RevocationStatus status)
	{
		m_certStatus = status;
	}

	/**
	 * Get the error message
	 * @return the error message
	 */
	public String getErrorMessage()
	{
		return m_errorMessage;
	}

	/**
	 * Set the error message
	 * @return nothing
	 */
	public void setErrorMessage(String message)
	{
		m_errorMessage = message;
	}
		
	/**
	 * Set the certificate that was checked
	 * @param the certificate that was checked
	 */
	public CheckResultEntry(X509Certificate certChecked)
	{
		// The certificate is stored as given; null is not rejected.
		m_certChecked = certChecked;
	}		
}
