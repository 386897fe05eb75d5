/*
 * Splits one policy string on '|' into the OID, the qualifier type and the qualifier text,
 * trimming each part. It rejects strings with exactly two parts or an empty OID.
 */
package com.misario.ca;

/**
 * One certificate policy, parsed from a policy string in one of these forms:
 * <ul>
 * <li>{@code OID} - the policy with no qualifier</li>
 * <li>{@code OID|CPS|uri} - the policy with a CPS pointer qualifier</li>
 * <li>{@code OID|User Notice|text} - the policy with a user notice qualifier</li>
 * </ul>
 * For example {@code 1.2.3.4|CPS|http://pki.example.com/cps}.
 */
public class KPolicy {

    private final String oid;
    private final String policyType;
    private final String info;

    public KPolicy(String policy) throws Exception {
        // The limit of 3 keeps any further '|' inside the text, so '1.2.3|CPS|a|b' gives info
        // 'a|b'. A string such as '1.2.3|' still yields two parts and is rejected.
        String[] parts = policy.split("\\|", 3);
        if (parts.length == 2 || parts[0].trim().isEmpty()) {
            throw new Exception("The policy '" + policy + "' is not valid.  Use OID, OID|CPS|uri or OID|User Notice|text");
        }
        this.oid = parts[0].trim();
        // A bare OID gets an empty type and empty info rather than null.
        this.policyType = parts.length == 3 ? parts[1].trim() : "";
        this.info = parts.length == 3 ? parts[2].trim() : "";
    }

    public String getOid() {
        return oid;
    }

    /**
     * @return "CPS", "User Notice", or "" for a policy with no qualifier
     */
    public String getPolicyType() {
        return policyType;
    }

    /**
     * @return The CPS URI or the user notice text
     */
    public String getInfo() {
        return info;
    }
}
