/*
 * Static helpers for a certificate authority that move X.509 certificates and PKCS#10 requests
 * between PEM text, DER bytes, files and parsed objects, and derive algorithm details from them.
 * GetCertificateDigestAlgorithm feeds GetAlgFromCert, which combines the signature hash with the
 * public key to build a KRsaAlg or KEcdsaAlg. GetAlgorithmDetails does a coarser version of the
 * same job for a request. The only shared state is an OID lookup table filled once in the static
 * block and read by the digest lookup. PEM input is stripped of armour and whitespace before
 * Base64 decoding, and certificates are written to disk in DER form.
 */
package com.misario.ca.utils;

import com.misario.ca.algs.KAlgDetails;
import com.misario.ca.algs.KEcdsaAlg;
import com.misario.ca.algs.KRsaAlg;
import com.misario.ezsign.tokens.objects.KObject;
import com.misario.ezsign.utils.KConvert;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.KeyFactory;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.security.interfaces.ECPublicKey;
import java.security.interfaces.RSAPublicKey;
import java.security.spec.PKCS8EncodedKeySpec;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.bouncycastle.asn1.pkcs.Attribute;
import org.bouncycastle.asn1.pkcs.PKCSObjectIdentifiers;
import org.bouncycastle.asn1.x500.RDN;
import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.asn1.x509.AlgorithmIdentifier;
import org.bouncycastle.asn1.x509.Extension;
import org.bouncycastle.asn1.x509.Extensions;
import org.bouncycastle.asn1.x509.GeneralName;
import org.bouncycastle.asn1.x509.GeneralNames;
import org.bouncycastle.operator.DefaultAlgorithmNameFinder;
import org.bouncycastle.pkcs.jcajce.JcaPKCS10CertificationRequest;

public class CertUtils {
    public static String CERT_HEADER = "-----BEGIN CERTIFICATE-----";
    public static String CERT_FOOTER = "-----END CERTIFICATE-----";

    /**
     * Maps dotted signature OIDs to names of the form hash "with" key type, for when the provider
     * reports an OID instead of a name; it is only read after class initialisation.
     */
    private static Map<String, String> unknownOidsMap;

    static
    {
        // this map contains details of any SHA-3 OIDs
        unknownOidsMap = new HashMap<String, String>();
        unknownOidsMap.put("2.16.840.1.101.3.4.3.9", "SHA3-224withECDSA");
        unknownOidsMap.put("2.16.840.1.101.3.4.3.10", "SHA3-256withECDSA");
        unknownOidsMap.put("2.16.840.1.101.3.4.3.11", "SHA3-384withECDSA");
        unknownOidsMap.put("2.16.840.1.101.3.4.3.12", "SHA3-512withECDSA");
        unknownOidsMap.put("2.16.840.1.101.3.4.3.13", "SHA3-224withRSA");
        unknownOidsMap.put("2.16.840.1.101.3.4.3.14", "SHA3-256withRSA");
        unknownOidsMap.put("2.16.840.1.101.3.4.3.15", "SHA3-384withRSA");
        unknownOidsMap.put("2.16.840.1.101.3.4.3.16", "SHA3-512withRSA");
    }

    /**
     * Creates or overwrites the named file with exactly the given bytes, with no encoding applied.
     */
    public static void SaveBytes(byte[] data, String filename) throws IOException {
        File file = new File(filename);
        OutputStream out = new FileOutputStream(file);
        out.write(data);
        out.flush();
        out.close();
    }

    /**
     * Removes the certificate armour lines and every CR, LF and space so only the Base64 body
     * remains; tabs are left in place, and input without armour only has this whitespace removed.
     */
    public static String GetCleanedCertPemData(String pemData) {
        String cleanPemData = pemData.replace(CERT_HEADER, "");
        cleanPemData = cleanPemData.replace(CERT_FOOTER, "");
        cleanPemData = cleanPemData.replace("\r", "");
        cleanPemData = cleanPemData.replace("\n", "");
        cleanPemData = cleanPemData.replace(" ", "");

        return cleanPemData;
    }


    /**
     * Throws if the Base64 decode done by KConvert or the X.509 parse fails.
     */
    public static X509Certificate GetCertFromPem(String pemData) throws Exception {
        // Decode the base64 certificate data
        byte[] binaryCertData = KConvert.B64StringToBytes(GetCleanedCertPemData(pemData));

        // Create an InputStream object from the certificate bytes
        InputStream is = new ByteArrayInputStream(binaryCertData);

        // Create a CertificateFactory that will be used to build the
        // Certificate object
        CertificateFactory cf = CertificateFactory.getInstance("X.509");

        // Create the Certificate from the certificate data
        return (X509Certificate) cf.generateCertificate(is);
    }

