/*
 * Stores strings in SharedPreferences as Base64 text of AES ciphertext. encrypt and decrypt turn
 * the secret into a key and call AesCipher. The two five-argument methods read and write a named
 * store, and every other getter and setter routes to them with the fixed store name. Writes go
 * through commit, so they are on disk when the call returns.
 */
package com.norratro.utils.android;

import java.security.MessageDigest;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Base64;

import com.norratro.utils.AesCipher;

/**
 * Encrypted shared preferences. Each value is stored AES-encrypted with a key made from the
 * caller's secret, so a value reads back only with the secret it was written with. One store
 * serves every read and write name that the callers use; a missing or unreadable value reads
 * as "".
 */
public final class PrefsUtil {
	private static final String PREFS_NAME = "ggee_prefs";

	private PrefsUtil() {
	}

	/**
	 * The 32-byte SHA-256 digest of the secret's UTF-8 bytes is cut to its first 16 bytes, an
	 * AES-128 key. The same secret always gives the same key, which is what lets decrypt undo
	 * encrypt.
	 */
	private static byte[] makeKey(String secret) throws Exception {
		final byte[] digest = MessageDigest.getInstance("SHA-256").digest(secret.getBytes("UTF-8"));
		final byte[] key = new byte[16];
		System.arraycopy(digest, 0, key, 0, key.length);
		return key;
	}

	/** The value encrypted with the secret, as Base64 text. */
	public static String encrypt(String value, String secret) throws Exception {
		// NO_WRAP keeps the stored Base64 free of line breaks.
		return Base64.encodeToString(AesCipher.encrypt(value.getBytes("UTF-8"), makeKey(secret)), Base64.NO_WRAP);
	}

	/** The value that encrypt made with the same secret; "" when it does not decrypt. */
	public static String decrypt(String stored, String secret) throws Exception {
		// Malformed Base64 makes Base64.decode throw IllegalArgumentException, which leaves this
		// method like any exception from AesCipher; getString is where they are caught.
		return new String(AesCipher.decrypt(Base64.decode(stored, Base64.NO_WRAP), makeKey(secret)), "UTF-8");
	}

	public static String getString(Context context, String key, String secret, String prefsName) {
		try {
			final SharedPreferences prefs = context.getSharedPreferences(prefsName, Context.MODE_PRIVATE);
			return decrypt(prefs.getString(key, ""), secret);
		} catch (Exception e) {
			// Every failure, from opening the store to decrypting, ends here and reads as "", so a
			// caller cannot tell a missing value from one written with another secret.
			RuntimeLog.logErrorWithThrowable("pref read error key:" + key, e);
			return "";
		}
	}

	/** Stores the value; returns 0, or -1 when it could not be stored. */
	public static int putString(Context context, String key, String value, String secret, String prefsName) {
		try {
			// The boolean from commit is not read, so -1 comes only from an exception, such as one
			// thrown while encrypting.
			context.getSharedPreferences(prefsName, Context.MODE_PRIVATE).edit()
					.putString(key, encrypt(value, secret)).commit();
			return 0;
		} catch (Exception e) {
			RuntimeLog.logErrorWithThrowable("pref write error key:" + key, e);
			return -1;
		}
	}

	public static String getString(Context context, String key, String secret) {
		return getString(context, key, secret, PREFS_NAME);
	}

	public static void putString(Context context, String key, String value, String secret) {
		putString(context, key, value, secret, PREFS_NAME);
	}

	public static String readString(Context context, String key, String secret) {
		return getString(context, key, secret);
	}

	public static String getValue(Context context, String key, String secret) {
		return getString(context, key, secret);
	}

	public static String loadString(Context context, String key, String secret) {
		return getString(context, key, secret);
	}

	public static String getPref(Context context, String key, String secret) {
		return getString(context, key, secret);
	}

	/**
	 * Same as putString. This setter and the other void setters drop the status; only setValue
	 * returns putString's 0 or -1.
	 */
	public static void writeString(Context context, String key, String value, String secret) {
		putString(context, key, value, secret);
	}

	public static void putValue(Context context, String key, String value, String secret) {
		putString(context, key, value, secret);
	}

	public static void saveString(Context context, String key, String value, String secret) {
		putString(context, key, value, secret);
	}

	public static void setPref(Context context, String key, String value, String secret) {
		putString(context, key, value, secret);
	}

	public static void saveEncrypted(Context context, String key, String value, String secret) {
		putString(context, key, value, secret);
	}

	public static void putEncryptedString(Context context, String key, String value, String secret) {
		putString(context, key, value, secret);
	}

	public static int setValue(Context context, String key, String value, String secret) {
		return putString(context, key, value, secret, PREFS_NAME);
	}

	/** Removes every value of the shared store. */
	public static void clear(Context context) {
		// Only the fixed store is cleared; stores written through a prefsName of the callers' own
		// are left as they are.
		context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE).edit().clear().commit();
	}
}
