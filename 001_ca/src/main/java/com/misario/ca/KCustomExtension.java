/*
 * Stores the three parts once in the constructor and exposes them read-only. Nothing here checks
 * that the OID string is well formed or that the value is non-null.
 */
package com.misario.ca;

import org.bouncycastle.asn1.ASN1Encodable;

/**
 * An extension added to issued certificates as it is given: OID, criticality and value.
 */
public class KCustomExtension {

    private final String oid;
    private final boolean isCritical;
    private final ASN1Encodable data;

    public KCustomExtension(String oid, boolean isCritical, ASN1Encodable data) {
        this.oid = oid;
        this.isCritical = isCritical;
        this.data = data;
    }

    public String getOid() {
        return oid;
    }

    public boolean getIsCritical() {
        return isCritical;
    }

    public ASN1Encodable getData() {
        return data;
    }
}
