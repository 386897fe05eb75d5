/*
 * Applies policy checks to a chain that has already been built, with the end entity at index 0 and
 * the root last. The checks cover the signature hash family, public key size bounds, key usage
 * bits and their criticality, and CA basic constraints including path length. Settings come from
 * channel.<n>.verify.* properties through loadProperties; until it is called, the fields keep
 * their initial defaults. check walks the chain in order, throws the first failure as a
 * KPathException and wraps any other exception in one.
 */
package com.misario.ezsign.path;

import com.misario.ezsign.KEzSignException;
import com.misario.ezsign.KPathException;
import com.misario.ezsign.log.KSigLog;

import java.security.NoSuchAlgorithmException;
import java.security.PublicKey;
import java.security.cert.X509Certificate;
import java.security.interfaces.ECPublicKey;
import java.security.interfaces.RSAPublicKey;
import java.util.ArrayList;
import java.util.Properties;
import java.util.Set;

import org.bouncycastle.asn1.x509.Extension;

public class KPathCheck implements KPathCheckBase
{
	/**
	 * This is the number of bits in the X.509 KeyUsage list (digitalSignature at 0 through
	 * decipherOnly at 8); shorter usage arrays are rejected.
	 */
	int NUM_KEY_USAGES = 9;
	boolean m_denyWeakCertHash = true;
	boolean m_relaxRootCertExtensionChecks = false;
	boolean m_relaxAllCertExtensionChecks = false;
	boolean m_requireNonRepudiation = true;
	boolean m_caRequireBcConstraints = true;
	int m_minKeySize = 160;
	int m_maxKeySize = 32768;
 	Properties m_properties;
 	
 	protected String getProperty(String propertyName, boolean required, String defaultValue) throws KEzSignException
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
	 
 	
	/**
	 * Settings are read one after another. A non-numeric key size throws NumberFormatException
	 * partway through, leaving the earlier fields already updated.
	 */
	public void loadProperties(int channelNum, Properties props) throws KEzSignException
	{
		m_properties = props;
		String propStartStr = "channel." + channelNum + ".verify.";
		
		// A boolean setting is true only if its text equals "true" ignoring case, so a value like
		// "yes" counts as false.
		String denyWeakHashStr = getProperty(propStartStr + "denyWeakCertificateHash", false, "true");
		m_denyWeakCertHash =  (denyWeakHashStr.compareToIgnoreCase("true")==0);
		KSigLog.LogDebug("Deny weak certificate hash = " + m_denyWeakCertHash);

		String	relaxRootCertExtensionChecksStr = getProperty(propStartStr + "relaxRootCertExtensionChecks", false, "false");
	    m_relaxRootCertExtensionChecks = (relaxRootCertExtensionChecksStr.compareToIgnoreCase("true")==0);
	    KSigLog.LogDebug("Relax root certificate extension checks = " + m_relaxRootCertExtensionChecks);

	    String relaxAllCertExtensionChecksStr = getProperty(propStartStr + "relaxAllCertExtensionChecks", false, "false");
	    m_relaxAllCertExtensionChecks = (relaxAllCertExtensionChecksStr.compareToIgnoreCase("true")==0);
	    KSigLog.LogDebug("Relax all certificate extension checks = " + m_relaxAllCertExtensionChecks);

	    String nonRepudiationRequiredStr = getProperty(propStartStr + "nonRepudiationRequired", false, "true");
	    m_requireNonRepudiation = (nonRepudiationRequiredStr.compareToIgnoreCase("true")==0);
	    KSigLog.LogDebug("Non repudiation required = " + m_requireNonRepudiation);

	    String caBasicConstraintsRequiredStr = getProperty(propStartStr + "caBasicConstraintsRequired", false, "true");
	    m_caRequireBcConstraints = (caBasicConstraintsRequiredStr.compareToIgnoreCase("true")==0);
	    KSigLog.LogDebug("CA basic constraints required = " + m_caRequireBcConstraints);

	    String minKeySizeStr = getProperty(propStartStr + "minKeySize", false, "160");
	    m_minKeySize = Integer.parseInt(minKeySizeStr);
	    KSigLog.LogDebug("Minimum key size = " + m_minKeySize);
	    
	    String maxKeySizeStr = getProperty(propStartStr + "maxKeySize", false, "32768");
	    m_maxKeySize = Integer.parseInt(maxKeySizeStr);
	    KSigLog.LogDebug("Maximum key size = " + m_maxKeySize);	    
	}
	
