/*
 * Wraps Android's Base64 with NO_WRAP, so the output has no line breaks and no trailing newline.
 */
package com.norratro.utils;

import android.util.Base64;

/**
 * Encodes bytes as Base64 text on one line; the counterpart of Base64Decoder.
 */
public class Base64Encoder {

	public String encode(byte[] data) {
		return Base64.encodeToString(data, Base64.NO_WRAP);
	}
}
