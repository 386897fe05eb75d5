/*
 * Builds an X.509 chain from an end-entity certificate up to a trusted root. Trusted certificates
 * registered with addTrustedCert are copied by reset() into the working root and other stores, and
 * addCert adds untrusted intermediates on top. buildPath checks the end entity's validity and then
 * calls findIssuers, which recurses through issuer-DN matches narrowed by filter() until a
 * working-store root is reached. The chain is kept in m_path (end entity first, root last) and
 * read back by the getters only once m_pathComplete is set. Expired certificates can be accepted
 * within a per-channel grace window of days.
 */
package com.misario.ezsign.path;

import com.misario.ezsign.KEzSignException;
import com.misario.ezsign.KPathException;
import com.misario.ezsign.log.KSigLog;
import com.misario.ezsign.utils.KCertUtils;

import java.security.cert.CertificateExpiredException;
import java.security.cert.CertificateNotYetValidException;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Iterator;
import java.util.Properties;

import org.bouncycastle.asn1.x509.Extension;

public class KPathBuilder
{
	/**
	 * Read by isCertValid for every certificate checked; the day count is only loaded from
	 * properties when the flag is true, so otherwise it keeps its initial value of 1.
	 */
	public boolean m_allowExpiredCerts = false;
	public int m_allowExpiredDays = 1;
	
	/**
	 * The trusted stores are the long-lived input. m_rootCerts and m_otherCerts are working stores
	 * rebuilt by reset(), and only a match found in m_rootCerts ends a path.
	 */
	CertStore m_trustedRootCerts = null;
	CertStore m_trustedOtherCerts = null;	
	CertStore m_rootCerts = null;
	CertStore m_otherCerts = null;	
	/**
	 * Reused by every build: buildPath clears and refills this same list and returns it, so a list
	 * handed to a caller changes on the next build.
	 */
	ArrayList<X509Certificate> m_path = null;
	boolean m_pathComplete = false; 
	Properties m_properties = null;
	

	public KPathBuilder(Properties properties, int channelNum)
	{
		// Chaining to this() creates the stores and path list before any property is read.
		this();
		m_properties = properties;
		loadProperties(channelNum);
	}
	
	public KPathBuilder()
	{
		m_trustedRootCerts = new CertStore();
		m_trustedOtherCerts = new CertStore();		
		m_rootCerts = new CertStore();
		m_otherCerts = new CertStore();	
		m_path = new ArrayList<X509Certificate>();
	}
	
