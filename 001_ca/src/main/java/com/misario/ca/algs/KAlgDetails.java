/*
 * Describes a signature algorithm as an algorithm tag plus a hash name, and offers static helpers
 * to check a hash name, list the accepted ones and rebuild an algorithm object from an existing
 * X.509 certificate. The base class cannot sign: getContentSigner always throws and
 * getAlgorithmName returns "Unknown", so subclasses such as KMldsaAlg set algorithmName and
 * override getAlgorithmName.
 */
package com.misario.ca.algs;

import java.security.PrivateKey;
import java.security.cert.X509Certificate;
import java.security.interfaces.ECPublicKey;
import java.security.interfaces.RSAPublicKey;

import org.bouncycastle.operator.ContentSigner;

/**
 * Base class defining signature algorithms for use in certificate creation
 */
public class KAlgDetails {

    public static String RSA = "RSA";
    public static String EC = "ECDSA";
    public static String MLDSA = "ML-DSA";

    public static String SHA1 = "SHA1";
    public static String SHA256 = "SHA256";
    public static String SHA384 = "SHA384";
    public static String SHA512 = "SHA512";
    public static String SHA3_256 = "SHA3-256";
    public static String SHA3_384 = "SHA3-384";
    public static String SHA3_512 = "SHA3-512";

    /**
     * Package-visible so subclasses in this package can set it in their constructors; the base
     * getAlgorithmName does not read it.
     */
    String algorithmName;

    // Default to SHA256
    String hashAlgorithmName = SHA256;

    public ContentSigner getContentSigner (PrivateKey privateKey, String hashAlgName) throws Exception {
        throw new Exception("You must use the subclass of KAlgDetails e.g. KRsaAlg");
    }

    /**
     * Upper-cases the input, then matches it exactly against the six SHA-2 and SHA-3 names, so
     * "sha3-256" passes while SHA1 and "SHA-256" fail; a null argument throws
     * NullPointerException.
     */
    public static boolean IsHashAlgorithmSupported(String hashAlg) {
        hashAlg = hashAlg.toUpperCase();
        return ((hashAlg.compareTo(SHA256) == 0) ||
                (hashAlg.compareTo(SHA384) == 0) ||
                (hashAlg.compareTo(SHA512) == 0) ||
                (hashAlg.compareTo(SHA3_256) == 0) ||
                (hashAlg.compareTo(SHA3_384) == 0) ||
                (hashAlg.compareTo(SHA3_512) == 0));
    }

    /**
     * Reads the signature algorithm name, e.g. "SHA256withRSA", and strips the key suffix to leave
     * the hash "SHA256"; for RSA the key size comes from the modulus, e.g. 2048. RSA is tested
     * before ECDSA, a mismatched key type throws ClassCastException, and any other name throws.
     */
    public static KAlgDetails GetAlgFromCert(X509Certificate cert) throws Exception {

        KAlgDetails alg = null;
        String certAlgName = cert.getSigAlgName();

        if (certAlgName.contains("RSA")) {
            RSAPublicKey pk = (RSAPublicKey) cert.getPublicKey();
            alg = new KRsaAlg(pk.getModulus().bitLength());
            alg.hashAlgorithmName = certAlgName.replace("withRSA", "");
            return alg;
        } else if (certAlgName.contains("ECDSA")) {
            ECPublicKey pk = (ECPublicKey) cert.getPublicKey();
            alg = new KEcdsaAlg();
            alg.hashAlgorithmName = certAlgName.replace("withECDSA", "");
            return alg;
        } else {
            throw new Exception("Unknown algorithm in certificate: " + certAlgName);
        }
    }
    /**
     * Lists exactly the six names IsHashAlgorithmSupported accepts, in the same order.
     */
    public static String GetSupportedHashAlgs() {
        return SHA256 + ", " + SHA384 + ", " + SHA512 + ", " + SHA3_256 + ", " + SHA3_384 + ", " + SHA3_512;
    }


    public String getAlgorithmName() {
        return "Unknown";
    }

    public String getHashAlgorithmName() {
        return hashAlgorithmName;
    }
}
