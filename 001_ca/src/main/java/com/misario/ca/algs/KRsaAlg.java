package com.misario.ca.algs;

import java.security.PrivateKey;

import org.bouncycastle.asn1.x509.AlgorithmIdentifier;
import org.bouncycastle.crypto.util.PrivateKeyFactory;
import org.bouncycastle.operator.ContentSigner;
import org.bouncycastle.operator.DefaultDigestAlgorithmIdentifierFinder;
import org.bouncycastle.operator.DefaultSignatureAlgorithmIdentifierFinder;
import org.bouncycastle.operator.bc.BcRSAContentSignerBuilder;

/**
 * Holds the RSA modulus size used for key generation and the hash name used for signing.
 */
public class KRsaAlg extends KAlgDetails {
    /**
     * Used by the no-argument constructor.
     */
    int keySize = 2048;

    /**
     * Constructor with key size default set at 2048
     */
    public KRsaAlg() {
        algorithmName = RSA;
    }

    /**
     * Constructor with RSA key size, default hash algorithm SHA256
     * @param keySize RSA key size, e.g. 2048, 4096, etc.
     */
    public KRsaAlg(int keySize) {
        this();
        // Not validated here. KeyPairGenerator rejects sizes it does not support.
        this.keySize = keySize;
    }

    /**
     * Constructor with RSA key size and hash algorithm
     * @param keySize RSA key size, e.g. 2048, 4096, etc.
     * @param hashAlgorithm SHA256, SHA512, etc. String
     */
    public KRsaAlg(int keySize, String hashAlgorithm) {
        this(keySize);
        this.hashAlgorithmName = hashAlgorithm;
    }

    @Override
    public String getAlgorithmName() {
        return RSA;
    }

    public int getKeySize() {
        return keySize;
    }

    @Override
    public ContentSigner getContentSigner(
            PrivateKey privateKey, String hashAlgName) throws Exception {
        // For example, "SHA256WithRSAEncryption" selects PKCS#1 v1.5 signing with the given hash,
        // not with hashAlgorithmName.
        AlgorithmIdentifier sigAlgId = new DefaultSignatureAlgorithmIdentifierFinder().
                find(hashAlgName + "WithRSAEncryption");
        AlgorithmIdentifier digAlgId =
                new DefaultDigestAlgorithmIdentifierFinder().find(sigAlgId);
        
        // The key is re-parsed from its encoded form, so it must expose an encoding.
        return new BcRSAContentSignerBuilder(sigAlgId, digAlgId).build(PrivateKeyFactory.createKey(privateKey.getEncoded()));
    }

    @Override
    public String toString() {
        return "RSA with key size: " + this.keySize;
    }
}
