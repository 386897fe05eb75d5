/*
 * Supplies a fixed version string through one static method.
 */
package com.misario.ezsign;

public class KEzSignVersion {
	public static String Get() {
		// Hard-coded, so each call returns the same text.
		return "4.2.2";
	}
}
