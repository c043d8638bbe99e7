/*
 * Converts an identifier to Morse using two index tables, one for letters and one for digits.
 */
package com.velterio.skynav;

import java.util.Locale;

/**
 * Spells a navaid identifier in Morse code: the letters' dots and dashes, one space between letters.
 */
public final class MorseCode {

	private static final String[] LETTERS = { ".-", "-...", "-.-.", "-..", ".", "..-.", "--.", "....", "..", ".---",
			"-.-", ".-..", "--", "-.", "---", ".--.", "--.-", ".-.", "...", "-", "..-", "...-", ".--", "-..-", "-.--",
			"--.." };
	private static final String[] DIGITS = { "-----", ".----", "..---", "...--", "....-", ".....", "-....", "--...",
			"---..", "----." };

	private MorseCode() {
	}

	public static String toMorseCode(String ident) {
		StringBuilder sb = new StringBuilder();
		// The ends are trimmed and letters are upper-cased in a fixed locale. For example, "vor1"
		// becomes "VOR1": V reads LETTERS[21] and '1' reads DIGITS[1].
		for (char c : ident.trim().toUpperCase(Locale.US).toCharArray()) {
			String code;
			if (c >= 'A' && c <= 'Z') {
				code = LETTERS[c - 'A'];
			} else if (c >= '0' && c <= '9') {
				code = DIGITS[c - '0'];
			} else {
				// Any character other than A–Z and 0–9 throws, inner spaces included; nothing is
				// skipped.
				throw new IllegalArgumentException("No Morse code for '" + c + "'");
			}
			// The separator goes only between codes, so there is no trailing space, and an empty
			// or blank ident returns "".
			if (sb.length() > 0) {
				sb.append(' ');
			}
			sb.append(code);
		}
		return sb.toString();
	}
}
