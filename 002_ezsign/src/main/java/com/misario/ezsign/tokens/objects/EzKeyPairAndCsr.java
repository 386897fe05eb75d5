/*
 * Holds an EzKeyPair together with a string field, b64CsrData, through plain getters and setters
 * that store and return values as given, with no checks.
 */
package com.misario.ezsign.tokens.objects;

public class EzKeyPairAndCsr {

    private EzKeyPair ezKeyPair;
    private String b64CsrData;

    public String getB64CsrData() {
        return b64CsrData;
    }

    public void setB64CsrData(String b64CsrData) {
        this.b64CsrData = b64CsrData;
    }

    public EzKeyPair getEzKeyPair() {
        return ezKeyPair;
    }

    public void setEzKeyPair(EzKeyPair ezKeyPair) {
        this.ezKeyPair = ezKeyPair;
    }

}
