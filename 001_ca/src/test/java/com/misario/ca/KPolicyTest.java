/*
 * Checks how KPolicy parses a policy string. The string is either a bare OID or OID|type|info, and
 * the bad forms must throw.
 */
package com.misario.ca;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

import org.junit.Test;

public class KPolicyTest {

    @Test
    public void parsesTheThreeForms() throws Exception {
        KPolicy plain = new KPolicy("1.2.3.4");
        assertEquals("1.2.3.4", plain.getOid());
        assertEquals("", plain.getPolicyType());

        // Splitting stops after the second bar, so the info keeps its own "|b" and query text
        // intact.
        KPolicy cps = new KPolicy("1.2.3.5|CPS|http://pki.example.com/cps?a=1|b");
        assertEquals("1.2.3.5", cps.getOid());
        assertEquals("CPS", cps.getPolicyType());
        assertEquals("http://pki.example.com/cps?a=1|b", cps.getInfo());

        KPolicy notice = new KPolicy("1.2.3.6|User Notice|Use with care");
        assertEquals("User Notice", notice.getPolicyType());
        assertEquals("Use with care", notice.getInfo());
    }

    @Test
    public void rejectsAQualifierWithoutInfo() {
        // A qualifier type with no info, or an empty OID, must be refused at construction.
        assertThrows(Exception.class, () -> new KPolicy("1.2.3.4|CPS"));
        assertThrows(Exception.class, () -> new KPolicy("|CPS|http://x"));
    }
}
