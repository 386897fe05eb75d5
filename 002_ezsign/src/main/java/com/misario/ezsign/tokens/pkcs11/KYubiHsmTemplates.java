/*
 * Changes only the key search: it keeps the generic class, key type and label but omits CKA_ID, so
 * ckId is ignored and any key of that class, type and label matches.
 */
package com.misario.ezsign.tokens.pkcs11;

import sun.security.pkcs11.wrapper.CK_ATTRIBUTE;
import sun.security.pkcs11.wrapper.PKCS11Constants;

public class KYubiHsmTemplates extends KGenericTemplates {

    public KYubiHsmTemplates() {
    }

    @Override
    public CK_ATTRIBUTE[] getSearchTemplate(byte[] ckId, String label, long keyType, long keyClass) {
        return new CK_ATTRIBUTE[] {
                new CK_ATTRIBUTE(PKCS11Constants.CKA_CLASS, keyClass),
                new CK_ATTRIBUTE(PKCS11Constants.CKA_KEY_TYPE, keyType),
                new CK_ATTRIBUTE(PKCS11Constants.CKA_LABEL, label)
        };
    }
}
