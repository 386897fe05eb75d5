/*
 * Holds the settings a status checker needs, such as SSL error handling and an optional proxy with
 * credentials, plus the certificate path to check, all filled in through plain setters.
 */
package com.misario.ezsign.revcheck;

import java.net.Proxy;
import java.security.cert.X509Certificate;
import java.util.ArrayList;

public class StatusCheckerBase
{
	protected boolean m_ignoreSSLErrors = false;
	
	protected boolean m_useProxy = false;
	protected Proxy m_proxyServer = null;
	protected boolean m_proxyAuthRequired = false;
	protected String m_proxyUsername = "";
	protected String m_proxyPassword = "";
	
	public void setUseProxy(boolean useProxy)
	{
		m_useProxy = useProxy;
	}

	public void setProxyServer(Proxy proxyServer)
	{
		m_proxyServer = proxyServer;
	}
	
	public void setIgnoreSslErrors(boolean ignoreSslErrors)
	{
		m_ignoreSSLErrors = ignoreSslErrors;
	}
	
	public void setProxyAuthRequired(boolean authRequired)
	{
		m_proxyAuthRequired = authRequired;
	}
	
	/**
	 * Stored as passed; KRevocationChecker supplies empty strings when no proxy authentication is
	 * configured.
	 */
	public void setProxyCredentials(String username, String password)
	{
		m_proxyUsername = username;
		m_proxyPassword = password;
	}
	
	/**
	 * Null until setCertPathToCheck is called; the list is kept by reference, so later changes by
	 * the caller are seen here.
	 */
	protected ArrayList<X509Certificate> m_certPathToCheck = null;
	public void setCertPathToCheck(ArrayList<X509Certificate>pathToCheck)
	{
		m_certPathToCheck = pathToCheck;
	}
}
