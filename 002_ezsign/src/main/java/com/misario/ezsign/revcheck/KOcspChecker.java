/*
 * Reads the OCSP settings for one channel from a Properties object and resolves an optional
 * request-signing key and its certificate path. It hands all of this to an OCSPStatusChecker,
 * together with the proxy, SSL and end-entity settings that KRevocationChecker loads. The base
 * constructor runs first and reads its keys, then loadProperties here reads the OCSP keys. Only
 * after that does the five-argument constructor configure the status checker. checkPath reuses
 * that one configured checker for each certificate path it is given.
 */
package com.misario.ezsign.revcheck;

import com.misario.ezsign.KEzSignException;
import com.misario.ezsign.KPathException;
import com.misario.ezsign.KRevocationException;
import com.misario.ezsign.channels.KChannelKeyStore;
import com.misario.ezsign.log.KSigLog;
import com.misario.ezsign.path.KPathBuilder;
import com.misario.ezsign.revcheck.OCSP.OCSPStatusChecker;
import com.misario.ezsign.tokens.KToken;
import com.misario.ezsign.tokens.objects.KObject;
import com.misario.ezsign.utils.KAlgorithmUtils;

import java.security.NoSuchAlgorithmException;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Properties;

/***
 * Performs OCSP revocation checking against a certificate path
 */
public class KOcspChecker extends KRevocationChecker
{
	/**
	 * Created and configured only by the five-argument constructor; the two-argument constructor
	 * leaves it null.
	 */
	OCSPStatusChecker m_ocspChecker = null;
	
	//
	// Configuration items
	//
	int m_signatureHash;
	boolean m_checkCertKeyUsage = false;
	boolean m_useDefaultUrl = false;
	String m_defaultUrl;
	/**
	 * Both timeouts also default to 5 in loadProperties, so an unset or empty property still
	 * yields 5 seconds.
	 */
	int		m_connectTimeoutSecs = 5;
	int		m_readTimeoutSecs = 5;
	boolean m_signRequest = false;
	KObject m_signingKey = null;
	boolean m_relaxSigningPath = false;
	KToken	m_token = null;
	KChannelKeyStore m_channelKeyStore = null;
	boolean m_enableCache = false;
	/**
	 * The cache settings are read only when enableCache is true; otherwise this stays 0 and
	 * m_cacheCaCertsOnly stays true, and both are still passed to setCaching.
	 */
	int m_cacheSeconds = 0;
	boolean m_cacheCaCertsOnly = true;
	/**
	 * Stays -1 when maxProducedAtAgeMins is unset or empty; any parsed value is passed on
	 * unchanged.
	 */
	int m_maxProducedAtAgeMins = -1;
	KPathBuilder m_pathBuilder;
	/**
	 * Built by buildSigningKeyPath from the signing key's certificate; null when no signing key ID
	 * is configured.
	 */
	ArrayList<X509Certificate> m_signingCertPath = null;

	
	/**
	 * Loads the configuration, then copies every setting into a new OCSPStatusChecker; a missing
	 * required value or an unparsable number ends construction with KEzSignException.
	 */
	public KOcspChecker(Properties props, int channelNum, KToken token, KChannelKeyStore keyStore, KPathBuilder pathBuilder) throws KEzSignException
	{
		// The base constructor reads the proxy, SSL and end-entity keys. Because propStartStr is
		// overridden here and Java dispatches the call to the subclass, those keys also carry the
		// ocsp prefix, e.g. channel.3.revocationChecker.ocsp.useProxy.
		super(props, channelNum);
		// The collaborators are stored before loadProperties because resolving a signing key reads
		// m_channelKeyStore and m_pathBuilder.
		m_token = token;
		m_channelKeyStore = keyStore;
		m_pathBuilder = pathBuilder;
		loadProperties(props);
		
		// Runs after loadProperties so each setter receives parsed values; the proxy values come
		// from fields the base constructor filled.
		m_ocspChecker = new OCSPStatusChecker();
		m_ocspChecker.setToken(m_token);
		m_ocspChecker.setUseDefaultUrl(m_useDefaultUrl);
		m_ocspChecker.setDefaultUrl(m_defaultUrl);
		m_ocspChecker.setSignOcspRequest(m_signRequest);
		m_ocspChecker.setRelaxSigningPath(m_relaxSigningPath);
		m_ocspChecker.setOcspSigningKey(m_signingKey);
		m_ocspChecker.setOcspSigningCertPath(m_signingCertPath);
		m_ocspChecker.setCheckKeyUsage(m_checkCertKeyUsage);
		m_ocspChecker.setSignatureHashAlg(m_signatureHash);
		m_ocspChecker.setPathBuilder(m_pathBuilder);
		m_ocspChecker.setUseProxy(m_useProxy);
		m_ocspChecker.setProxyServer(m_proxyServer);
		m_ocspChecker.setIgnoreSslErrors(m_ignoreSSLErrors);
		m_ocspChecker.setProxyAuthRequired(m_proxyAuthRequired);
		m_ocspChecker.setProxyCredentials(m_proxyUsername, m_proxyPassword);
		m_ocspChecker.setConnectTimeoutSecs(m_connectTimeoutSecs);
		m_ocspChecker.setReadTimeoutSecs(m_readTimeoutSecs);
		m_ocspChecker.setCaching(m_enableCache, m_cacheSeconds, m_cacheCaCertsOnly);
		m_ocspChecker.setMaxProducedAtAgeMins(m_maxProducedAtAgeMins);
		m_ocspChecker.setOnlyCheckEndEntity(m_onlyCheckEndEntity);
	}

