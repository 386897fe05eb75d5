/*
 * Holds one cached CRL together with the place it came from: a directory name, a URL or a file,
 * recorded as one of the CRL_LOCATION constants. Every field is set through a plain setter.
 * setDnAddressStr is the only setter that keeps two fields in step, because it parses the text
 * into the X500Name and also stores the text.
 */
package com.misario.ezsign.revcheck.CRL;

import java.io.Serializable;
import java.security.cert.X509CRL;

import org.bouncycastle.asn1.x500.X500Name;

public class CRLCacheEntry implements Serializable
{
   /**
    * These are the codes stored in m_crlLocation. The default of 0 matches none of them until a
    * setter is called.
    */
   public static final int CRL_LOCATION_DIRECTORY = 1;
   public static final int CRL_LOCATION_URL = 2;
   public static final int CRL_LOCATION_FILE = 3;

   X509CRL m_crl;
   int m_crlLocation;
   X500Name m_dnAddress;
   String m_dnAddressStr;
   String m_url;
   String m_filename;

   public X509CRL getCrl()
   {
      return m_crl;
   }

   public void setCrl(X509CRL crl)
   {
      m_crl = crl;
   }

   public int getCrlLocation()
   {
      return m_crlLocation;
   }

   public void setCrlLocation(int crlLocation)
   {
      m_crlLocation = crlLocation;
   }

   public X500Name getDnAddress()
   {
      return m_dnAddress;
   }

   public void setDnAddress(X500Name dnAddress)
   {
      m_dnAddress = dnAddress;
   }

   public void setDnAddressStr(String dnAddress)
   {
      // A malformed DN throws here and leaves both fields as they were
      m_dnAddress = new X500Name(dnAddress);
      m_dnAddressStr = dnAddress;
   }

   public String getDnAddressStr()
   {
      return m_dnAddressStr;
   }

   public String getUrl()
   {
      return m_url;
   }

   public void setUrl(String url)
   {
      m_url = url;
   }

   public String getFilename()
   {
      return m_filename;
   }

   public void setFilename(String filename)
   {
      m_filename = filename;
   }
}
