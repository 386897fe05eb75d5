package com.misario.ezsign.tokens.pkcs11;

import sun.security.pkcs11.wrapper.CK_ATTRIBUTE;
import sun.security.pkcs11.wrapper.PKCS11Constants;

public class KUtimacoTemplates extends KGenericTemplates {

    public KUtimacoTemplates() {
    }

    /**
     * As in the generic search, CKA_CLASS tells apart a public and private key sharing label and
     * id.
     */
    @Override
    public CK_ATTRIBUTE[] getSearchTemplate(byte[] ckId, String label, long keyType, long keyClass) {
        return new CK_ATTRIBUTE[] {
            new CK_ATTRIBUTE(PKCS11Constants.CKA_CLASS, keyClass),
            new CK_ATTRIBUTE(PKCS11Constants.CKA_KEY_TYPE, keyType),
            new CK_ATTRIBUTE(PKCS11Constants.CKA_LABEL, label),
            new CK_ATTRIBUTE(PKCS11Constants.CKA_ID, ckId)
        };
    }

}
