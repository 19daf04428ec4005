/*
 * Turns each byte into two lower-case hex digits, high nibble first.
 */
package com.norratro.utils;

/**
 * Encodes bytes as lower-case hexadecimal text, two digits a byte.
 */
public class HexEncoder {

	public String encode(byte[] data) {
		final StringBuilder text = new StringBuilder(data.length * 2);
		for (byte b : data) {
			// Masking after the shift drops the sign extension: byte 0xFF gives 15 and then 15, so
			// "ff", and 0x0A gives "0a".
			text.append(Character.forDigit((b >> 4) & 0x0f, 16));
			text.append(Character.forDigit(b & 0x0f, 16));
		}
		return text.toString();
	}
}
