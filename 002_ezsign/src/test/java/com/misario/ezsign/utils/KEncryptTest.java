package com.misario.ezsign.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;

public class KEncryptTest {

    @Test
    public void twoInstancesOfOnePasswordInteroperateOnOneLine() throws Exception {
        String enc = new KEncrypt("master").encryptData("token password, with a comma");
        assertFalse(enc.contains("\n") || enc.contains("\r"));
        assertEquals("token password, with a comma", new KEncrypt("master").decryptData(enc));
        assertNotEquals(enc, new KEncrypt("master").encryptData("token password, with a comma"));
    }

    @Test
    public void wrongPasswordOrGarbageGivesNull() throws Exception {
        String enc = new KEncrypt("master").encryptData("secret");
        assertNull(new KEncrypt("other").decryptData(enc));
        assertNull(new KEncrypt("master").decryptData("not base64 at all!"));
        assertNull(new KEncrypt("master").decryptData("AAAA"));
    }
}
