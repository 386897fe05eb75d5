/*
 * A revocation checker that checks nothing: checkPath logs an event and returns without throwing,
 * so every path it receives passes revocation checking.
 */
package com.misario.ezsign.revcheck;

import com.misario.ezsign.KEzSignException;
import com.misario.ezsign.log.KSigLog;

import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Properties;

public class KNoRevChecker extends KRevocationChecker {

	public KNoRevChecker(Properties props, int channelNum) throws KEzSignException {
		// The base class still receives the properties and channel number.
		super(props, channelNum);		
			}

	@Override
	public void checkPath(ArrayList<X509Certificate> path)
	{
		KSigLog.LogEvent("No Revocation Checker configured");
		// don't attempt to check revocation
		return;
	}
}
