/*
 * Adapts a KEzSign key object to the Bouncy Castle ContentSigner interface so certificate and CSR
 * builders can sign with it. Callers write the bytes to sign into an in-memory buffer from
 * getOutputStream, then getSignature hands the whole buffer to KEzSignSigner.SignData.
 * getAlgorithmIdentifier builds a JCA-style name from the hash name and the key's algorithm code.
 * Failures are not thrown; they set success to false and record lastError.
 */
package com.misario.ca.signers;

import com.misario.ezsign.KEzSign;
import com.misario.ezsign.tokens.objects.KObject;
import com.misario.ezsign.utils.KAlgorithmUtils;

import java.io.ByteArrayOutputStream;
import java.io.OutputStream;

import org.bouncycastle.asn1.x509.AlgorithmIdentifier;
import org.bouncycastle.operator.ContentSigner;

public class EzSignContentSigner implements ContentSigner
{
    /**
     * Collects every write made through getOutputStream; nothing in this class resets it, so all
     * bytes written to one instance are signed together.
     */
    ByteArrayOutputStream dataToSign = new ByteArrayOutputStream();
    KObject signingKey;
    String hashAlgorithm;
    KEzSign ezSign;

    public String lastError;
    /**
     * Starts true and is only set to false by the catch blocks in getAlgorithmIdentifier and
     * getSignature, so callers must check it after building.
     */
    public boolean success = true;

    /**
     * Leaves ezSign, signingKey and hashAlgorithm null, so getAlgorithmIdentifier would fail
     * inside its try block, return null and set success to false.
     */
    public EzSignContentSigner() {
    }

    public EzSignContentSigner(KEzSign ezSign, KObject signingKey, String hashAlgorithm) {
        this.ezSign = ezSign;
        this.signingKey = signingKey;
        this.hashAlgorithm = hashAlgorithm;
    }

    public String getLastError() {
        return lastError;
    }

    @Override
    public AlgorithmIdentifier getAlgorithmIdentifier() {

        try {
            String algorithmName = hashAlgorithm;

            // 2 = ECC, 1 = RSA
            if (signingKey.algorithm() == KAlgorithmUtils.ECDSA) {
                algorithmName += "withECDSA";
            }
            else if (signingKey.algorithm() == KAlgorithmUtils.RSA) {
                algorithmName += "withRSA";
            }

            // Example: "SHA-256" with an RSA key gives "SHA-256withRSA", which becomes
            // "SHA256withRSA"; "SHA3-256withECDSA" keeps its hyphen.
            if (!algorithmName.contains("SHA3")) {
                algorithmName = algorithmName.replace("-", "");
            }

            // ML-DSA keys carry their own algorithm name
            if (signingKey.algorithm() == 10) {
                algorithmName = "ML-DSA-44";
            }
            if (signingKey.algorithm() == 11) {
                algorithmName = "ML-DSA-65";
            }
            if (signingKey.algorithm() == 12) {
                algorithmName = "ML-DSA-87";
            }

            return KAlgorithmUtils.GetAlgorithmIdFromString(algorithmName);
        } catch (Exception e) {

            success = false;
            lastError = "There was an error creating the algorithm from: " + hashAlgorithm;

            return null;
        }
    }

    @Override
    public OutputStream getOutputStream() {
        return dataToSign;
    }

    @Override
    public byte[] getSignature() {
        byte[] result;
        try {
            // The buffer is signed in one call, so all content must be written before getSignature
            // is called.
            result = KEzSignSigner.SignData(ezSign, dataToSign.toByteArray(), signingKey, hashAlgorithm);
        } catch (Exception e){
            lastError = e.getMessage();
            success = false;
            result = new byte[1]; //Will return corrupt data to client, but success will be false.
        }

        return result;
    }
}
