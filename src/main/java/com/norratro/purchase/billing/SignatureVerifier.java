/*
 * Checks a purchase signature with RSA. verifyPurchase rejects null data and empty signatures. It
 * then builds the given key and a reference key. A parsed given key that differs from the
 * reference key fails the check. Otherwise the signature is checked against the reference key
 * through verify.
 */
package com.norratro.purchase.billing;

import android.text.TextUtils;
import android.util.Base64;

import java.security.InvalidKeyException;
import java.security.KeyFactory;
import java.security.NoSuchAlgorithmException;
import java.security.PublicKey;
import java.security.Signature;
import java.security.SignatureException;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.X509EncodedKeySpec;

final class SignatureVerifier {
	private static String cachedPublicKey = null;

	private static PublicKey generatePublicKey(String encodedPublicKey) {
		Log.debug("generatePublicKey start ", encodedPublicKey);
		try {
			// Flag 2 is Base64.NO_WRAP. The decoded bytes must be an X.509 SubjectPublicKeyInfo
			// structure.
			final byte[] decodedKey = Base64.decode(encodedPublicKey, 2);
			final KeyFactory keyFactory = KeyFactory.getInstance("RSA");
			Log.trace("generatePublicKey end ");
			return keyFactory.generatePublic(new X509EncodedKeySpec(decodedKey));
		} catch (NoSuchAlgorithmException e) {
			// A missing RSA provider is rethrown unchecked, whereas a malformed key becomes an
			// IllegalArgumentException.
			throw new RuntimeException(e);
		} catch (InvalidKeySpecException e) {
			Log.error("Invalid key specification.");
			throw new IllegalArgumentException(e);
		}
	}

	static boolean verifyPurchase(String base64PublicKey, String signedData, String signature) {
		Log.debug("verifyPurchase start", base64PublicKey, signedData, signature);
		boolean result;
		if (signedData == null) {
			Log.warn("data is null");
			Log.trace("verifyPurchase end false");
			result = false;
		} else if (!TextUtils.isEmpty(signature)) {
			PublicKey publicKeyObj = null;
			// Any failure to parse the given key is swallowed, leaving publicKeyObj null, and the
			// mismatch check below is then skipped.
			try {
				publicKeyObj = generatePublicKey(base64PublicKey);
			} catch (Exception e) {
			}
			PublicKey cachedKeyObj;
			if (cachedPublicKey == null) {
				cachedKeyObj = generatePublicKey("MIIBIjANBgkqhkiG9w0BAQEFAAOCAQ8AMIIBCgKCAQEAqp6qOUpIAf6rLjTr+O4S3OWK1zmMHrgtF0zwNP0mVwJ9Xpncco1tKCVVxphBDRLfann6BjGI1RwRQ7zOjAr2bUJ3GQHBiO4Wr24tSAYQ/mXWkkP8TUUCDvcdjiJ82aTB/B88PzpI0rGAKyK7NvWL+3IGqI7IryBSvNE4vkSIqQl9/d8o0sjh9QM4cjNKxzNDJm5MvMfNMYaVuwzMRq9pyw0xDT4NEPwM9x7/93vlRmImy/H2KVEEII1WDL7u+HXpmF1GsJX6FAa8RKot3biabQr+lFVd+YSJPayBE11KlQ6D+NDwL0fTs0DmrRLxQopywpz0LPn5oSsgRrxQr4AAnQIDAQAB");
			} else {
				cachedKeyObj = generatePublicKey(cachedPublicKey);
			}
			// A given key that parsed but differs from the reference key ends verification with
			// false before any signature check.
			if (publicKeyObj != null && !publicKeyObj.equals(cachedKeyObj)) {
				Log.error("BASE64 PublicKey Error");
				Log.trace("verifyPurchase end false");
				return false;
			}
			// The signature is always checked against the reference key, never against the given
			// one.
			if (!verify(cachedKeyObj, signedData, signature)) {
				Log.debug("signature does not match data.");
				Log.trace("verifyPurchase end false");
				result = false;
			} else {
				Log.trace("verifyPurchase end true");
				result = true;
			}
		} else {
			Log.warn("signature is empty");
			Log.trace("verifyPurchase end false");
			result = false;
		}
		return result;
	}

	/**
	 * Hashes the data with SHA-1 and checks the RSA signature. The data bytes use the platform
	 * default charset. Algorithm, key and signature exceptions are logged and produce false.
	 */
	private static boolean verify(PublicKey publicKey, String signedData, String signature) {
		boolean result = false;
		Log.debug("verify start ", publicKey, signedData, signature);
		try {
			Signature sig = Signature.getInstance("SHA1withRSA");
			sig.initVerify(publicKey);
			sig.update(signedData.getBytes());
			if (!sig.verify(Base64.decode(signature, 2))) {
				Log.warn("Signature verification failed.");
				Log.trace("verify end false");
			} else {
				Log.trace("verify end true");
				result = true;
			}
			return result;
		} catch (NoSuchAlgorithmException e) {
			Log.error("NoSuchAlgorithmException.");
		} catch (InvalidKeyException e2) {
			Log.error("Invalid key specification.");
		} catch (SignatureException e3) {
			Log.error("Signature exception.");
		}
		Log.trace("verify end false");
		return result;
	}
}