	/**
	 * Only loads configuration: no token, key store or path builder is stored and no
	 * OCSPStatusChecker is created, so m_ocspChecker stays null.
	 */
	public KOcspChecker(Properties props, int channelNum) throws KEzSignException
	{
		super(props, channelNum);
		loadProperties(props);
	}
	
	/**
	 * Maps a name such as SHA256 to the internal id used for request signatures; an unknown name
	 * raises NoSuchAlgorithmException, which loadProperties turns into KEzSignException.
	 */
	private void setSignatureHash(String hashAlg) throws NoSuchAlgorithmException
	{
		m_signatureHash = KAlgorithmUtils.GetInternalIdFromString(hashAlg);
	}

	/**
	 * A null or empty value fails only when required; otherwise the default is returned, e.g. an
	 * empty readTimeoutSecs gives "5".
	 */
	private String getProperty(String propertyName, boolean required, String defaultValue) throws KEzSignException
	{
		String data = m_props.getProperty(propertyName);
		if (data == null || data.length() == 0)
		{
			if (required)
			{
				throw new KEzSignException("The " + propertyName + " property is missing or enpty");
			}
			data = defaultValue;
		}
		return data;
	}
	
	private void loadProperties(Properties props) throws KEzSignException
	{
		// Boolean settings are compared case-insensitively with "true", so "TRUE" enables an
		// option while any other text, such as "yes", disables it.
		String propName = propStartStr() + "useDefaultUrl";
		String useDefUrlStr = props.getProperty(propName);
		if (useDefUrlStr == null || useDefUrlStr.length() == 0)
		{
			KSigLog.LogDebug("Revocation Checker: Use default OCSP URL not provided.  Assuming false.");
			m_useDefaultUrl = false;
		}
		else
		{
			m_useDefaultUrl = (useDefUrlStr.compareToIgnoreCase("true") == 0);
			KSigLog.LogDebug("Revocation Checker: Use default OCSP URL = " + m_useDefaultUrl);
		}
		
		// The URL is read only when useDefaultUrl is true, and then an empty one is fatal;
		// otherwise m_defaultUrl stays null.
		if (m_useDefaultUrl)
		{
			propName = propStartStr() + "defaultUrl";
			m_defaultUrl = props.getProperty(propName);
			if (m_defaultUrl == null || m_defaultUrl.length() == 0)
			{
				KSigLog.LogDebug("Revocation Checker: Use default URL is true but no default OCSP URL was provided.");
				throw new KEzSignException("Revocation Checker: Use default URL is true but no default OCSP URL was provided.");
			}
			KSigLog.LogDebug("Revocation Checker: Default OCSP URL = " + m_defaultUrl);
		}

		propName = propStartStr() + "relaxSigningPath";
		String relaxSigningPathStr = props.getProperty(propName);
		if (relaxSigningPathStr == null || relaxSigningPathStr.length() == 0)
		{
			KSigLog.LogDebug("Revocation Checker: Relax Signing Path not set.  Assuming false.");
			m_relaxSigningPath = false;
		}
		else
		{
			m_relaxSigningPath = (relaxSigningPathStr.compareToIgnoreCase("true") == 0);
			KSigLog.LogDebug("Revocation Checker: Relax Signing Path = " + m_relaxSigningPath);
		}

		propName = propStartStr() + "signRequest";
		String signReqStr = props.getProperty(propName);
		if (signReqStr == null || signReqStr.length() == 0)
		{
			KSigLog.LogDebug("Revocation Checker: Sign OCSP Request not set.  Assuming false.");
			m_signRequest = false;
		}
		else
		{
			m_signRequest = (signReqStr.compareToIgnoreCase("true") == 0);
			KSigLog.LogDebug("Revocation Checker: Sign OCSP Request = " + m_signRequest);
		}

		// A value such as "abc" makes parseInt throw, which is reported as KEzSignException naming
		// the property; negative numbers are accepted as given.
		String connectTimeoutSecs = getProperty(propStartStr() + "connectTimeoutSecs", false, "5");
		try
		{
			m_connectTimeoutSecs = Integer.parseInt(connectTimeoutSecs);
			KSigLog.LogDebug("Revocation Checker: Connect Timeout Secs = " + m_connectTimeoutSecs);
		}
		catch (Exception e)
		{
			throw new KEzSignException("The value for connectTimeoutSecs (" + connectTimeoutSecs + ") could not be parsed.");
		}
	
		String readTimeoutSecs = getProperty(propStartStr() + "readTimeoutSecs", false, "5");
		try
		{
			m_readTimeoutSecs = Integer.parseInt(readTimeoutSecs);
			KSigLog.LogDebug("Revocation Checker: Read Timeout Secs = " + m_readTimeoutSecs);
		}
		catch (Exception e)
		{
			throw new KEzSignException("The value for readTimeoutSecs (" + readTimeoutSecs + ") could not be parsed.");
		}

		String maxProducedAtAgeMinsStr = getProperty(propStartStr() + "maxProducedAtAgeMins", false, "-1");
		try
		{
			m_maxProducedAtAgeMins = Integer.parseInt(maxProducedAtAgeMinsStr);
			KSigLog.LogDebug("Revocation Checker: Max ProducedAt Age in minutes = " + m_maxProducedAtAgeMins);
		}
		catch (Exception e)
		{
			throw new KEzSignException("The value for maxProducedAtAgeMins (" + maxProducedAtAgeMinsStr + ") could not be parsed.");
		}

		String enableCacheStr = getProperty(propStartStr() + "enableCache", false, "false");
		m_enableCache = (enableCacheStr.compareToIgnoreCase("true") == 0);
		KSigLog.LogDebug("Revocation Checker: OCSP Caching = " + m_enableCache);
		// cacheSeconds falls back to 120 and cacheCaCertsOnly to true when caching is on but they
		// are unset.
		if (m_enableCache)
		{
			String cacheSecondsStr = getProperty(propStartStr() + "cacheSeconds", false, "120");
			try
			{
				m_cacheSeconds = Integer.parseInt(cacheSecondsStr);
				KSigLog.LogDebug("Revocation Checker: OCSP Cache Seconds  = " + m_cacheSeconds);
			}
			catch (Exception e)
			{
				throw new KEzSignException("The value for cacheSeconds (" + cacheSecondsStr + ") could not be parsed.");
			}

			String cacheCaCertsOnlyStr = getProperty(propStartStr() + "cacheCaCertsOnly", false, "true");
			m_cacheCaCertsOnly = (cacheCaCertsOnlyStr.compareToIgnoreCase("true") == 0);
			KSigLog.LogDebug("Revocation Checker: OCSP Cache CA Certs only = " + m_cacheCaCertsOnly);
		}

		// The key and hash are resolved only when signRequest is true. A missing key ID only logs
		// a warning, so construction succeeds with m_signingKey and m_signingCertPath left null.
		if(m_signRequest)
		{
			propName = propStartStr() + "signingKeyId";
			String signingKeyId = props.getProperty(propName);
			if (signingKeyId == null || signingKeyId.length() == 0)
			{
				KSigLog.LogWarning("Revocation Checker: Sign OCSP Request is true but no OCSP signing key ID has yet been set." +
						"  OCSP revocation checking will fail until a signing key has been configured");
			}
			else
			{
				KSigLog.LogDebug("Revocation Checker: OCSP signing key ID = " + signingKeyId);
				// The private key and, next, the certificate path are both looked up under the
				// same configured ID in the channel key store.
				m_signingKey = m_channelKeyStore.getPrivateKeyObj(signingKeyId);
				
				// Build the signing path
				try
				{
					buildSigningKeyPath(signingKeyId);
				}
				catch (KPathException pathEx)
				{
					throw new KEzSignException("Revocation Checker: Could not find a valid path for the signing key Id specified. " + pathEx.getMessage());
				}
			}
			
			// SHA256 is used when signatureHash is unset or empty.
			try
			{
				propName = propStartStr() + "signatureHash";
				String sigHashStr = props.getProperty(propName);
				if (sigHashStr == null || sigHashStr.length() == 0)
				{
					KSigLog.LogDebug("Revocation Checker: OCSP Signing Signature Hash has not been set.  Defaulting to SHA256.");
					setSignatureHash("SHA256");
				}
				else
				{
					setSignatureHash(sigHashStr);
					KSigLog.LogDebug("Revocation Checker: OCSP Signing Signature Hash = " + sigHashStr);
				}
			}
			catch (NoSuchAlgorithmException algEx)
			{
				throw new KEzSignException("The value for ocsp.signatureHash was not a recognised algorithm.  This must be of the form SHA1, SHA256 etc");
			}
		}
		
		// Read whether or not request signing is enabled.
		propName = propStartStr() + "checkOcspSigningCertUsage";
		String checkOcspKeyUsage = props.getProperty(propName);
		if (checkOcspKeyUsage == null || checkOcspKeyUsage.length() == 0)
		{
			KSigLog.LogDebug("Revocation Checker: Check OCSP Signing Cert Usage not set.  Assuming false.");
			m_checkCertKeyUsage = false;
		}
		else
		{
			m_checkCertKeyUsage = (checkOcspKeyUsage.compareToIgnoreCase("true") == 0);
			KSigLog.LogDebug("Revocation Checker: Check OCSP Signing Cert Usage  = " + m_checkCertKeyUsage);
		}
	}
	