    public static byte[] LoadBytes(String filename) throws IOException {
        return Files.readAllBytes(Paths.get(filename));
    }

    /**
     * Returns the hash part of the signature algorithm name with a hyphen between its letters and
     * digits, so SHA256withRSA gives SHA-256.
     */
    public static String GetCertificateDigestAlgorithm(X509Certificate cert)
    {
        String signatureAlg = cert.getSigAlgName();
        int endOfHashStrIndex = signatureAlg.indexOf("with");

        // A name without "with" may be a bare OID; if the table has no entry for it, the raw
        // string is returned unchanged.
        if (endOfHashStrIndex == -1)
        {
            // Check for SHA-3 signature OIDs that are returned without a name
            String unknownAlgName = unknownOidsMap.get(signatureAlg);
            if (unknownAlgName == null)
            {
                return signatureAlg;
            }
            endOfHashStrIndex = unknownAlgName.indexOf("with");

            if (endOfHashStrIndex == -1)
            {
                return signatureAlg;
            } else {
                signatureAlg = unknownAlgName;
            }
        }

        // For the table entry SHA3-384withECDSA this gives SHA3-384, which already has a hyphen
        // and is returned as it is.
        String hashNameStr = signatureAlg.substring(0, endOfHashStrIndex);

        if (hashNameStr.contains("-")) { return hashNameStr; }

        // Add hyphen for names like SHA256
        String numberPartOfHash = hashNameStr.replaceAll("[^0-9]", "");
        String stringPartOfHash = hashNameStr.replaceAll("[^A-z]", "");

        return stringPartOfHash + "-" + numberPartOfHash;
    }

    /**
     * Reverses the RDN order, so a name read as CN, O, C comes back as C, O, CN.
     */
    public static X500Name ReverseX500Name(X500Name x500Name)
    {
        List<RDN> rdns = Arrays.asList(x500Name.getRDNs());
        Collections.reverse(rdns);
        return new X500Name(rdns.toArray(new RDN[rdns.size()]));
    }

    /**
     * Parses the string as a KObject, converts its data field from hex to bytes and reads them as
     * a PKCS#8 private key.
     */
    public static PrivateKey GetPrivateKeyFromData(String keyDataStr, KAlgDetails algorithm) throws Exception
    {
        KObject pk = new KObject(keyDataStr);
        byte[] keyData = KConvert.HexStrToBytes(pk.data());

        // get key factory for the supplied algorithm
        String keyAlg = algorithm.getAlgorithmName().replace("ECDSA", "EC");

        KeyFactory factory =  KeyFactory.getInstance(keyAlg);
        return factory.generatePrivate(new PKCS8EncodedKeySpec(keyData));
    }

    /**
     * Pairs the certificate's digest name with its key parameters; the key type is tested for RSA
     * first, then EC.
     */
    public static KAlgDetails GetAlgFromCert(X509Certificate cert) throws Exception
    {
        PublicKey pk = cert.getPublicKey();
        String hashAlg = GetCertificateDigestAlgorithm(cert);

        // SHA-1 and SHA-2 names lose their hyphen, so "SHA-384" becomes "SHA384". "SHA3-256" keeps
        // its.
        if (hashAlg.startsWith("SHA-"))
        {
            hashAlg = hashAlg.replace("-","");
        }

        if (pk.getAlgorithm().contains("RSA"))
        {
            RSAPublicKey rsaPk = (RSAPublicKey) pk;
            // The key size is the bit length of the RSA modulus, for example 2048 for a 2048-bit
            // key.
            int keySize = rsaPk.getModulus().bitLength();

            return new KRsaAlg(keySize, hashAlg);
        }
        if (pk.getAlgorithm().contains("EC"))
        {
            ECPublicKey eccPk = (ECPublicKey) cert.getPublicKey();

            // The curve name is the parameter text before the first bracket, less the one
            // character just before it; for text of the form "name [details]" this yields name,
            // and text with no bracket makes substring throw.
            String spec = eccPk.getParams().toString();
            String curve = spec.substring(0, spec.indexOf("[") - 1);

            return new KEcdsaAlg(curve, hashAlg);
        }

        // Keys that are neither RSA nor EC end here.
        throw new Exception("Unsupported algorithm in certificate");
    }


