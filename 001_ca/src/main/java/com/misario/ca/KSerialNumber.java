/*
 * Draws every serial from one shared SecureRandom.
 */
package com.misario.ca;

import java.math.BigInteger;
import java.security.SecureRandom;

/**
 * Random certificate serial numbers: positive, non-zero and at most 20 octets long.
 */
public class KSerialNumber {

    static final int DEFAULT_NUM_BYTES = 16;
    static final int MAX_NUM_BYTES = 20;

    private static final SecureRandom random = new SecureRandom();

    public static BigInteger GetNext() {
        return GetNext(DEFAULT_NUM_BYTES);
    }

    /**
     * @param numBytes The size in bytes, from 1 to 20; other values are brought into that range
     */
    public static BigInteger GetNext(int numBytes) {
        // One bit less than the byte count keeps the top bit clear, so the value stays positive
        // and toByteArray fits in numBytes. For example, 16 gives 127 bits, 64 is cut to 20, and 0
        // or less becomes 1, giving 7 bits.
        int numBits = Math.max(1, Math.min(numBytes, MAX_NUM_BYTES)) * 8 - 1;
        BigInteger serial;
        // A zero draw is retried, because serials must be non-zero.
        do {
            serial = new BigInteger(numBits, random);
        } while (serial.signum() == 0);
        return serial;
    }
}