	/**
	 * Fetches the certificate stored under the key ID and wraps any key store failure in
	 * KEzSignException with the same message. It then builds the path with the channel's path
	 * builder; a KPathException propagates so loadProperties can add context.
	 */
	private void buildSigningKeyPath(String signingKeyId) throws KEzSignException, KPathException
	{
		KObject certObj = null;
		try { certObj = m_channelKeyStore.getCertObj(signingKeyId);	}
		catch (Exception e) 
		{
			throw new KEzSignException(e.getMessage());
		}
		X509Certificate signingCert = certObj.getCertificate();
		m_signingCertPath = m_pathBuilder.buildPath(signingCert, true);
	}

	/**
	 * Overrides the base prefix, which also changes the keys the base constructor reads. For
	 * channel 2 it yields channel.2.revocationChecker.ocsp.
	 */
	String propStartStr()
	{
		return "channel." + m_channelNum + ".revocationChecker.ocsp.";
	}

	/**
	 * Check the certificate path using OCSP
	 */
	public void checkPath(ArrayList<X509Certificate> path) throws KRevocationException
	{
		// The path is stored on the one shared status checker before getStatus runs, replacing the
		// previous call's path; any value getStatus returns is not used here.
		m_ocspChecker.setCertPathToCheck(path);
		m_ocspChecker.getStatus();
	}

}