	public void check(ArrayList<X509Certificate> certPath) throws KPathException
	{
		try
		{
			if (certPath == null || certPath.size() == 0)
			{
				throw new KPathException("Certificate path is empty.  Unable to check certificate algorithms or extensions");
			}
			
			// The end entity is always checked, even when the chain has only one certificate.
			checkEndEntity(certPath.get(0));
			if (certPath.size() <= 1)
			{
				// There are no CAs and no root.  Checks complete as done end-entity above
				return;
			}
			
			for (int i=1; i < certPath.size(); i++)
			{
				X509Certificate caCert = certPath.get(i);
				// The last entry is treated as the root by position alone. In a two-certificate
				// chain, index 1 gets the root treatment.
				boolean isRootCert = (i == certPath.size()-1);
				checkCa(caCert, i, isRootCert);
			}
		}
		catch (KPathException pathEx)
		{
			throw pathEx;
		}
		catch (Exception e)
		{
			throw new KPathException("There was an error checking the path restrictions.  " + e.getMessage());
		}			
	}

	
	private void checkCa(X509Certificate caCert, int i, boolean isRootCert) throws NoSuchAlgorithmException, KPathException
	{
		// Root certificate checks are skipped when relaxed by configuration
		if (isRootCert && m_relaxRootCertExtensionChecks)
		{
			return;
		}
		
		// Check the signature algorithm of the CA certificate
		checkCertificateWeakHash(caCert.getSigAlgName(), "Checking signature algorithm for certificate " + caCert.getIssuerDN() + ". ");
		
		if (!m_relaxAllCertExtensionChecks)
		{
			checkKeySize(caCert);			
			// Now lets check the key usage
			boolean[] caKeyUsage = caCert.getKeyUsage();
			if (caKeyUsage == null || caKeyUsage.length < NUM_KEY_USAGES)
			{
				throw new KPathException("Could not get the key usage extension from " + (isRootCert?"root": "CA")
						+ " certificate " + caCert.getSubjectDN() + ". Set " + (isRootCert?"relaxRootCertExtensionChecks":"relaxAllCertExtensionChecks") + "=true to allow this"); 
			}		
			
			if (!caKeyUsage[5])
			{
				// numbering starts at zero
				throw new KPathException("The " + (isRootCert?"root": "CA") +" certificate " + caCert.getSubjectDN()
					+ " does not have the cert sign key usage set. Set " + (isRootCert?"relaxRootCertExtensionChecks":"relaxAllCertExtensionChecks") + "=true to allow this");
			}
			
			// Now lets read the basic constraints for path length values		
			if (m_caRequireBcConstraints)
			{
				// Java returns Integer.MAX_VALUE for a CA with no path length limit, which passes
				// the length test below.
				int bc = caCert.getBasicConstraints();
				if (bc <= -1)
				{
					throw new KPathException("The " + (isRootCert?"root": "CA") +" certificate " + caCert.getSubjectDN()
							+ " does not have the basic constraints attribute set for a CA. Set caRequireBcConstraints=false to allow this");
				}
				
				Set<String> caCriticalOids = caCert.getCriticalExtensionOIDs();
				if (caCriticalOids == null || caCriticalOids.size() == 0 || !caCriticalOids.contains(Extension.basicConstraints.getId()))
				{
					// The basic constraints extension must be marked critical
					throw new KPathException("The " + (isRootCert?"root": "CA") +" certificate " + caCert.getSubjectDN()
							+ " does not have the basic constraints extension marked as a critical. Set caRequireBcConstraints=false to allow this");	
					
				}
	
				// The path length constraint must allow for the CAs below this one in the path
				if (bc < (i-1))
				{
					throw new KPathException("The CA certificate " + caCert.getSubjectDN() + " has violated the Basic Constraints Path Length.  "
							+ "This CA is at position " + i + " in the path and so must have a Basic Constraints length of " + (i-1) + " or above.  "
							+ "It has a path length of " + bc + ".  This indicates that this chain is longer than intended and could indicate a spoofed end-entity certificate acting as a CA");
				}
			}
		}		
	}

