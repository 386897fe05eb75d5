/*
 * Provides signing with software keys held in memory or in PKCS#12 files, for RSA, EC and ML-DSA.
 * CreateKeyPair generates a key pair through JCA, GetContentSigner turns a private key into a
 * Bouncy Castle ContentSigner chosen by the KAlgDetails subtype, and the PKCS#12 helpers convert
 * between base64 text and key or certificate objects. GetPkcs12Data writes a store that
 * GetPrivateKey and GetCertificate read back with the same friendly name and password. The static
 * initializer registers the Bouncy Castle provider on class load so the ML-DSA names used here
 * resolve.
 */
package com.misario.ca.signers;

import com.misario.ca.algs.KAlgDetails;
import com.misario.ca.algs.KEcdsaAlg;
import com.misario.ca.algs.KMldsaAlg;
import com.misario.ca.algs.KRsaAlg;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.SecureRandom;
import java.security.Security;
import java.security.cert.X509Certificate;
import java.security.spec.ECGenParameterSpec;
import java.util.Base64;

import org.bouncycastle.asn1.x509.AlgorithmIdentifier;
import org.bouncycastle.crypto.util.PrivateKeyFactory;
import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.bouncycastle.operator.ContentSigner;
import org.bouncycastle.operator.DefaultDigestAlgorithmIdentifierFinder;
import org.bouncycastle.operator.DefaultSignatureAlgorithmIdentifierFinder;
import org.bouncycastle.operator.bc.BcECContentSignerBuilder;
import org.bouncycastle.operator.bc.BcRSAContentSignerBuilder;

public class KP12Signer extends KSigner {

    static {
        // JDK 17 has no ML-DSA, so its keys and signatures come from the Bouncy Castle provider
        if (Security.getProvider(BouncyCastleProvider.PROVIDER_NAME) == null) {
            Security.addProvider(new BouncyCastleProvider());
        }
    }

    public static ContentSigner GetContentSigner(PrivateKey privateKey, KAlgDetails alg, String hashAlgName) throws Exception {

        if (alg instanceof KRsaAlg) {
            // Example: hashAlgName "SHA256" is looked up as "SHA256WithRSAEncryption"; the digest
            // identifier is derived from that result so the two always agree.
            AlgorithmIdentifier sigAlgId = new DefaultSignatureAlgorithmIdentifierFinder()
                    .find(hashAlgName + "WithRSAEncryption");

            AlgorithmIdentifier digAlgId = new DefaultDigestAlgorithmIdentifierFinder().find(sigAlgId);

            // The JCA key is re-parsed from its encoded form into a lightweight key parameter, the
            // form the Bc builders accept.
            return new BcRSAContentSignerBuilder(sigAlgId, digAlgId).build(PrivateKeyFactory.createKey(privateKey.getEncoded()));
        }
        else if (alg instanceof KEcdsaAlg) {

            AlgorithmIdentifier sigAlgId = new DefaultSignatureAlgorithmIdentifierFinder()
                    .find(hashAlgName + "WithECDSA");

            AlgorithmIdentifier digAlgId = new DefaultDigestAlgorithmIdentifierFinder().find(sigAlgId);

            return new BcECContentSignerBuilder(sigAlgId, digAlgId).build(PrivateKeyFactory.createKey(privateKey.getEncoded()));
        }
        else if (alg instanceof KMldsaAlg) {

            // For ML-DSA, hashAlgName is ignored and no digest identifier is built; the algorithm
            // name alone selects the signature.
            AlgorithmIdentifier sigAlgId = new DefaultSignatureAlgorithmIdentifierFinder()
                    .find(alg.getAlgorithmName());

            return new MLDSAContentSigner(privateKey, alg.getAlgorithmName(), sigAlgId);
        }

        // Any other KAlgDetails type yields null, so callers must check the result.
        return null; //Not supported
    }

