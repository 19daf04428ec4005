/*
 * Holds the key for the licence check and the salt bytes; getKeyBytes hands out a copy, so callers
 * cannot change the shared array.
 */
package com.norratro.license;

/**
 * The public key and salt that the licence check and the expansion-file downloader hand to
 * Google Play. Each published build carries its own; this build has none.
 */
public final class LicenseSourceHolder {
	private static final String KEY = "";
	private static final byte[] SALT = new byte[0];

	private LicenseSourceHolder() {
	}

	public static String getKey() {
		return KEY;
	}

	public static byte[] getKeyBytes() {
		return SALT.clone();
	}
}
