package com.misario.ezsign.tokens.pkcs11;

/**
 * Uses every generic template unchanged; only the model name differs.
 */
public class KAwsCloudHsmTemplates extends KGenericTemplates {

    public KAwsCloudHsmTemplates() {
        //No special settings need to be set here.
    }

}