    public static KeyPair CreateKeyPair(KAlgDetails alg) throws Exception {

        KeyPairGenerator keyGen = null;

        try {
            if (alg instanceof KRsaAlg) {
                KRsaAlg rsaAlg = (KRsaAlg)alg;
                keyGen = KeyPairGenerator.getInstance("RSA");
                // A fresh SecureRandom seeds each RSA key generation at the configured size.
                keyGen.initialize(rsaAlg.getKeySize(), new SecureRandom());
            }
            else if (alg instanceof KEcdsaAlg) {
                KEcdsaAlg eccAlg = (KEcdsaAlg)alg;
                keyGen = KeyPairGenerator.getInstance("EC");
                ECGenParameterSpec spec = new ECGenParameterSpec(eccAlg.getCurveName());
                keyGen.initialize(spec);
            }
            else if (alg instanceof KMldsaAlg) {
                KMldsaAlg mldsaAlg = (KMldsaAlg) alg;
                // No initialize call is made, so the generator uses the defaults for that
                // algorithm name from the provider registered above.
                keyGen = KeyPairGenerator.getInstance(mldsaAlg.getAlgorithmName());
            }

            // If no branch matched, keyGen is still null; the resulting exception is caught below
            // and rethrown with the algorithm details.
            return keyGen.generateKeyPair();
        }
        catch (Exception e) {
            // Only the message of the original exception is kept; it is not attached as the cause.
            throw new Exception("There was an error creating the key pair using details " + alg.toString() + " Details: " + e.getMessage());
        }
    }

    public static PrivateKey GetPrivateKey(String p12B64Data, String p12Password, String friendlyName) throws Exception {

        KeyStore pkcs12 = KeyStore.getInstance("PKCS12");
        // Malformed base64 fails here, before the store is loaded.
        byte[] p12Data = Base64.getDecoder().decode(p12B64Data);
        InputStream inputStream = new ByteArrayInputStream(p12Data);
        // The store password must be correct for load to succeed, whatever protects the key entry.
        pkcs12.load(inputStream, p12Password.toCharArray());

        // The first attempt matches how GetPkcs12Data writes its key entries; the fallback covers
        // stores whose key entry uses the store password. KeyStore.getKey returns null when no
        // entry has friendlyName.
        try {
            //Firstly try getting key without password
            return (PrivateKey) pkcs12.getKey(friendlyName, null);
        }
        catch (Exception e) {
            //Now try with password
            return (PrivateKey) pkcs12.getKey(friendlyName, p12Password.toCharArray());
        }
    }

    public static X509Certificate GetCertificate(String p12B64Data, String p12Password, String friendlyName) throws Exception {

        KeyStore pkcs12 = KeyStore.getInstance("PKCS12");
        byte[] p12Data = Base64.getDecoder().decode(p12B64Data);
        InputStream inputStream = new ByteArrayInputStream(p12Data);
        pkcs12.load(inputStream, p12Password.toCharArray());

        // Returns null when no entry has friendlyName.
        return (X509Certificate) pkcs12.getCertificate(friendlyName);
    }

    public static String GetPkcs12Data(String friendlyName, PrivateKey privateKey, X509Certificate cert, String password) throws Exception {

        KeyStore pkcs12  = KeyStore.getInstance("PKCS12");
        // Loading with null sets up an empty store, which is required before entries can be added.
        pkcs12.load(null, null);

        // The chain holds only the given certificate; no issuer certificates are included.
        X509Certificate[] certs = new X509Certificate[1];
        certs[0] = cert;

        pkcs12.setKeyEntry(friendlyName, privateKey, null, certs); //No password
        ByteArrayOutputStream p12OutStream = new ByteArrayOutputStream();
        // The store is written with password, and the base64 output can be read back by
        // GetPrivateKey and GetCertificate.
        pkcs12.store(p12OutStream, password.toCharArray());
        p12OutStream.flush();
        byte[] p12BinaryData = p12OutStream.toByteArray();

        return Base64.getEncoder().encodeToString(p12BinaryData);
    }
}