	private void checkEndEntity(X509Certificate signer) throws KPathException, NoSuchAlgorithmException
	{	
		if (signer == null)
		{
			throw new KPathException("Could not get signer from path.  Unable to check certificate algorithms or extensions");
		}
		
		// check the algorithms
		checkCertificateWeakHash(signer.getSigAlgName(), "Checking signature algorithm for certificate " + signer.getIssuerDN() + ". ");
		
		if (!m_relaxAllCertExtensionChecks)
		{
			checkKeySize(signer);
			
			Set<String> criticalOids = signer.getCriticalExtensionOIDs();
			// do certificate checks
			if (criticalOids == null || criticalOids.size() == 0  || !criticalOids.contains(Extension.keyUsage.getId()))
			{
				throw new KPathException("The signer certificate " + signer.getSubjectDN()
					+ " does not have the key usage extension marked as a critical. Set relaxAllCertExtensionChecks=true to allow this");
				
			}
			
			boolean[] keyUsage = signer.getKeyUsage();
			if (keyUsage == null || keyUsage.length < NUM_KEY_USAGES)
			{
				throw new KPathException("Could not get the key usage extension from signer certificate " + signer.getSubjectDN()
				+ ". Set relaxAllCertExtensionChecks=true to allow this");				
			}
			
			// Index 0 is digitalSignature and index 1 is nonRepudiation.
			if (!keyUsage[0])
			{
				throw new KPathException("The signer certificate " + signer.getSubjectDN()
					+ " does not have the digital signature key usage set. "
							+ "Set relaxAllCertExtensionChecks=true to allow this");
			}
			
			if (m_requireNonRepudiation)
			{
				if (!keyUsage[1])
				{
					throw new KPathException("The signer certificate " + signer.getSubjectDN()
								+ " does not have the non-repudiation key usage set.  This restriction can be lifted by setting nonRepudiationRequired=false");					
				}
			}
		}
		else
		{
			KSigLog.LogWarning("Relax all cert extension checks is true.  Extensions for certificate " + signer.getSubjectDN() + " were not checked");
		}
	}
	
	private void checkKeySize(X509Certificate cert) throws KPathException
	{
		try
		{
			int keySize = -1;
			PublicKey pubKey = cert.getPublicKey();
			String pubKeyAlg = pubKey.getAlgorithm();
			
			// Any algorithm name containing "EC" takes this branch. The size is the bit length of
			// the public point's X coordinate, so a value with leading zero bits measures smaller
			// than its curve size.
			if (pubKeyAlg.toUpperCase().contains("EC"))
			{
				ECPublicKey ecPubKey = (ECPublicKey) cert.getPublicKey();
				keySize = ecPubKey.getW().getAffineX().bitLength();
			}
			else
			{
				if (pubKeyAlg.toUpperCase().contains("RSA"))
				{
					RSAPublicKey rsaPubKey = (RSAPublicKey) cert.getPublicKey();
					// For example, a 2048-bit modulus gives 2048, which falls inside the default
					// range of 160 to 32768.
					keySize = rsaPubKey.getModulus().bitLength();					
				}
				else
				{
					// Any key type that is neither EC nor RSA fails the check outright rather than
					// being skipped.
					throw new KPathException("Could not get key size from certificate " + cert.getSubjectDN()
						+ " as the algorithm is not supported");	
				}
			}
			
			if (keySize < m_minKeySize)
			{
				throw new KPathException("The key size of the certificate " + cert.getSubjectDN() + " is " + keySize
						 + " bits.  This is less than the minimum key size of " + m_minKeySize + " bits specified");
			}	
			if (keySize > m_maxKeySize)
			{
				throw new KPathException("The key size of the certificate " + cert.getSubjectDN() + " is " + keySize
						 + " bits.  This is greater than the maximum key size of " + m_maxKeySize + " bits specified");
			}
			
		}
		catch (KPathException pathEx)
		{
			throw pathEx;
		}
		catch (Exception e)
		{
			throw new KPathException("Unable to get key size from certificate.  Unable to check key size. " + e.getMessage());
		}
	}
	
	public void checkCertificateWeakHash(String signatureName, String otherText) throws KPathException
	{
		if (m_denyWeakCertHash)
		{
			// algorithm name expected to be like SHA384withRSA
			if (signatureName == null || signatureName.isEmpty())
			{
				throw new KPathException("Deny Weak Certificate Hash is True. But could not get algorithm name from certificate.  Set verify.denyWeakCertificateHash=false to disable this check");
			}
			
			// The check is a prefix test on the upper-cased name. SHA256withRSA, SHA384withECDSA,
			// SHA512withRSA, SHA224 names and SHA3- names pass, while SHA1withRSA and any name not
			// starting with SHA, such as RSASSA-PSS, are rejected.
			String upperName = signatureName.toUpperCase();
			if (!upperName.startsWith("SHA2") && !upperName.startsWith("SHA3") && !upperName.startsWith("SHA5"))
			{
				throw new KPathException("Deny Weak Certificate Hash is True.  " + otherText + "The algorithm " + signatureName + " is weak and has therefore been rejected." +
					"  To permit this algorithm set the denyWeakCertificateHash property to false");
			}
		}
	}

	
	
}
