/*
 * Reads the session id for a URL from the cookie store and signs text with HMAC-SHA1 as hex.
 * Signing falls back to an empty string instead of throwing.
 */
package com.norratro.adview.adwall;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import android.content.Context;

import com.norratro.utils.HexEncoder;
import com.norratro.utils.android.RuntimeLog;
import com.norratro.utils.service.SessionCookies;

/**
 * The user's session id that an accepted offer carries, and the HMAC-SHA1 that signs the
 * offer's parameters.
 */
public final class SessionUtils {

    private SessionUtils() {
    }

    /**
     * The session id of the cookie URL that the offer wall was started with.
     */
    public static String getSessionId(Context context) {
        // Uses the cookie URL that AdWallActivity.onCreate stored, so it depends on a wall having
        // been opened.
        return getSessionIdFrom(context, AdWallActivity.cookieUrl);
    }

    /**
     * The value of the session cookie of the URL, or "" without one.
     */
    public static String getSessionIdFrom(Context context, String url) {
        // The cookie is split on '='. Exactly two parts give the value, so "sid=abc" yields "abc";
        // a missing cookie, or a value that itself contains '=', yields "".
        String[] key = SessionCookies.getKey(context, url, true, true).split("=");
        return key.length == 2 ? key[1] : "";
    }

    /**
     * HMAC-SHA1 of the data keyed with the key, as lower-case hex; "" if it cannot be made.
     */
    public static String hmacSha1(String data, String key) {
        try {
            Mac mac = Mac.getInstance("HmacSHA1");
            // The key and the data are both turned into UTF-8 bytes before signing.
            mac.init(new SecretKeySpec(key.getBytes("UTF-8"), "HmacSHA1"));
            return new HexEncoder().encode(mac.doFinal(data.getBytes("UTF-8")));
        } catch (Exception e) {
            // Any exception is logged and becomes "", so callers have to check for an empty
            // signature.
            RuntimeLog.logErrorWithThrowable("hmacSha1 failed", e);
            return "";
        }
    }
}