	/**
	 * A missing key and an empty value are treated the same; with required false this never throws
	 * and returns defaultValue instead.
	 */
	private String getProperty(String propertyName, boolean required, String defaultValue) throws KEzSignException
	{
		String data = m_properties.getProperty(propertyName);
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
	
	private void loadProperties(int channelNum)
	{
		try
		{
			// Keys take the form channel.<n>.allowExpiredCerts, so channel 2 reads
			// channel.2.allowExpiredCerts.
			String propStartStr = "channel." + channelNum + ".";
			
			String allowExpiredCertsStr = getProperty(propStartStr+"allowExpiredCerts", false, "false");
			m_allowExpiredCerts = (allowExpiredCertsStr.compareToIgnoreCase("true")==0);
			if (m_allowExpiredCerts == true)
			{
				KSigLog.LogWarning("The setting to allow expired certificates is set to TRUE.  This setting should only be enabled in emergency situations.");
			}
			else
			{
				KSigLog.LogDebug("Allow expired certs = false");
			}
			
			if (m_allowExpiredCerts)
			{
				// With the flag on and no day count set, the value "0" makes the grace window zero
				// days long.
				String allowExpiredCertsForDaysStr = getProperty(propStartStr+"allowExpiredCertsForDays", false, "0");
				m_allowExpiredDays = Integer.parseInt(allowExpiredCertsForDaysStr);
				KSigLog.LogWarning("Expired certs allowed days = " + m_allowExpiredDays + " certificates which have expired in this period are permitted");
			}
		}
		catch (Exception e)
		{
			// A day count that fails to parse lands here after m_allowExpiredCerts has already
			// been set, so the flag stays true and m_allowExpiredDays keeps its previous value.
			KSigLog.LogDebug("Allow expired certs settings missing.  Default is to not allow expired certificates");
		}
	}
	
	public boolean isTrustedRootCert(X509Certificate cert)
	{		
		return m_trustedRootCerts.contains(cert);
	}
	

	/**
	 * Treats a certificate as root only when its issuer and subject DN strings match ignoring case
	 * and its signature verifies with its own public key; any verify exception counts as not root.
	 */
	public boolean isRootCert(X509Certificate cert)	
	{		
		if (cert.getIssuerDN().getName().compareToIgnoreCase(cert.getSubjectDN().getName()) == 0)
		{		
			try
			{
				cert.verify(cert.getPublicKey());
			} 
			catch (Exception e)
			{
				return false;
			}
			return true;
		}

		return false;
	}	
	
	/**
	 * Untrusted self-signed roots are dropped with a warning, so an untrusted certificate can only
	 * ever serve as an intermediate in m_otherCerts.
	 */
	public void addCert(X509Certificate cert)
	{

		if (isRootCert(cert))
		{
			if (!m_trustedRootCerts.contains(cert))
			{
				KSigLog.LogWarning("Supplied certificate " + cert.getSubjectDN().getName() +
					" Serial Number: " + cert.getSerialNumber().toString(16) + " is a root certificate but is not trusted so will not be added to the path builder.");
			}
		} 
		else
		{
			if (!m_otherCerts.contains(cert))
			{
				m_otherCerts.add(cert);
			}
		}
		
	}	

	public void addTrustedCert(X509Certificate cert)
	{

		// Trusted certificates reach the working stores only through reset(), so one added after a
		// reset is not used until the next reset.
		if (KCertUtils.IsCertRoot(cert))
		{
			if (!m_trustedRootCerts.contains(cert))
			{
				m_trustedRootCerts.add(cert);
			}
		} 
		else
		{
			if (!m_trustedOtherCerts.contains(cert))
			{
				m_trustedOtherCerts.add(cert);
			}
		}
		
	}	
	
	/**
	 * buildPath is called with reset true, which drops anything added through addCert, so only
	 * trusted certificates can form the chain here.
	 */
	public boolean isCertTrusted(X509Certificate cert)
	{
		try
		{				
			ArrayList<X509Certificate> path = buildPath(cert, true);
			if (path == null || path.size() == 0)
			{
				return false;    			
			}
		}
		catch (KPathException pathEx)
		{
			return false;
		}		
		return true;
	}	
	

	public void reset()
	{
		// Both working stores are emptied before the copy, so untrusted certificates from an
		// earlier call do not carry over.
		m_otherCerts.clear();
		m_rootCerts.clear();
		m_trustedOtherCerts.copyTo(m_otherCerts);
		m_trustedRootCerts.copyTo(m_rootCerts);
	}	
	

	/**
	 * Order matters: reset first, then the supplied certificates are added, then the build runs
	 * without resetting so they stay usable. Returns null rather than throwing when no path is
	 * found.
	 */
	public ArrayList<X509Certificate> isCertTrusted(X509Certificate cert, ArrayList<X509Certificate> path)
	{
		reset();

		for (int i=0; i < path.size(); i++)
		{
			addCert(path.get(i));
		}
		
		try
		{				
			return buildPath(cert, false);
		}
		catch (KPathException pathEx)
		{
			return null;
		}		
		
	}	
	
	/**
	 * Each found issuer is appended before the recursion, so m_path grows from the end entity
	 * towards the root. m_pathComplete becomes true only when a working-store root matches.
	 */
	private void findIssuers(X509Certificate cert) throws KPathException
	{
		KSigLog.LogDebug("Path Build: Searching for issuers of " + cert.getSubjectDN().getName());

		// Roots are tried first, so an intermediate with the same DN is never preferred over a
		// root that passes filtering.
		ArrayList<X509Certificate> potentialIssuers = m_rootCerts.getMatches(cert.getIssuerDN());
		X509Certificate issuer = filter(cert, potentialIssuers);
		if (issuer != null)
		{
			KSigLog.LogDebug("Path Build: Found root: " + issuer.getSubjectDN().getName() +
				". Path building complete for  " + cert.getSubjectDN().getName() + " " + m_path.size() + " entries in path");
			m_path.add(issuer);
			m_pathComplete = true;
			return;
		}
		
		potentialIssuers = m_otherCerts.getMatches(cert.getIssuerDN());
		// A certificate already in the path is not tried again, so CAs that issue each other end
		// the search instead of recursing for ever.
		potentialIssuers.removeAll(m_path);
		issuer = filter(cert, potentialIssuers);
		if (issuer != null)
		{
			m_path.add(issuer);
			findIssuers(issuer);
			return;
		}
		
		throw new KPathException("Path Build: Path building failed.  Could not find issuer for: " + cert.getSubjectDN().getName() +
			" IssuerDN: " + cert.getIssuerDN().getName());
	}

	
	/**
	 * The not-yet-valid case is never caught and always propagates; only an expired certificate
	 * can be let through.
	 */
	public void isCertValid(X509Certificate cert) throws CertificateExpiredException, CertificateNotYetValidException
	{
		try
		{
			cert.checkValidity();
		}
		catch (CertificateExpiredException e)
		{
			// Does the config allow the use of expired certs?
			if (m_allowExpiredCerts == false)
			{
				throw e;
			}
			
			// Certificate has expired.  Only permit if it expired within the allowed number of days
			Date expiryDate = cert.getNotAfter();				
			Date todaysDate = new Date();
			
			if (todaysDate.compareTo(expiryDate) <= 0)
			{
				// Doesnt appear to have expired yet but an exception has been thrown?
				throw e;
			}
			
			// Example: with m_allowExpiredDays 3 and today being day 10, dateInPast is day 7. An
			// expiry on day 8 is accepted, while an expiry on day 7 or earlier is rethrown.
			Calendar cal = Calendar.getInstance();
			cal.setTime(todaysDate);
			int numDays = m_allowExpiredDays;
			
			cal.add(Calendar.DATE, -numDays);
			Date dateInPast = cal.getTime();
			if (expiryDate.compareTo(dateInPast) <= 0)
			{
				// The certificate date is before the allowed date setting.. Reject
				KSigLog.LogDebug("Path Build: The certificate: " + cert.getSubjectDN().getName() + " has expired.  "
						+ "The option 'allowedexpiredcerts' is set to true but this certificate's expiry is outside "
						+ " of the limit set by the 'allowexpireddays' property (" + numDays + " days).  Validation therefore failed.");
				throw e;
			}
			
			KSigLog.LogDebug("Path Build: The certificate: " + cert.getSubjectDN().getName() + " has expired.  "
					+ "But the option 'allowedexpiredcerts' is set to true and this certificate expired within the limits set by the 'allowexpireddays' property (" + numDays + " days)."
							+ "  Validation is therefore continuing.");
			
			return;			
		}
	}
	
	/**
	 * Removes candidates in this order: the certificate itself, out-of-validity ones (the
	 * expired-days grace also applies here), non-CAs, AKI/SKI mismatches, then failed signatures. Returns
	 * null when none remain.
	 */
	private X509Certificate filter(X509Certificate cert, ArrayList<X509Certificate> potentialIssuers)
	{
		boolean certRemoved = false;
		
		if (potentialIssuers == null || potentialIssuers.size() == 0)
		{
			return null;
		}
		Iterator<X509Certificate> potentialIssuersIter = potentialIssuers.iterator();
		
		while (potentialIssuersIter.hasNext())
		{
			X509Certificate c = potentialIssuersIter.next();
			// Reset for each candidate, so one candidate's removal does not skip later checks for
			// the next.
			certRemoved = false;
			
			// dont allow the certificate itself to be one of its potential issuers
			if ((c.getSerialNumber().compareTo(cert.getSerialNumber()) == 0) &&
					(c.getIssuerX500Principal().getName().compareToIgnoreCase(cert.getIssuerX500Principal().getName()) == 0))
			{
				potentialIssuersIter.remove();
				certRemoved = true;
			}
			
			if (certRemoved == false)
			{
				try
				{
					isCertValid(c);
				}
				catch(CertificateExpiredException e)
				{
					KSigLog.LogDebug("Path Build: Potential issuer: " + c.getSubjectDN().getName() + " has expired.  Removed from path.");
					potentialIssuersIter.remove();
					certRemoved = true;					
				}
				catch(CertificateNotYetValidException e)
				{
					KSigLog.LogDebug("Path Build: Potential issuer: " + c.getSubjectDN().getName() + " is not yet valid.  Removed from path.");
					potentialIssuersIter.remove();					
					certRemoved = true;
				}
			}
			
			// Only a CA whose key usage, where present, allows certificate signing can issue. The
			// trusted roots are taken as they are.
			if (certRemoved == false && !isTrustedRootCert(c) && (c.getBasicConstraints() < 0 || (c.getKeyUsage() != null && !c.getKeyUsage()[5])))
			{
				// Key usage index 5 is keyCertSign, and getBasicConstraints returns -1 for a
				// certificate that is not a CA.
				KSigLog.LogDebug("Path Build: Potential issuer: " + c.getSubjectDN().getName() + " is not a CA.  Removed from path.");
				potentialIssuersIter.remove();
				certRemoved = true;
			}

			if (certRemoved == false)
			{
				// authority key identifier of the certificate and subject key identifier of the candidate issuer
				byte[] aki = cert.getExtensionValue(Extension.authorityKeyIdentifier.getId());
				byte[] ski = c.getExtensionValue(Extension.subjectKeyIdentifier.getId());
				if (aki != null && ski != null)
				{
					// The encoded AKI has 2 more header bytes before the key id than the SKI, so compare with an offset of 2 from the 4th byte
					for (int i=3; ((i < ski.length) && (i < aki.length && certRemoved == false)); i++)
					{
						if (ski[i] != aki[i+2])
						{
							KSigLog.LogDebug("Path Build: Potential issuer: " + c.getSubjectDN().getName() + " SKI does not match AKI of " + cert.getSubjectDN().getName() + ".  Removed from path.");
							potentialIssuersIter.remove();
							certRemoved = true;
						}
					}
				}
			}
			
			if (certRemoved == false)
			{
				try
				{
					// This is the last check, so a failure here removes the candidate without
					// setting certRemoved.
					cert.verify(c.getPublicKey());
				}
				catch (Exception e)
				{
					KSigLog.LogDebug("Path Build: Potential issuer: " + c.getSubjectDN().getName() + " failed to validate the signature over " + cert.getSubjectDN().getName() + ".  Removed from path.");
					potentialIssuersIter.remove();					
				}				
			}			
		}	// end while
		
		if (potentialIssuers.size() == 0)
		{
			KSigLog.LogDebug("Path Build: Found no valid issuers after filtering for " + cert.getSubjectDN().getName());
			return null;
		}
		
		if (potentialIssuers.size() == 1)
		{
			KSigLog.LogDebug("Path Build: Found one issuer after filtering: " + potentialIssuers.get(0).getSubjectDN().getName());
			return potentialIssuers.get(0);
		}
		
		KSigLog.LogDebug("Path Build: There are " + potentialIssuers.size() + " potential issuers.  Choosing certificate with the longest lifetime...");
		
		// Find and return the issuer with the longest dated validity
		Calendar cal = Calendar.getInstance();
		// The start date is 100 years back so that any realistic notAfter wins the first
		// comparison. Candidates with equal expiry dates keep the first one found.
		cal.add(Calendar.YEAR, -100);
		Date dt = cal.getTime();
		
		X509Certificate longestLifeCert = null;
		for (X509Certificate c : potentialIssuers)
		{
			if (c.getNotAfter().after(dt))
			{
				dt = c.getNotAfter();
				longestLifeCert = c;
			}
		}

		// This case is reached only if every remaining candidate's notAfter is more than 100 years
		// in the past.
		if (longestLifeCert == null)
		{
			longestLifeCert = potentialIssuers.get(0);
		}
		KSigLog.LogDebug("Path Build: Chosen certificate: " + longestLifeCert.getSubjectDN().getName());
		return longestLifeCert;
	}

	
	/**
	 * Passing reset true discards certificates added with addCert; isCertTrusted(cert, path)
	 * passes false to keep them. An expired or not-yet-valid end entity is reported as a
	 * KPathException.
	 */
	public ArrayList<X509Certificate> buildPath(X509Certificate endEntity, boolean reset) throws KPathException
	{		
		if (reset)
		{
			reset();
		}
		
		// Is the certificate within its validity period?
		try
		{
			isCertValid(endEntity);
		}
		catch (CertificateExpiredException e)
		{
			throw new KPathException("Path building failed as the certificate has expired!  " + endEntity.getSubjectDN().getName());
		}
		catch (CertificateNotYetValidException e)
		{
			throw new KPathException("Path building failed as the certificate is not yet valid!  " + endEntity.getSubjectDN().getName());
		}
		
		// Clearing here drops a chain left over from the previous build.
		m_path.clear();
		m_path.add(endEntity);

		// A trusted root given as the end entity gives a one-element path, and getSigner and
		// getRoot then both return it.
		if (isTrustedRootCert(endEntity))
		{
			KSigLog.LogDebug("Path Build: Path building for " + endEntity.getSubjectDN().getName() + " is complete! This is a root certificate");
			m_pathComplete = true;
		}
		else
		{
			m_pathComplete = false;
			findIssuers(endEntity);

			if (m_pathComplete == false)
			{
				throw new KPathException("Could not find a valid certificate path for " + endEntity.getSubjectDN().getName());
			}
			KSigLog.LogDebug("Path Build: Path building for " + endEntity.getSubjectDN().getName() + " is complete!");
			for (int i=0; i < m_path.size(); i++)
			{
				KSigLog.LogDebug("Path Build: Path entry [" + i + "] : " + m_path.get(i).getSubjectDN().getName());
			}
		}
		
		return m_path;
	}


	/**
	 * Valid only after a successful build; a failed build leaves m_pathComplete false, so a
	 * partial chain is never returned.
	 */
	public X509Certificate getSigner() throws KPathException
	{
		if (m_path == null || m_path.size() == 0 || !m_pathComplete)
		{
			throw new KPathException("Could not get signer certificate from path.  Path is empty or has not been created.");
		}
		return m_path.get(0);
	}
	
	public X509Certificate getRoot() throws KPathException
	{
		if (m_path == null || m_path.size() == 0 || !m_pathComplete)
		{
			throw new KPathException("Could not get signer certificate from path.  Path is empty or has not been created.");
		}
		return m_path.get(m_path.size()-1);
	}

	/**
	 * Example: a chain [end entity, intermediate, root] yields [intermediate]. A chain of one or
	 * two certificates yields an empty list.
	 */
	public ArrayList<X509Certificate> getAllCertsExceptSignerAndRoot() throws KPathException
	{
		if (m_path == null || m_path.size() == 0 || !m_pathComplete)
		{
			throw new KPathException("Could not get signer certificate from path.  Path is empty or has not been created.");
		}
		ArrayList<X509Certificate> otherCerts = new ArrayList<X509Certificate>();
		
		if (m_path.size() > 2)
		{
			for (int i=1; i < m_path.size()-1; i++)
			{
				otherCerts.add(m_path.get(i));
			}
		}
		
		return otherCerts;
	}	
	
}
