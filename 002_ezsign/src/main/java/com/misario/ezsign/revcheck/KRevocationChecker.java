/*
 * Loads the revocation settings common to every checker for one channel: whether SSL errors are
 * ignored, whether only the end-entity certificate is checked, and an optional HTTP proxy with
 * credentials. The constructor stores the properties and channel number and reads the settings at
 * once. Getters expose the results, while subclasses such as KOcspChecker read the fields directly
 * and override checkPath.
 */
package com.misario.ezsign.revcheck;

import com.misario.ezsign.KEzSignException;
import com.misario.ezsign.KRevocationException;
import com.misario.ezsign.log.KSigLog;

import java.net.InetSocketAddress;
import java.net.Proxy;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Properties;

public class KRevocationChecker
{
	/**
	 * Set before loadProperties runs, since propStartStr builds every key name from it.
	 */
	int m_channelNum = -1;
	Properties m_props;

	boolean m_ignoreSSLErrors = false;
	boolean m_useProxy = false;
	Proxy m_proxyServer = null;
	boolean m_proxyAuthRequired = false;
	/**
	 * Both stay empty strings unless proxy authentication is required, in which case both must be
	 * non-empty.
	 */
	String m_proxyUsername = "";
	String m_proxyPassword = "";
	boolean m_onlyCheckEndEntity = false;
	
	public boolean getIgnoreSSLErrors()
	{
		return m_ignoreSSLErrors;
	}
	
	public boolean getUseProxy()
	{
		return m_useProxy;
	}

	public boolean getProxyAuthRequired()
	{
		return m_proxyAuthRequired;
	}

	public Proxy getProxyServer()
	{
		return m_proxyServer;
	}

	public String getProxyUsername()
	{
		return m_proxyUsername;
	}

	public String getM_proxyPassword()
	{
		return m_proxyPassword;
	}

	/**
	 * Because loadProperties runs inside this constructor, a subclass that overrides propStartStr
	 * changes which keys are read here.
	 */
	public KRevocationChecker(Properties props, int channelNum) throws KEzSignException
	{
		m_props = props;
		m_channelNum = channelNum;
		loadProperties();
	}
	
	/**
	 * Base prefix, e.g. channel.1.revocationChecker.; the call is dispatched to any subclass
	 * override.
	 */
	String propStartStr()
	{
		return "channel." + m_channelNum + ".revocationChecker.";
	}
	
	private void loadProperties() throws KEzSignException
	{
		String propName = propStartStr() + "ignoreSSLErrors";
		String ignoreSSLErrorsStr = m_props.getProperty(propName);
		// An unset or empty value means false; a set value is true only when it equals "true"
		// ignoring case, a rule every boolean key here follows.
		if (ignoreSSLErrorsStr == null || ignoreSSLErrorsStr.length() == 0)
		{
			KSigLog.LogDebug("Revocation Checker: Ignore SSL Errors setting not provided.  Assuming false.");
			m_ignoreSSLErrors = false;
		}
		else
		{
			m_ignoreSSLErrors = (ignoreSSLErrorsStr.compareToIgnoreCase("true") == 0);
			KSigLog.LogDebug("Revocation Checker: Ignore SSL Errors = " + m_ignoreSSLErrors);
		}
		
		propName = propStartStr() + "onlyCheckEndEntity";
		String onlyCheckEndEntityStr = m_props.getProperty(propName);
		if (onlyCheckEndEntityStr == null || onlyCheckEndEntityStr.length() == 0)
		{
			KSigLog.LogDebug("Revocation Checker: Only check end entity option not provided.  All certs in the chain will be checked.");
			m_onlyCheckEndEntity = false;
		}
		else
		{
			m_onlyCheckEndEntity = (onlyCheckEndEntityStr.compareToIgnoreCase("true") == 0);
			KSigLog.LogDebug("Revocation Checker: Only check end entity = " + m_onlyCheckEndEntity);
		}
		
		propName = propStartStr() + "useProxy";
		String useProxyStr = m_props.getProperty(propName);
		if (useProxyStr == null || useProxyStr.length() == 0)
		{
			KSigLog.LogDebug("Revocation Checker: Use Proxy setting not provided.  Assuming false.");
			m_useProxy = false;
		}
		else
		{
			m_useProxy = (useProxyStr.compareToIgnoreCase("true") == 0);
			KSigLog.LogDebug("Revocation Checker: Use Proxy = " + m_useProxy);
		}
		
		// Proxy keys are read only when useProxy is true; then the port and server are both
		// required, and an absent proxyAuthRequired means false.
		if (m_useProxy)
		{
			propName = propStartStr() + "proxyPort";
			String proxyServerPortStr = m_props.getProperty(propName);
			if (proxyServerPortStr == null || proxyServerPortStr.length() == 0)
			{
				throw new KEzSignException("Revocation Checker: Use Proxy setting is true but no Proxy Port was provided.");
			}
			// A non-numeric port throws NumberFormatException here rather than KEzSignException.
			int proxyServerPort = Integer.parseInt(proxyServerPortStr);
			KSigLog.LogDebug("Revocation Checker: Proxy Port = " + proxyServerPortStr);
			
			propName = propStartStr() + "proxyServer";
			String proxyServerName = m_props.getProperty(propName);
			if (proxyServerName == null || proxyServerName.length() == 0)
			{
				throw new KEzSignException("Revocation Checker: Use Proxy setting is true but no Proxy Server was provided.");
			}
			// InetSocketAddress tries to resolve the host name at this point and rejects ports
			// outside 0 to 65535 with IllegalArgumentException.
			m_proxyServer = new Proxy(Proxy.Type.HTTP, new InetSocketAddress(proxyServerName, proxyServerPort));
			KSigLog.LogDebug("Revocation Checker: Proxy Server = " + proxyServerName);

			propName = propStartStr() + "proxyAuthRequired";
			String proxyAuthRequiredStr = m_props.getProperty(propName);
			if (proxyAuthRequiredStr == null || proxyAuthRequiredStr.length() == 0)
			{
				KSigLog.LogDebug("Revocation Checker: Proxy Authentication Required setting not provided.  Assuming false.");
				m_proxyAuthRequired = false;
			}
			else
			{
				m_proxyAuthRequired = (proxyAuthRequiredStr.compareToIgnoreCase("true") == 0);
				KSigLog.LogDebug("Revocation Checker: Proxy Auth Required = " + m_proxyAuthRequired);
			}
			
			// Credentials are read only when authentication is required; an empty username or
			// password then stops construction.
			if (m_proxyAuthRequired)
			{
				propName = propStartStr() + "proxyUsername";
				m_proxyUsername = m_props.getProperty(propName);
				if (m_proxyUsername == null || m_proxyUsername.length() == 0)
				{
					throw new KEzSignException("Revocation Checker: Proxy Auth Required is true but no Proxy Username was provided.");
				}
				KSigLog.LogDebug("Revocation Checker: Proxy Username has been set");

				propName = propStartStr() + "proxyPassword";
				m_proxyPassword = m_props.getProperty(propName);
				if (m_proxyPassword == null || m_proxyPassword.length() == 0)
				{
					throw new KEzSignException("Revocation Checker: Proxy Auth Required is true but no Proxy Password was provided.");
				}
				KSigLog.LogDebug("Revocation Checker: Proxy Password has been set");
			}
		}
	}

	/**
	 * Perform revocation checking against a certificate path
	 */
	public void checkPath(ArrayList<X509Certificate>certPathToCheck) throws KRevocationException
	{
	}
}
