/*
 * Wraps one certificate and caches its subject DN hash code and serial number, which CertStore
 * compares when checking for duplicates or matching a DN.
 */
package com.misario.ezsign.path;

import java.math.BigInteger;
import java.security.cert.X509Certificate;

public class CertStoreEntry
{
	private X509Certificate m_cert = null;
	private int m_subjectDnHashCode = 0;
	private BigInteger m_serialNumber;

		
	public CertStoreEntry(X509Certificate cert) {
		m_cert = cert;
		// Computed once here so each lookup compares stored ints instead of rehashing the DN.
		m_subjectDnHashCode = cert.getSubjectDN().hashCode();
		m_serialNumber = cert.getSerialNumber();
	}

	
	public int getSubjectDnHashCode() {
		return m_subjectDnHashCode;
	}
	

	public BigInteger getSerialNumber() {
		return m_serialNumber;
	}
	
	
	public X509Certificate getCertificate() {
		return m_cert;
	}
}
