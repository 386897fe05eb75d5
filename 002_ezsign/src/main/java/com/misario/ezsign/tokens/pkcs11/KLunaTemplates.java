/*
 * Overrides four key-generation templates to repeat the generic attributes and add explicit usage
 * flags: verify on EC and RSA public keys, sign on EC and RSA private keys, encrypt and wrap on
 * RSA public keys, and decrypt and unwrap on RSA private keys. The search override builds the same
 * attributes as the generic search. The AES templates, the AES search and the attribute lists are
 * inherited unchanged, so only generated asymmetric keys differ from the generic ones.
 */
package com.misario.ezsign.tokens.pkcs11;

import java.security.spec.RSAKeyGenParameterSpec;

import sun.security.pkcs11.wrapper.CK_ATTRIBUTE;
import sun.security.pkcs11.wrapper.PKCS11Constants;

public class KLunaTemplates extends KGenericTemplates {

    public KLunaTemplates() {
    }

    /**
     * Adds CKA_VERIFY true to the generic EC public template so the generated public key may check
     * signatures.
     */
    @Override
    public CK_ATTRIBUTE[] genEcPublicKeyTemplate (byte[] pubKeyId, byte[] ecParams, String label) {
        return new CK_ATTRIBUTE[] {
                new CK_ATTRIBUTE(PKCS11Constants.CKA_CLASS, PKCS11Constants.CKO_PUBLIC_KEY),
                new CK_ATTRIBUTE(PKCS11Constants.CKA_ID, pubKeyId),
                new CK_ATTRIBUTE(PKCS11Constants.CKA_EC_PARAMS, ecParams),
                new CK_ATTRIBUTE(PKCS11Constants.CKA_VERIFY, true),
                new CK_ATTRIBUTE(PKCS11Constants.CKA_TOKEN, true),
                new CK_ATTRIBUTE(PKCS11Constants.CKA_LABEL, label)
        };
    }


    /**
     * Same as the generic EC private template plus CKA_SIGN true, letting the generated key sign
     * rather than relying on the token's default.
     */
    @Override
    public CK_ATTRIBUTE[] genEcPrivateKeyTemplate (byte[] privKeyId, boolean keyIsPrivate, String label) {
        return new CK_ATTRIBUTE[] {
                new CK_ATTRIBUTE(PKCS11Constants.CKA_CLASS, PKCS11Constants.CKO_PRIVATE_KEY),
                new CK_ATTRIBUTE(PKCS11Constants.CKA_ID, privKeyId),
                new CK_ATTRIBUTE(PKCS11Constants.CKA_SENSITIVE, true),
                new CK_ATTRIBUTE(PKCS11Constants.CKA_TOKEN, true),
                new CK_ATTRIBUTE(PKCS11Constants.CKA_PRIVATE, keyIsPrivate),
                new CK_ATTRIBUTE(PKCS11Constants.CKA_SIGN, true),
                new CK_ATTRIBUTE(PKCS11Constants.CKA_KEY_TYPE, PKCS11Constants.CKK_ECDSA),
                new CK_ATTRIBUTE(PKCS11Constants.CKA_LABEL, label)
        };
    }

    /**
     * Grants the RSA private key decrypt, sign and unwrap, the counterparts of encrypt, verify and
     * wrap on the public template below; sensitivity, CKA_PRIVATE and the key type follow the
     * generic version.
     */
    @Override
    public CK_ATTRIBUTE[] genRsaPrivateKeyTemplate (byte[] privKeyId, boolean keyIsPrivate, String label) {
        return new CK_ATTRIBUTE[] {
                new CK_ATTRIBUTE(PKCS11Constants.CKA_ID, privKeyId),
                new CK_ATTRIBUTE(PKCS11Constants.CKA_DECRYPT, true),
                new CK_ATTRIBUTE(PKCS11Constants.CKA_SIGN, true),
                new CK_ATTRIBUTE(PKCS11Constants.CKA_UNWRAP, true),
                new CK_ATTRIBUTE(PKCS11Constants.CKA_SENSITIVE, true),
                new CK_ATTRIBUTE(PKCS11Constants.CKA_TOKEN, true),
                new CK_ATTRIBUTE(PKCS11Constants.CKA_PRIVATE, keyIsPrivate),
                new CK_ATTRIBUTE(PKCS11Constants.CKA_KEY_TYPE, PKCS11Constants.CKK_RSA),
                new CK_ATTRIBUTE(PKCS11Constants.CKA_LABEL, label)
        };
    }

    /**
     * Keeps keySize in CKA_MODULUS_BITS and F4 as the exponent, as the generic RSA public template
     * does, and adds CKA_ENCRYPT, CKA_VERIFY and CKA_WRAP.
     */
    @Override
    public CK_ATTRIBUTE[] genRsaPublicKeyTemplate (byte[] pubKeyId, int keySize, String label) {
        return new CK_ATTRIBUTE[] {
                new CK_ATTRIBUTE(PKCS11Constants.CKA_ID, pubKeyId),
                new CK_ATTRIBUTE(PKCS11Constants.CKA_ENCRYPT, true),
                new CK_ATTRIBUTE(PKCS11Constants.CKA_VERIFY, true),
                new CK_ATTRIBUTE(PKCS11Constants.CKA_WRAP, true),
                new CK_ATTRIBUTE(PKCS11Constants.CKA_MODULUS_BITS, keySize),
                new CK_ATTRIBUTE(PKCS11Constants.CKA_PUBLIC_EXPONENT, RSAKeyGenParameterSpec.F4),
                new CK_ATTRIBUTE(PKCS11Constants.CKA_TOKEN, true),
                new CK_ATTRIBUTE(PKCS11Constants.CKA_LABEL, label)
        };
    }

    /**
     * Builds the same four-attribute array as the generic getSearchTemplate, so searches match the
     * same objects.
     */
    @Override
    public CK_ATTRIBUTE[] getSearchTemplate(byte[] ckId, String label, long keyType, long keyClass) {
        // CKA_CLASS, as in the generic search, keeps a search for a private key from also returning
        // the public key with the same label and id.
        return new CK_ATTRIBUTE[] {
                new CK_ATTRIBUTE(PKCS11Constants.CKA_CLASS, keyClass),
                new CK_ATTRIBUTE(PKCS11Constants.CKA_KEY_TYPE, keyType),
                new CK_ATTRIBUTE(PKCS11Constants.CKA_LABEL, label),
                new CK_ATTRIBUTE(PKCS11Constants.CKA_ID, ckId)
        };
    }
}
