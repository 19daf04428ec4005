/*
 * Decodes Base64 text to bytes, accepting both alphabets and skipping other characters. Each
 * decode call builds a fresh output stream, drops it afterwards and resets charCount. A partial
 * group of fewer than four characters at the end is discarded.
 */
package com.norratro.utils;

import java.io.ByteArrayOutputStream;
import java.io.IOException;

public final class Base64Decoder {

	private ByteArrayOutputStream output;
	private int charCount;
	private int quadruple[];
	private byte decodeBuffer[];

	public Base64Decoder() {
		decodeBuffer = new byte[3];
		quadruple = new int[4];
		charCount = 0;
		output = null;
	}

	// Accepts both the standard ('+', '/') and the URL-safe ('-', '_') alphabet;
	// other characters are skipped.
	private void decodeChars(CharSequence chars) {
		int length = chars.length();
		int paddingCount = 0;
		for (int charIndex = 0; charIndex < length; charIndex++) {
			int charCode = chars.charAt(charIndex);
			// Maps A-Z to 0-25, a-z to 26-51 and 0-9 to 52-61. '=' counts as padding and adds zero
			// bits.
			if (charCode >= 65 && charCode <= 90) {
				charCode -= 65;
			} else if (charCode >= 97 && charCode <= 122) {
				charCode = charCode + 26 - 97;
			} else if (charCode >= 48 && charCode <= 57) {
				charCode = charCode + 52 - 48;
			} else if (charCode == 43 || charCode == 45) {
				charCode = 62;
			} else if (charCode == 47 || charCode == 95) {
				charCode = 63;
			} else if (charCode == 61) {
				paddingCount++;
				charCode = 0;
			} else {
				continue;
			}
			quadruple[charCount++] = charCode;
			if (charCount == 4) {
				int first = quadruple[0];
				int second = quadruple[1];
				// Packs four 6-bit values into three bytes; the casts drop higher bits. Example:
				// "TWFu" gives 19, 22, 5 and 46, which become the bytes 77, 97 and 110.
				decodeBuffer[0] = (byte) (second >>> 4 | first << 2);
				decodeBuffer[1] = (byte) (second << 4 | quadruple[2] >>> 2);
				decodeBuffer[2] = (byte) (quadruple[3] | quadruple[2] << 6);
				// Each '=' removes one output byte: one '=' writes two bytes, two write one, and
				// three write none.
				if (paddingCount != 3) {
					output.write(decodeBuffer, 0, 3 - paddingCount);
				}
				charCount = 0;
				paddingCount = 0;
			}
		}

	}

	public final byte[] decode(String s) {
		byte bytes[];
		if (s != null) {
			if (output == null) {
				output = new ByteArrayOutputStream();
			}
			decodeChars(s);
		}
		if (output != null) {
			bytes = output.toByteArray();
			try {
				output.close();
			} catch (IOException ioexception) {
			}
		} else {
			bytes = new byte[0];
		}
		output = null;
		charCount = 0;
		return bytes;
	}
}
