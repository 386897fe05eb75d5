package com.misario.ezsign.revcheck;

import com.misario.ezsign.KEzSignException;
import com.misario.ezsign.KRevocationException;
import com.misario.ezsign.channels.KChannelKeyStore;
import com.misario.ezsign.log.KSigLog;
import com.misario.ezsign.path.KPathBuilder;
import com.misario.ezsign.tokens.KToken;
import com.misario.ezsign.utils.KCertUtils;

import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Properties;

/**
 * Tries OCSP first and falls back to CRL. Without a CRL distribution point the fallback throws
 * KRevocationException.
 */
public class KAnyRevChecker extends KRevocationChecker {

	KCrlChecker m_crlChecker = null;	// CRL check class
	KOcspChecker m_ocspChecker = null;	// OCSP check class
	
	public KAnyRevChecker(Properties props, int channelNum, KToken token, KChannelKeyStore keyStore, KPathBuilder pathBuilder) throws KEzSignException {
		super(props, channelNum);	

		m_crlChecker = new KCrlChecker(props, channelNum, pathBuilder);
		m_ocspChecker = new KOcspChecker(props, channelNum, token, keyStore, pathBuilder);
	}

	@Override
	public void checkPath(ArrayList<X509Certificate> path) throws KRevocationException {
		// Element 0 is taken as the end certificate; an empty path throws
		// IndexOutOfBoundsException.
		X509Certificate endCert = path.get(0);

		// Check if the end cert has an OCSP AIA extension to indicate the end cert provides an OCSP responder
		// Or use the OCSP checker default responder url is being used
		if(KCertUtils.CertHasOcspAiaExtension(endCert) || m_ocspChecker.m_useDefaultUrl) {
			KSigLog.LogEvent("Any Revocation Checker: End cert has OCSP AIA extension. Checking using OCSP...");
			
			try {
				// A REVOKED or UNKNOWN answer is final and rethrown. Any other OCSP failure falls
				// through to CRL checking.
				m_ocspChecker.checkPath(path);
				// Success here skips the CRL check entirely.
				return;
			}
			catch(KRevocationException ex) {
				// If the certificate has been revoked or the status returned is unknown we can create the exception here and not bother trying CDP checking 
				if((ex.getReasonCode() == KRevocationException.Reason.REVOKED_RESPONSE) || (ex.getReasonCode() == KRevocationException.Reason.UNKNOWN_RESPONSE))
					throw ex;
				else
					KSigLog.LogEvent("Any Revocation Checker: Unable to complete revocation checking using OCSP.  Trying CRL...");
			}
		}
		else
			KSigLog.LogEvent("Any Revocation Checker: End cert does not have an OCSP AIA extension. Checking using CRL...");
		
		// Try CRL checking if OCSP not possible
		if(KCertUtils.CertHasCdpExtension(endCert))
			m_crlChecker.checkPath(path);
		else
			throw new KRevocationException("Unable to check CRL as the certificate does not have a CRL distribution point", KRevocationException.Reason.UNABLE_TO_CHECK);
	}
}
