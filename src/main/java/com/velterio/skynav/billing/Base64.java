/*
 * Encodes bytes with the platform's Base64 coder. NO_WRAP leaves out the line breaks the coder
 * otherwise inserts every 76 characters.
 */
package com.velterio.skynav.billing;

/**
 * Base64 text of bytes, on one line.
 */
public class Base64 {

	public static String encode(byte[] source) {
		return android.util.Base64.encodeToString(source, android.util.Base64.NO_WRAP);
	}
}
