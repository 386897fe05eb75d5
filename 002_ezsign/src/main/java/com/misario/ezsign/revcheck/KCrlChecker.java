package com.misario.ezsign.revcheck;

import com.misario.ezsign.KEzSignException;
import com.misario.ezsign.KRevocationException;
import com.misario.ezsign.log.KSigLog;
import com.misario.ezsign.path.KPathBuilder;
import com.misario.ezsign.revcheck.CRL.CRLStatusChecker;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Properties;

/**
 * Settings are read under channel.N.revocationChecker.crl.; a missing or nonexistent download
 * folder fails construction.
 */
public class KCrlChecker extends KRevocationChecker {
	CRLStatusChecker m_crlChecker =  null;	// used to download and check the CRL
	String m_downloadFolder = "";			// folder to download the CRL to

	boolean m_forceDownload = false;		// Option to allow force download of CRL
	boolean m_allowExpiredCrl = false;		// Option to prevent processes from failing because of expired CRLs
	int m_allowExpiredCrlDays = 0;			// The number of days to allow the use of CRL after the next update date has expired

	public KCrlChecker(Properties props, int channelNum, KPathBuilder pathBuilder) throws KEzSignException {
		super(props, channelNum);		
		// Properties must be loaded first, because the download folder is passed to the
		// CRLStatusChecker constructor and the options are copied onto it afterwards.
		loadProperties(props);
		m_crlChecker = new CRLStatusChecker(m_downloadFolder);

		m_crlChecker.setForceDownload(m_forceDownload);
		m_crlChecker.setAllowExpiredCrl(m_allowExpiredCrl);
		m_crlChecker.setAllowExpiredCrlDays(m_allowExpiredCrlDays);
		m_crlChecker.setPathBuilder(pathBuilder);
		// m_onlyCheckEndEntity is inherited from KRevocationChecker.
		m_crlChecker.setOnlyCheckEndEntity(m_onlyCheckEndEntity);
		m_crlChecker.setUseProxy(m_useProxy);
		m_crlChecker.setProxyServer(m_proxyServer);
		m_crlChecker.setIgnoreSslErrors(m_ignoreSSLErrors);
		m_crlChecker.setProxyAuthRequired(m_proxyAuthRequired);
		m_crlChecker.setProxyCredentials(m_proxyUsername, m_proxyPassword);
	}

	@Override
	public void checkPath(ArrayList<X509Certificate> path) throws KRevocationException {
		// The path is stored on the shared CRLStatusChecker before getStatus reads it, so these
		// two calls must stay in this order.
		m_crlChecker.setCertPathToCheck(path);
		m_crlChecker.getStatus();
	}

	@Override
	String propStartStr() {
		// For example channel 3 gives "channel.3.revocationChecker.crl.".
		return "channel." + m_channelNum + ".revocationChecker.crl.";
	}

	// Load the CRL properties from the provided properties
	private void loadProperties(Properties props) throws KEzSignException {
		// Get the download folder property value
		String propName = propStartStr() + "downloadFolder";
		// getProperty returns null when the key is absent; both null and empty are rejected below.
		m_downloadFolder = props.getProperty(propName);

		// If the download folder property is null then we cannot perform CRL checks
		if(m_downloadFolder == null || m_downloadFolder.length() == 0)
			throw new KEzSignException("The CRL download folder has not been specified.  This must be provided to perform CRL checking.  "
					+ "Please check the " + propName + " setting");					
		else {
			// Check the download folder exists.  If it does not then we cannot perform CRL checks
			Path p =  Paths.get(m_downloadFolder);

			// Only existence is checked, not that the path is a directory or writable.
			if(!Files.exists(p)) {
				throw new KEzSignException("The CRL download folder " + m_downloadFolder + " specified in " + propName + " does not exist.");
			}
			else {
				KSigLog.LogDebug("CRL download folder = " + m_downloadFolder);

				// Get the value of the force download property
				propName = propStartStr() + "forceDownload";
				String forceDownloadStr = props.getProperty(propName);

				if(forceDownloadStr == null || forceDownloadStr.length() == 0) {					
					KSigLog.LogDebug("Force download CRL not set.  Assuming false.");
					m_forceDownload = false;
				}
				else {
					// Case-insensitive match on "true"; any other value, e.g. "yes", means false.
					if((forceDownloadStr.compareToIgnoreCase("true")) == 0)
						m_forceDownload = true;
					else
						m_forceDownload = false;
				}

				KSigLog.LogDebug("Force CRL Download = " + m_forceDownload);

				// Get the value of the allow expired CRL property
				propName = propStartStr() + "allowExpiredCrl";
				String allowExpiredCrlStr = props.getProperty(propName);

				if(allowExpiredCrlStr == null || allowExpiredCrlStr.length() == 0) {
					KSigLog.LogDebug("Allow expired CRLs not set.  Assuming false.");
					m_allowExpiredCrl = false;
				}
				else {
					// Same rule as forceDownload: only "true" in any case enables it.
					if((allowExpiredCrlStr.compareToIgnoreCase("true")) == 0) {
						m_allowExpiredCrl = true;
						KSigLog.LogWarning("Allow expired CRLs is set to true.  There is a risk that a revoked certificate will be accepted.");
					}
					else
						m_allowExpiredCrl = false;
				}

				KSigLog.LogDebug("Allow Expired CRL = " + m_allowExpiredCrl);

				// Get the value of the allow expired CRL for days property if allow expired CRL is true
				if(m_allowExpiredCrl) {
					// Read only when expired CRLs are allowed; otherwise the day count stays 0.
					propName = propStartStr() + "allowExpiredCrlForDays";
					String allowExpiredCrlForDaysStr = props.getProperty(propName);

					// Required once expired CRLs are allowed. A non-numeric value is rejected;
					// negative numbers are not.
					if(allowExpiredCrlForDaysStr == null || allowExpiredCrlForDaysStr.length() == 0) 
						throw new KEzSignException("Allow expired CRLs is set but no value has been set for allowExpiredCrlForDays");
					else
						// Convert to an integer
						try {
							m_allowExpiredCrlDays = Integer.parseInt(allowExpiredCrlForDaysStr);
						} catch (NumberFormatException e) {
							throw new KEzSignException("The value for allowExpiredCrlForDays (" + allowExpiredCrlForDaysStr + ") could not be parsed.");
						}

					KSigLog.LogDebug("Allow Expired CRL for Days = " + m_allowExpiredCrlDays);
				}
			}
		}
	}
}
