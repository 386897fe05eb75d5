/*
 * Builds the PKCS#11 attribute arrays that describe keys to the token: templates that create RSA,
 * EC and AES keys, templates that find one key by its attributes, and arrays that name attributes
 * to be read from existing objects. Every method returns a new array on each call, so one caller's
 * changes never reach another. KSupportedHsm hands out either this class or a subclass that
 * overrides single methods for a given HSM model and inherits the rest unchanged.
 */
package com.misario.ezsign.tokens.pkcs11;

import java.security.spec.RSAKeyGenParameterSpec;

import sun.security.pkcs11.wrapper.CK_ATTRIBUTE;
import sun.security.pkcs11.wrapper.PKCS11Constants;

public class KGenericTemplates {

    // Templates used for operations on keys
    public CK_ATTRIBUTE[] genEcPublicKeyTemplate (byte[] pubKeyId, byte[] ecParams, String label) {
        // The curve is fixed only by the caller's ecParams, and CKA_TOKEN true asks for a token
        // object that outlives the session rather than a session object.
        return new CK_ATTRIBUTE[] {
                new CK_ATTRIBUTE(PKCS11Constants.CKA_CLASS, PKCS11Constants.CKO_PUBLIC_KEY),
                new CK_ATTRIBUTE(PKCS11Constants.CKA_ID, pubKeyId),
                new CK_ATTRIBUTE(PKCS11Constants.CKA_EC_PARAMS, ecParams),
                new CK_ATTRIBUTE(PKCS11Constants.CKA_TOKEN, true),
                new CK_ATTRIBUTE(PKCS11Constants.CKA_LABEL, label)
        };
    }

    public CK_ATTRIBUTE[] genEcPrivateKeyTemplate (byte[] privKeyId, boolean keyIsPrivate, String label) {
        // CKA_SENSITIVE true keeps the private value from being read out, while keyIsPrivate
        // decides through CKA_PRIVATE whether a login is needed to see the object at all; no usage
        // flag such as CKA_SIGN is set, so the token's defaults apply.
        return new CK_ATTRIBUTE[] {
                new CK_ATTRIBUTE(PKCS11Constants.CKA_CLASS, PKCS11Constants.CKO_PRIVATE_KEY),
                new CK_ATTRIBUTE(PKCS11Constants.CKA_ID, privKeyId),
                new CK_ATTRIBUTE(PKCS11Constants.CKA_SENSITIVE, true),
                new CK_ATTRIBUTE(PKCS11Constants.CKA_TOKEN, true),
                new CK_ATTRIBUTE(PKCS11Constants.CKA_PRIVATE, keyIsPrivate),
                new CK_ATTRIBUTE(PKCS11Constants.CKA_KEY_TYPE, PKCS11Constants.CKK_ECDSA),
                new CK_ATTRIBUTE(PKCS11Constants.CKA_LABEL, label)
        };
    }

    public CK_ATTRIBUTE[] genRsaPublicKeyTemplate (byte[] pubKeyId, int keySize, String label) {
        // No CKA_CLASS is given here; keySize goes to CKA_MODULUS_BITS, so 2048 asks for a
        // 2048-bit modulus, and the public exponent is always RSAKeyGenParameterSpec.F4, which is
        // 65537.
        return new CK_ATTRIBUTE[] {
                new CK_ATTRIBUTE(PKCS11Constants.CKA_ID, pubKeyId),
                new CK_ATTRIBUTE(PKCS11Constants.CKA_MODULUS_BITS, keySize),
                new CK_ATTRIBUTE(PKCS11Constants.CKA_PUBLIC_EXPONENT, RSAKeyGenParameterSpec.F4),
                new CK_ATTRIBUTE(PKCS11Constants.CKA_TOKEN, true),
                new CK_ATTRIBUTE(PKCS11Constants.CKA_LABEL, label)
        };
    }


    public CK_ATTRIBUTE[] genRsaPrivateKeyTemplate (byte[] privKeyId, boolean keyIsPrivate, String label) {
        // Follows the EC private template's CKA_SENSITIVE and keyIsPrivate rules, but adds
        // CKA_SIGN and omits CKA_CLASS.
        return new CK_ATTRIBUTE[] {
                new CK_ATTRIBUTE(PKCS11Constants.CKA_ID, privKeyId),
                new CK_ATTRIBUTE(PKCS11Constants.CKA_SENSITIVE, true),
                new CK_ATTRIBUTE(PKCS11Constants.CKA_TOKEN, true),
                new CK_ATTRIBUTE(PKCS11Constants.CKA_PRIVATE, keyIsPrivate),
                new CK_ATTRIBUTE(PKCS11Constants.CKA_SIGN, true),
                new CK_ATTRIBUTE(PKCS11Constants.CKA_KEY_TYPE, PKCS11Constants.CKK_RSA),
                new CK_ATTRIBUTE(PKCS11Constants.CKA_LABEL, label)
        };
    }