    /*
    If issuer and subject match, calls .verify() on the certificate with its own public key.
    If an exception is thrown then the certificate is not root.
     */
    public static boolean IsCertificateRoot(X509Certificate cert)
    {

        // Issuer and subject are compared ignoring case, and the self-signature is checked only
        // when they match; any verification exception, including an unsupported algorithm, becomes
        // false rather than propagating.
        if(cert.getIssuerDN().getName().compareToIgnoreCase(  cert.getSubjectDN().getName()) == 0) {
            try {
                cert.verify(cert.getPublicKey());
                return true;
            } catch (Exception e) {
                return false;
            }

        }
        else
        {
            return false;
        }
    }


    /**
     * Writes the DER encoding through SaveBytes, not PEM text, so the file cannot be read back
     * with GetCertFromPem.
     */
    public static void SaveCert(X509Certificate cert, String filename) throws Exception
    {
        if (cert == null) { throw new Exception("FAIL: Certificate passed to SaveCert was null!");}

        byte[] certBytes = cert.getEncoded();
        SaveBytes(certBytes, filename);
    }



    /**
     * Accepts both the plain and the NEW forms of request armour, then strips CR, LF and spaces in
     * the same way as GetCleanedCertPemData.
     */
    public static String CleanCsr(String csr) {
        String cleanCsr = csr.replace("-----BEGIN CERTIFICATE REQUEST-----", "");
        cleanCsr = cleanCsr.replace("-----BEGIN NEW CERTIFICATE REQUEST-----", "");
        cleanCsr = cleanCsr.replace("-----END CERTIFICATE REQUEST-----", "");
        cleanCsr = cleanCsr.replace("-----END NEW CERTIFICATE REQUEST-----", "");
        cleanCsr = cleanCsr.replace("\r", "");
        cleanCsr = cleanCsr.replace("\n", "");
        cleanCsr = cleanCsr.replace(" ", "");

        return cleanCsr;
    }

    /**
     * Only the key family is resolved: the name from DefaultAlgorithmNameFinder is tested for the
     * RSA constant first, then the EC one. The no-argument constructors are used, so no key size,
     * curve or hash is read from the request.
     */
    public static KAlgDetails GetAlgorithmDetails(JcaPKCS10CertificationRequest certRequest) throws Exception
    {
        AlgorithmIdentifier algId = certRequest.getSignatureAlgorithm();
        DefaultAlgorithmNameFinder finder = new DefaultAlgorithmNameFinder();
        String algName = finder.getAlgorithmName(algId);

        if (algName.contains(KAlgDetails.RSA))
        {
            return new KRsaAlg();
        }
        if (algName.contains(KAlgDetails.EC))
        {
            return new KEcdsaAlg();
        }

        throw new Exception("Unknown algorithm: " + algName);
    }

    /**
     * Extracts the SAN from the supplied Csr and returns them.
     * @param csr : the csr that contains the SAN(s)
     * @return : all SAN's in the CSR
     */
    public static List<String> ExtractSanFromCsr(JcaPKCS10CertificationRequest csr)
    {
        List<String> sans = new ArrayList<String>();

        // get the attributes from the CSR
        Attribute[] certAttributes = csr.getAttributes();
        for (Attribute attribute : certAttributes)
        {
            // Only the extension request attribute is examined, and its first value is parsed as
            // the Extensions.
            if (attribute.getAttrType().equals(PKCSObjectIdentifiers.pkcs_9_at_extensionRequest))
            {
                // get the extensions from the attribute
                Extensions extensions = Extensions.getInstance(attribute.getAttrValues().getObjectAt(0));

                // extract the SAN's from the extensions
                GeneralNames gns = GeneralNames.fromExtensions(extensions, Extension.subjectAlternativeName);
                // An extension request without a subjectAlternativeName extension adds nothing.
                if (gns == null) { continue; }
                GeneralName[] names = gns.getNames();
                for (GeneralName name : names)
                {
                    // prefix each name with its type
                    String title = "";
                    if (name.getTagNo() == GeneralName.dNSName)
                    {
                        title = "DNS";
                    }
                    else if (name.getTagNo() == GeneralName.iPAddress)
                    {
                        title = "IP";
                    }
                    else if (name.getTagNo() == GeneralName.otherName)
                    {
                        title = "OTHERNAME";
                    }
                    else if (name.getTagNo() == GeneralName.rfc822Name)
                    {
                        title = "EMAIL";
                    }
                    else if (name.getTagNo() == GeneralName.uniformResourceIdentifier)
                    {
                        title = "URI";
                    }

                    // Each entry is the type title, a colon and the text of the name's value, for
                    // example DNS: followed by the host name.
                    sans.add(title + ":" + name.getName());
                }
            }
        }

        return sans;
    }
}
