/*
 * Holds certificates as entries in a list and finds them by subject DN hash code; contains also
 * requires an equal serial number, while getMatches returns every certificate whose hash matches.
 */
package com.misario.ezsign.path;

import java.security.Principal;
import java.security.cert.X509Certificate;
import java.util.ArrayList;

public class CertStore
{
	ArrayList<CertStoreEntry> m_certs = null;
	
	public CertStore() {
		m_certs = new ArrayList<CertStoreEntry>();
	}
 
	
	public boolean contains(X509Certificate cert) {
		for(CertStoreEntry e : m_certs) {
			if(e.getSubjectDnHashCode() == cert.getSubjectDN().hashCode()) {
				if(e.getSerialNumber().compareTo(cert.getSerialNumber()) == 0) {
					return true;
				}
			}
		}
		
		return false;
	}
	
	
	public void add(X509Certificate cert) {
		CertStoreEntry e = new CertStoreEntry(cert);
		m_certs.add(e);
	}
	
	
	public void clear() {
		m_certs.clear();
	}

	
	public ArrayList<X509Certificate> getMatches(Principal dn) 	{
		int certDnHash = dn.hashCode();
		
		ArrayList<X509Certificate> certs = new ArrayList<X509Certificate>();
		
		for(CertStoreEntry e : m_certs) {
			if(e.getSubjectDnHashCode() == certDnHash) {
				certs.add(e.getCertificate());
			}
		}
		
		return certs;
	}
	
	
	public void copyTo(CertStore destinationStore) {
		// ArrayList.clone copies the list but not the entries, so both stores then share the same
		// entry objects; any entries the destination held before are dropped.
		destinationStore.m_certs = (ArrayList<CertStoreEntry>)m_certs.clone();
	}
}
