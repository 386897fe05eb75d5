/*
 * Signs with an ML-DSA private key through a JCA Signature for Bouncy Castle builders; KP12Signer
 * creates it for ML-DSA keys. The constructor initializes signing once, callers write content into
 * the buffer, and getSignature feeds all buffered bytes in one update and signs.
 */
package com.misario.ca.signers;

import java.io.ByteArrayOutputStream;
import java.io.OutputStream;
import java.security.PrivateKey;
import java.security.Signature;

import org.bouncycastle.asn1.x509.AlgorithmIdentifier;
import org.bouncycastle.operator.ContentSigner;

public class MLDSAContentSigner implements ContentSigner {
    private final ByteArrayOutputStream buffer = new ByteArrayOutputStream();
    private final Signature signature;
    private final AlgorithmIdentifier algId;

    public MLDSAContentSigner(PrivateKey privateKey, String jcaName, AlgorithmIdentifier algId) throws Exception {
        // getInstance fails unless a provider supplies jcaName, which is why KP12Signer registers
        // Bouncy Castle first.
        this.signature = Signature.getInstance(jcaName);
        this.signature.initSign(privateKey);
        this.algId = algId;
    }

    @Override
    public AlgorithmIdentifier getAlgorithmIdentifier() {
        return algId;
    }

    @Override
    public OutputStream getOutputStream() {
        return buffer;
    }

    @Override
    public byte[] getSignature() {
        try {
            signature.update(buffer.toByteArray());
            return signature.sign();
        }
        catch (Exception e) {
            // ContentSigner.getSignature declares no checked exceptions, so failures are rethrown
            // wrapped in an unchecked exception.
            throw new RuntimeException(e);
        }
    }
}
