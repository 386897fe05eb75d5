package com.misario.ezsign.utils;

import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.List;

import org.bouncycastle.asn1.ASN1Encodable;
import org.bouncycastle.asn1.ASN1InputStream;
import org.bouncycastle.asn1.ASN1OctetString;
import org.bouncycastle.asn1.x500.RDN;
import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.asn1.x500.X500NameStyle;
import org.bouncycastle.asn1.x500.style.BCStyle;
import org.bouncycastle.asn1.x500.style.IETFUtils;
import org.bouncycastle.asn1.x500.style.RFC4519Style;
import org.bouncycastle.asn1.x509.AccessDescription;
import org.bouncycastle.asn1.x509.AuthorityInformationAccess;
import org.bouncycastle.asn1.x509.Extension;
import org.bouncycastle.asn1.x509.X509ObjectIdentifiers;
import org.bouncycastle.cert.jcajce.JcaCertStore;
import org.bouncycastle.cert.jcajce.JcaX509CertificateHolder;
import org.bouncycastle.util.Store;

/**
 * Utility class for Certificate operations.
 */
public class KCertUtils {

    /**
     * Test if a certificate is the root of a chain
     * @param cert Certificate to test
     * @return True if the Certificate Issuer and Subject names are the same and the signature can be verified
     */
    public static boolean IsCertRoot( X509Certificate cert ) {
        // Check if the Issuer and subject are the same
        if(cert.getIssuerDN().getName().compareToIgnoreCase( cert.getSubjectDN().getName() ) == 0) {
            // Its got the same names, now check that the signature can be verified
            try {
                // Self-signed check: the certificate must verify with its own public key, not just
                // carry matching names.
                cert.verify(cert.getPublicKey()); // Throws an exception on failure
            }catch (Exception e) {

                return false;
            }

            return true;
        }

        return false;
    }

    /**
     * Check if a certificate is CA certificate
     * @param cert Certificate to check
     * @return True if the certificate is a CA certificate
     */
    public static boolean IsCertCA( X509Certificate cert ) {

        try {
            // Returns -1 when the certificate is not a CA, otherwise the path length limit.
            int bc =  cert.getBasicConstraints();
            if( bc > -1 ) {
                return true;
            }
        }catch (Exception e) {
            return false;
        }

        return false;
    }

    /**
     * Extract the Digest algorithm from a certificate's signature algorithm
     * @param cert Certificate to extract digest alg from
     * @return findings as string, e.g. SHA-256
     */
    public static String GetCertificateDigestAlgorithm( X509Certificate cert ) {
        // Expects a name such as "SHA256withRSA"; without "with", indexOf gives -1 and substring
        // throws.
        String signatureAlg = cert.getSigAlgName();

        int endOfHashStrIndex = signatureAlg.indexOf("with");

        String hashNameStr = signatureAlg.substring(0,endOfHashStrIndex);

        // Splits digits from letters, e.g. "SHA256" gives "256" and "SHA", joined as "SHA-256".
        String numberPartOfHash = hashNameStr.replaceAll("[^0-9]", "");
        String stringPartOfHash = hashNameStr.replaceAll("[^A-z]", "");

        return stringPartOfHash + "-" + numberPartOfHash;
    }


    /**
     * Compare two Distinguished Names for equality.
     * @param dn1 dN in String Form
     * @param dn2 dN in String form
     * @return True if their names components match.
     */
    public static boolean dNsAreEquivalent( String dn1, String dn2 ) {
        // A string that is not a valid DN throws here; the exception is not caught.
        X500Name name1 = new X500Name(dn1);
        X500Name name2 = new X500Name(dn2);
        // Comparing parsed names checks each component rather than the raw text.
        X500NameStyle s = RFC4519Style.INSTANCE;

        return s.areEqual(name1, name2);
    }

    /**
     * Check if a certificate has a CDP
     * @param cert
     * @return True if it has a CDP extension
     */
    public static boolean CertHasCdpExtension(X509Certificate cert) {
        // Only presence is checked; the extension content is not parsed.
        byte[] crldpExt = cert.getExtensionValue(Extension.cRLDistributionPoints.getId());

        if(crldpExt == null) {

            return false;
        }

        return true;
    }

    /**
     * Check if a cert has a OCSP AIA
     * @param cert
     * @return True if it has one.
     */
    public static boolean CertHasOcspAiaExtension(X509Certificate cert) {
        // Look for an OCSP access method in the AIA extension
        byte[] aiaExt = cert.getExtensionValue(Extension.authorityInfoAccess.getId());
        if(aiaExt != null) {
            try {
                // getExtensionValue returns the value wrapped in an outer OCTET STRING, so it is
                // unwrapped once before parsing the AIA itself.
                ASN1InputStream aInTmp = new ASN1InputStream(aiaExt);
                ASN1InputStream aIn = new ASN1InputStream(((ASN1OctetString)aInTmp.readObject()).getOctets());
                aInTmp.close();

                ASN1Encodable object = aIn.readObject();
                aIn.close();

                AuthorityInformationAccess aia = AuthorityInformationAccess.getInstance(object);
                AccessDescription[] accessDescriptions = aia.getAccessDescriptions();

                for( AccessDescription ad : accessDescriptions ) {
                    // Only an OCSP access method counts; other methods, such as CA issuers, are
                    // skipped.
                    if(ad.getAccessMethod().getId().compareToIgnoreCase( X509ObjectIdentifiers.ocspAccessMethod.getId() ) == 0 ) {

                        return true;
                    }
                }
            } catch(Exception ex) {

                return false;
            }
        }


        return false;
    }

    /**
     * Find the common name from a certificate.
     * @param cert X509 Certificate
     * @return Common Name attribute as string.
     */
    public static String GetCommonName(X509Certificate cert) {
        try {
            // Get the distinguished name from the certificate (Issuer's if you want)
            X500Name x500name = new JcaX509CertificateHolder(cert).getSubject();
            // Extract the RDNs (relative distinguished names) which belong to the a certificate name
            // The CN is equal to a Relative Distinguished Name so extract this, there is only one
            RDN cn = x500name.getRDNs(BCStyle.CN)[0];
            // Get the value of the first attribute value from cn and return
            String cnAsString = IETFUtils.valueToString(cn.getFirst().getValue());

            // If it's null or empty, bail
            if(cnAsString == null || cnAsString.length() == 0) {

                return "";
            }

            return cnAsString;

        } catch(Exception ex) {

            return "";
        }
    }


    /**
     * Convert an X509 certificate array to a Store.
     * @param certificates X509 Certificate array
     * @return Store containing the array contents
     * @throws Exception on error
     */
    public static Store CertArrayAsStore( X509Certificate[] certificates) throws Exception {
        Store chain;
        try {
            // Sort out chain
            List certList = new ArrayList();
            // A null array throws here and is rethrown below with the message prefix.
            for(X509Certificate c : certificates) {
                certList.add( c );
            }
            chain = new JcaCertStore(certList);
        } catch(Exception ex) {
            throw new Exception("There was an error converting the certificates to a certificate store. " + ex.getMessage());
        }

        return chain;
    }
}
