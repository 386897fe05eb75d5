package com.misario.ezsign.path;

import com.misario.ezsign.KEzSignException;
import com.misario.ezsign.KPathException;

import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Properties;

/**
 * Contract for custom path check classes. PathRestrictions looks these methods up by name through
 * reflection, so implementations need them public, plus a public no-argument constructor.
 */
public interface KPathCheckBase {

	/**
	 * Called to check the certificate path is valid
	 * @param path X509Certificate ArrayList - certificate path to check
	 * @throws KPathException if path is not valid
	 */
	public void check(ArrayList<X509Certificate> path) throws KPathException;

	/**
	 * Called to load properties from the properties file
	 * @param channelNum int - channel number for properties 
	 * @param props Properties - the loaded properties
	 * @throws KEzSignException if there is an error with the supplied properties
	 */
	public void loadProperties(int channelNum, Properties props) throws KEzSignException;
}
