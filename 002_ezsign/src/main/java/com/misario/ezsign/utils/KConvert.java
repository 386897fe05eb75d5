/*
 * Static helpers that turn bytes into Base64 or hexadecimal text and back; the hex encoder writes
 * upper case while the decoder accepts either case, so a hex round trip turns the text into upper
 * case.
 */
package com.misario.ezsign.utils;

import java.util.Base64;

/**
 * Conversions between binary data and its Base64 or hexadecimal text forms.
 */
public class KConvert {

    private static final char[] HEX_DIGITS = "0123456789ABCDEF".toCharArray();

    /**
     * Encodes the data as Base64 on a single line, with no line breaks.
     */
    public static String ToBase64String(byte[] data) {
        return Base64.getEncoder().encodeToString(data);
    }

    /**
     * Decodes Base64 text. Line breaks and other characters outside the Base64 alphabet are
     * skipped.
     * @throws IllegalArgumentException when the text is not valid Base64
     */
    public static byte[] B64StringToBytes(String b64Data) {
        return Base64.getMimeDecoder().decode(b64Data);
    }

    /**
     * Encodes the data as upper-case hexadecimal, two characters a byte.
     */
    public static String BytesToHexStr(byte[] data) {
        StringBuilder sb = new StringBuilder(data.length * 2);
        for (byte b : data) {
            // The mask after the shift undoes sign extension: byte 0xA5 is -91, -91 >> 4 is -6,
            // and -6 & 0x0F is 10, so the pair written is "A5".
            sb.append(HEX_DIGITS[(b >> 4) & 0x0F]).append(HEX_DIGITS[b & 0x0F]);
        }
        return sb.toString();
    }

    /**
     * Decodes hexadecimal text in either letter case.
     * @throws IllegalArgumentException when the text has an odd length or a non-hex character
     */
    public static byte[] HexStrToBytes(String hexData) {
        // An empty string passes this check and yields an empty array.
        if (hexData.length() % 2 != 0) {
            throw new IllegalArgumentException("The hex string has an odd number of characters");
        }
        byte[] data = new byte[hexData.length() / 2];
        for (int i = 0; i < data.length; i++) {
            // Character.digit returns -1 for a non-hex character, which the check below turns into
            // an exception; "a5" gives 10 and 5, stored as (byte) 0xA5.
            int high = Character.digit(hexData.charAt(2 * i), 16);
            int low = Character.digit(hexData.charAt(2 * i + 1), 16);
            if (high < 0 || low < 0) {
                throw new IllegalArgumentException("The hex string contains a character that is not a hex digit");
            }
            data[i] = (byte) ((high << 4) | low);
        }
        return data;
    }
}
