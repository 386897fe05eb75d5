/*
 * Describes an ECDSA key configuration with a curve name and an optional hash algorithm, and
 * builds Bouncy Castle content signers from a private key. The constructors chain, so the type is
 * always set to EC before the curve or hash is stored. getContentSigner uses the hash name passed
 * in, not the stored field.
 */
package com.misario.ca.algs;

import java.security.PrivateKey;

import org.bouncycastle.asn1.x509.AlgorithmIdentifier;
import org.bouncycastle.crypto.util.PrivateKeyFactory;
import org.bouncycastle.operator.ContentSigner;
import org.bouncycastle.operator.DefaultDigestAlgorithmIdentifierFinder;
import org.bouncycastle.operator.DefaultSignatureAlgorithmIdentifierFinder;
import org.bouncycastle.operator.bc.BcECContentSignerBuilder;

public class KEcdsaAlg extends KAlgDetails {
    public static final String CURVE_SECP192R1 = "secp192r1";
    public static final String CURVE_SECP224R1 = "secp224r1";
    public static final String CURVE_SECP256R1 = "secp256r1";
    public static final String CURVE_SECP384R1 = "secp384r1";
    public static final String CURVE_SECP521R1 = "secp521r1";
    public static final String CURVE_SECP256K1 = "secp256k1";
    
    /**
     * Defaults to secp256r1. The constructors store any string as given, without checking it
     * against the constants.
     */
    String curveName = CURVE_SECP256R1;

    public KEcdsaAlg() {
        algorithmName = EC;
    }

    /**
     * Constructor with curveName set with default hash algorithm SHA256
     * @param curveName Either KEcdsaAlg.CURVE_SECP192R1, KEcdsaAlg.CURVE_SECP224R1,
     *                  KEcdsaAlg.CURVE_SECP256R1, KEcdsaAlg.CURVE_SECP384R1, KEcdsaAlg.CURVE_SECP521R1 or
     *                  KEcdsaAlg.CURVE_SECP256K1
     */
    public KEcdsaAlg(String curveName) {
        // Runs the no-argument constructor first so algorithmName is set to EC.
        this();
        this.curveName = curveName;
    }

    /**
     *
     * @param curveName Either KEcdsaAlg.CURVE_SECP192R1, KEcdsaAlg.CURVE_SECP224R1,
     *                  KEcdsaAlg.CURVE_SECP256R1, KEcdsaAlg.CURVE_SECP384R1, KEcdsaAlg.CURVE_SECP521R1 or
     *                  KEcdsaAlg.CURVE_SECP256K1
     * @param hashAlgorithm SHA256, SHA512, etc. String
     */
    public KEcdsaAlg(String curveName, String hashAlgorithm) {
        this(curveName);
        // Replaces the hash algorithm name inherited from KAlgDetails.
        this.hashAlgorithmName = hashAlgorithm;
    }

    @Override
    public String getAlgorithmName() {
        // Returns the constant directly rather than the algorithmName field.
        return EC;
    }

    public String getCurveName() {
        return curveName;
    }

    @Override
    public ContentSigner getContentSigner(PrivateKey privateKey, String hashAlgName) throws Exception {
        // The signature name is the hash name plus a suffix, so "SHA256" looks up
        // "SHA256WithECDSA". An unrecognised name makes the finder throw.
        AlgorithmIdentifier sigAlgId =
                new DefaultSignatureAlgorithmIdentifierFinder().find(hashAlgName + "WithECDSA");
        // Deriving the digest from the signature identifier keeps the two consistent.
        AlgorithmIdentifier digAlgId = new DefaultDigestAlgorithmIdentifierFinder().find(sigAlgId);

        // Converts the key's encoded bytes into a lightweight Bouncy Castle key for the signer
        // builder.
        return new BcECContentSignerBuilder(sigAlgId, digAlgId).build(PrivateKeyFactory.createKey(privateKey.getEncoded()));
    }

    @Override
    public String toString() {
        return "EC using curve: " + this.curveName;
    }
}
