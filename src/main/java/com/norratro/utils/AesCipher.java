/*
 * Static AES helpers in ECB mode with PKCS5 padding. The cipher's checked exceptions never escape;
 * each one yields an empty array.
 */
package com.norratro.utils;

import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.spec.SecretKeySpec;

public final class AesCipher {

	/**
	 * On success, the output length is the next multiple of 16 above the input length, because
	 * padding adds 1 to 16 bytes. For example, 20 bytes in gives 32 out and 16 in gives 32. An
	 * empty result therefore means failure.
	 */
	public static byte[] encrypt(byte data[], byte key[]) {
		byte result[] = null;
		SecretKeySpec secretkeyspec = new SecretKeySpec(key, "AES");
		Cipher cipher;
		try {
			cipher = Cipher.getInstance("AES/ECB/PKCS5Padding");
			cipher.init(Cipher.ENCRYPT_MODE, secretkeyspec);
			result = cipher.doFinal(data);
		} catch (NoSuchAlgorithmException e) {
			result = new byte[0];
		} catch (NoSuchPaddingException e) {
			result = new byte[0];
		} catch (InvalidKeyException e) {
			result = new byte[0];
		} catch (IllegalBlockSizeException e) {
			result = new byte[0];
		} catch (BadPaddingException e) {
			result = new byte[0];
		}
		return result;
	}

	/**
	 * Empty input returns an empty array without building a cipher. An empty result can therefore
	 * mean either empty input or a failure such as a rejected key or bad padding.
	 */
	public static byte[] decrypt(byte data[], byte key[]) {
		byte result[] = null;
		SecretKeySpec secretkeyspec = new SecretKeySpec(key, "AES");
		Cipher cipher;
		try {
			if (data.length == 0) {
				result = new byte[0];
			} else {
				cipher = Cipher.getInstance("AES/ECB/PKCS5Padding");
				cipher.init(Cipher.DECRYPT_MODE, secretkeyspec);
				result = cipher.doFinal(data);
			}
		} catch (NoSuchAlgorithmException e) {
			result = new byte[0];
		} catch (NoSuchPaddingException e) {
			result = new byte[0];
		} catch (InvalidKeyException e) {
			result = new byte[0];
		} catch (IllegalBlockSizeException e) {
			result = new byte[0];
		} catch (BadPaddingException e) {
			result = new byte[0];
		}
		return result;
	}
}
