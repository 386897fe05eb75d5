/*
 * Builds a KEzSign instance with a single channel from a KCaConfig, then offers static helpers
 * that forward key generation, CSR generation, raw signing and key import to that channel. Create
 * must run first; every other method takes the KEzSign it returns. The channel name in CHANNELNAME
 * links the two: Create registers it as channel 1, and each helper passes it back on every call.
 * GetContentSigner wraps the signing path in an EzSignContentSigner for Bouncy Castle builders.
 */
package com.misario.ca.signers;

import com.misario.ca.KCaConfig;
import com.misario.ca.algs.KEcdsaAlg;
import com.misario.ca.algs.KRsaAlg;
import com.misario.ezsign.KEzSign;
import com.misario.ezsign.KEzSignException;
import com.misario.ezsign.tokens.objects.EzKeyPair;
import com.misario.ezsign.tokens.objects.EzKeyPairAndCsr;
import com.misario.ezsign.tokens.objects.KObject;
import com.misario.ezsign.utils.KAlgorithmUtils;
import com.misario.ezsign.utils.KEncrypt;

import java.security.cert.X509Certificate;
import java.util.Properties;

import org.bouncycastle.operator.ContentSigner;

public class KEzSignSigner extends KSigner {

    /**
     * Written by Create as channel.1.name and passed by every helper, so both sides must see the
     * same value.
     */
    static String CHANNELNAME = "TMP";

    public static KEzSign Create(KCaConfig config) throws Exception {
        Properties ezSignProps = new Properties();

        ezSignProps.setProperty("log.level", "0");
        ezSignProps.setProperty("keyStoreDir", ".");

        ezSignProps.setProperty("channel.1.name", CHANNELNAME);
        ezSignProps.setProperty("channel.1.tokenType", config.getKeyStoreType());

        // The plain password goes to the KEzSign constructor, while the properties hold a copy
        // encrypted by a KEncrypt keyed with that same password.
        String password = config.getKeyStorePassword();
        KEncrypt enc = new KEncrypt(password);
        String encPassword = enc.encryptData(password);
        ezSignProps.setProperty("channel.1.token.password", encPassword);

        ezSignProps.setProperty("channel.1.signature.algorithm", config.getAlgorithm().getAlgorithmName());

        // Only RSA adds a key size and only ECDSA adds a curve; any other algorithm type sets
        // neither property.
        if (config.getAlgorithm() instanceof KRsaAlg) {
            KRsaAlg rsaAlg = (KRsaAlg) config.getAlgorithm();
            String keySize = String.valueOf(rsaAlg.getKeySize());
            ezSignProps.setProperty("channel.1.signature.keySize", keySize);
        }
        else if (config.getAlgorithm() instanceof KEcdsaAlg) {
            ezSignProps.setProperty("channel.1.signature.ecc.curve", ((KEcdsaAlg)config.getAlgorithm()).getCurveName());
        }

        // Default hash for the channel; SignData still passes its own hash id on each call.
        ezSignProps.setProperty("channel.1.signature.hash", config.getAlgorithm().getHashAlgorithmName());

        ezSignProps.setProperty("channel.1.saveObjectsToDisk", "false");
        ezSignProps.setProperty("channel.1.signature.type", "RAW");

        // Key store types other than the three cases add no token-specific properties and fall
        // through to the constructor.
        switch (config.getKeyStoreType()) {
            case "PKCS11":
                // The boolean is stored as the string "true" or "false", since Properties only
                // holds strings.
                ezSignProps.setProperty("channel.1.token.useModuleProtection", config.isPkcsllUseModuleProtection() ? "true" : "false");
                ezSignProps.setProperty("channel.1.token.pkcs11.library", config.getPkcs11Library());
                // The slot number is stored in decimal text form.
                ezSignProps.setProperty("channel.1.token.pkcs11.slot", String.valueOf(config.getPkcs11Slot()));
                ezSignProps.setProperty("channel.1.token.pkcs11.model", config.getPkcs11HsmModel());
                break;
            case "GOOGLEKMS":
                ezSignProps.setProperty("channel.1.token.googleKms.project", config.getGoogleKmsProject());
                ezSignProps.setProperty("channel.1.token.googleKms.location", config.getGoogleKmsLocation());
                ezSignProps.setProperty("channel.1.token.googleKms.keyRing", config.getGoogleKmsKeyRing());
                ezSignProps.setProperty("channel.1.token.googleKms.jsonCredentialString", config.getGoogleKmsJsonCredentialString());
                ezSignProps.setProperty("channel.1.token.googleKms.keyProtectionLevel", config.getGoogleKmsKeyProtectionLevel());
                break;
            case "AZUREKEYVAULT":
                ezSignProps.setProperty("channel.1.token.azureKeyVault.clientId", config.getAzureKeyVaultClientId());
                ezSignProps.setProperty("channel.1.token.azureKeyVault.tenantId", config.getAzureKeyVaultTenantId());
                ezSignProps.setProperty("channel.1.token.azureKeyVault.keyVault", config.getAzureKeyVaultName());
                // Keys found in the vault are labelled with this curve.
                if (config.getAlgorithm() instanceof KEcdsaAlg) {
                    ezSignProps.setProperty("channel.1.token.azureKeyVault.importCurveName", ((KEcdsaAlg)config.getAlgorithm()).getCurveName());
                }
                break;
        }

        return new KEzSign(ezSignProps, password, 1);
    }

    public static EzKeyPair CreateKeyPair(KEzSign ezSign) throws KEzSignException {
        return ezSign.generateKeyPair(CHANNELNAME);
    }

    public static EzKeyPairAndCsr GenerateCsr(KEzSign ezSign, String dn) throws KEzSignException {
        // Generates the key pair and the CSR for subject dn together on the configured channel.
        return ezSign.generateKeyPairAndCsr(CHANNELNAME, dn, null);
    }

    public static byte[] SignData(KEzSign ezSign, byte[] dataToSign, KObject signingKey,  String hashAlgorithm) throws Exception {

        // Converts the hash name to KEzSign's internal id before calling signData.
        int ezSignHashAlg = KAlgorithmUtils.GetInternalIdFromString(hashAlgorithm);

        // RSA (1) and ECC (2) keys sign the raw data, other key types are given a digest
        boolean isDigest = true;
        // Any other algorithm code, including ones not otherwise handled, leaves isDigest true.
        if ( (signingKey.algorithm() == KAlgorithmUtils.RSA) ||
             (signingKey.algorithm() == KAlgorithmUtils.ECDSA) ) {
            isDigest = false;
        }

        return ezSign.signData("", CHANNELNAME, dataToSign, isDigest, signingKey, ezSignHashAlg);
    }

    public static KObject ImportPrivateKeyForCert(KEzSign ezSign, X509Certificate cert) throws Exception {
        // Looks up on the token the private key that belongs to the given certificate, returning
        // it as a KObject usable by SignData.
        return ezSign.importHsmPrivateKeyForCert(CHANNELNAME, cert);
    }

    public static ContentSigner GetContentSigner(KEzSign ezSign, KObject signingKey, String hashAlgorithm) {
        // A new signer is built per call, so its buffer and success flag start fresh for each
        // signing operation.
        return new EzSignContentSigner(ezSign, signingKey, hashAlgorithm);
    }
}
