/*
 * Immutable value holding what one CRL entry needs: the certificate's serial, when it was revoked
 * and the reason code. KCertAuthority.generateCrl takes a list of these, and the tests read each
 * entry back by serial.
 */
package com.misario.ca;

import java.math.BigInteger;
import java.util.Date;

/**
 * A revoked certificate entry for a CRL. The reason is a CRLReason code, for example
 * org.bouncycastle.asn1.x509.CRLReason.keyCompromise.
 */
public class KRevokedCert {

    private final BigInteger serialNumber;
    /**
     * Kept as given. CRL times hold whole seconds, so the tests truncate milliseconds before
     * comparing.
     */
    private final Date dateRevoked;
    private final int reason;

    public KRevokedCert(BigInteger serialNumber, Date dateRevoked, int reason) {
        this.serialNumber = serialNumber;
        this.dateRevoked = dateRevoked;
        this.reason = reason;
    }

    public BigInteger getSerialNumber() {
        return serialNumber;
    }

    public Date getDateRevoked() {
        return dateRevoked;
    }

    public int getReason() {
        return reason;
    }
}
