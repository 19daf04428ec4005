/*
 * Builds signatures as lowercase hex SHA-1 digests of text with the shared secret appended.
 * signParams flattens a parameter map into a sorted key=value& string and passes it to sign, which
 * feeds sha1.
 */
package com.b.a.util;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Formatter;
import java.util.Map;
import java.util.TreeSet;

/**
 * Utility class for signing API calls.
 */
public final class Signer {

    /**
     * Encodes the 20-byte digest as 40 lowercase hex characters, two per byte. If the SHA1
     * algorithm is unavailable, it prints the trace and returns the marker nosha1.
     */
    private static String sha1(final String body) {
        String shaStr = "nosha1";
        try {
            MessageDigest digest = MessageDigest.getInstance("SHA1");
            byte[] array = digest.digest(body.getBytes());
            Formatter formatter = new Formatter();
            for (byte b : array) {
                formatter.format("%02x", b);
            }
            shaStr = formatter.toString();
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        }

        return shaStr;
    }

    /**
     * Sign the given body with the given secret.
     * 
     * @param body the data body to sign
     * @param secret the shared secret to sign with
     * @return a string representing the signature.
     */
    public static String sign(final String body, final String secret) {
        return sha1(body + secret);
    }

    @SuppressWarnings({"rawtypes", "unchecked"})
    public static String signParams(final Map params, final String secret) {
        TreeSet<String> sortedParams = new TreeSet<String>();
        sortedParams.addAll(params.keySet());

        String paramsString = "";
        for (String key : sortedParams) {
            // Keys come in TreeSet order and every pair keeps a trailing ampersand: {uid=7,
            // appid=3} gives "appid=3&uid=7&", and then sign appends the secret. Non-String values
            // throw ClassCastException.
            paramsString += String.format("%s=%s&", key, (String) params.get(key));
        }

        return sign(paramsString, secret);
    }
}