    // Templates for searching
    public CK_ATTRIBUTE[] getAllPublicKeysTemplate () throws Exception {
        // Lists CKA_LABEL, CKA_ID and CKA_KEY_TYPE, each holding 0L instead of a real value, with
        // no CKA_CLASS; getAllPrivateKeysTemplate builds the same three entries.
        return new CK_ATTRIBUTE[] {
                new CK_ATTRIBUTE(PKCS11Constants.CKA_LABEL, 0L),
                new CK_ATTRIBUTE(PKCS11Constants.CKA_ID, 0L),
                new CK_ATTRIBUTE(PKCS11Constants.CKA_KEY_TYPE, 0L)
        };
    }

    public CK_ATTRIBUTE[] getRsaPublicKeyFromHandleTemplate () {
        // Names the three attributes that make up an RSA public key, size in bits, modulus and
        // exponent, each holding 0L rather than a real value.
        return new CK_ATTRIBUTE[] {
                new CK_ATTRIBUTE(PKCS11Constants.CKA_MODULUS_BITS, 0L),
                new CK_ATTRIBUTE(PKCS11Constants.CKA_MODULUS, 0L),
                new CK_ATTRIBUTE(PKCS11Constants.CKA_PUBLIC_EXPONENT, 0L)
        };
    }

    public CK_ATTRIBUTE[] getEcPublicKeyFromHandleTemplate () {
        // Names the EC point and curve parameters of a public key, each holding 0L rather than a
        // real value.
        return new CK_ATTRIBUTE[] {
                new CK_ATTRIBUTE(PKCS11Constants.CKA_EC_POINT, 0L),
                new CK_ATTRIBUTE(PKCS11Constants.CKA_EC_PARAMS, 0L)
        };
    }

    // Templates for searching
    public CK_ATTRIBUTE[] getAllPrivateKeysTemplate () throws Exception {
        return new CK_ATTRIBUTE[] {
                new CK_ATTRIBUTE(PKCS11Constants.CKA_LABEL, 0L),
                new CK_ATTRIBUTE(PKCS11Constants.CKA_ID, 0L),
                new CK_ATTRIBUTE(PKCS11Constants.CKA_KEY_TYPE, 0L)
        };
    }

    public CK_ATTRIBUTE[] getSearchTemplate(byte[] ckId, String label, long keyType, long keyClass) {
        // An object matches only when its class, key type, label and id all equal the arguments;
        // the YubiHsm subclass builds the same array without the id.
        return new CK_ATTRIBUTE[] {
                new CK_ATTRIBUTE(PKCS11Constants.CKA_CLASS, keyClass),
                new CK_ATTRIBUTE(PKCS11Constants.CKA_KEY_TYPE, keyType),
                new CK_ATTRIBUTE(PKCS11Constants.CKA_LABEL, label),
                new CK_ATTRIBUTE(PKCS11Constants.CKA_ID, ckId)
        };
    }

    public CK_ATTRIBUTE[] generateAesKeyTemplate(byte[] binaryKeyId, long keySizeNumBytes, String label) {

        // keySizeNumBytes goes to CKA_VALUE_LEN, which PKCS#11 counts in bytes, so a 256-bit key
        // needs 32; unlike the asymmetric templates, the label is passed as the string's bytes in
        // the platform default charset.
        return new CK_ATTRIBUTE[] {
                new CK_ATTRIBUTE(PKCS11Constants.CKA_ID, binaryKeyId),
                new CK_ATTRIBUTE(PKCS11Constants.CKA_CLASS, PKCS11Constants.CKO_SECRET_KEY),
                new CK_ATTRIBUTE(PKCS11Constants.CKA_TOKEN, true),
                new CK_ATTRIBUTE(PKCS11Constants.CKA_SENSITIVE, true),
                new CK_ATTRIBUTE(PKCS11Constants.CKA_ENCRYPT, true),
                new CK_ATTRIBUTE(PKCS11Constants.CKA_DECRYPT, true),
                new CK_ATTRIBUTE(PKCS11Constants.CKA_VALUE_LEN, keySizeNumBytes),
                new CK_ATTRIBUTE(PKCS11Constants.CKA_KEY_TYPE, PKCS11Constants.CKK_AES),
                new CK_ATTRIBUTE(PKCS11Constants.CKA_LABEL, label.getBytes())
        };
    }

    public CK_ATTRIBUTE[] getAesSearchTemplate(byte[] ckId, String label) {
        // Matches secret keys by label and id with no key type, and encodes the label with
        // getBytes as generateAesKeyTemplate does, so the bytes compared are those the key was
        // created with.
        return new CK_ATTRIBUTE[] {
                new CK_ATTRIBUTE(PKCS11Constants.CKA_CLASS, PKCS11Constants.CKO_SECRET_KEY),
                new CK_ATTRIBUTE(PKCS11Constants.CKA_LABEL, label.getBytes()),
                new CK_ATTRIBUTE(PKCS11Constants.CKA_ID, ckId)
        };
    }

}
