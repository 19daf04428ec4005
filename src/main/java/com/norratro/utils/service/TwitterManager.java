/*
 * Wraps Twitter access behind one shared instance: each call builds a fresh TwitterSession for its
 * purpose and reads its result. Token presence is judged by two preference entries, which must
 * both be non-empty. checkAccessToken clears both entries when building the session throws. Errors
 * are logged and turned into -2 or false instead of propagating.
 */
package com.norratro.utils.service;

import android.content.Context;

import com.norratro.utils.android.PrefsUtil;
import com.norratro.utils.android.RuntimeLog;

/**
 * Singleton; each call makes the Twitter session it works through.
 */
public final class TwitterManager {
    /**
     * Created eagerly; the private constructor leaves getInstance as the only access.
     */
    private static TwitterManager instance = new TwitterManager();
    /**
     * Last session built; every call replaces it.
     */
    private TokenSession session;

    private TwitterManager() {    }
    public static TwitterManager getInstance() {
        return instance;
    }

    public final int requestOAuthToken(Context context, String callbackUrl) {
        try {
            RuntimeLog.logDebug("requestOAuthToken:" + callbackUrl);
            // A callback URL with no message is the form used to request a token.
            session = new TwitterSession(context, callbackUrl, null);
            if (session != null) {
                return session.getRequestStatus();
            }
        } catch (Exception e) {
            RuntimeLog.logErrorWithThrowable("requestOAuthToken error", e);
        }
        // -2 is returned when building the session or reading its status throws.
        return -2;
    }

    public final boolean tweet(Context context, String message, String path) {
        try {
            RuntimeLog.logDebug("tweet:" + message + " url:" + path);
            String key    = PrefsUtil.getString(context, "ggee_tw_token_key", "uobx6adqtmlk10af");
            String secret = PrefsUtil.getString(context, "ggee_tw_tokens_key","uobx6adqtmlk10af");

            // The message and path are joined with one space into the post text.
            session = new TwitterSession(context, null, message + " " + path);
            // canTweet is consulted only when both stored strings are non-empty.
            if (key.length() != 0 && secret.length() != 0)
                return session.canTweet();
            return false;
        } catch (Exception e) {
            RuntimeLog.logErrorWithThrowable(e.toString(), e);
            return false;
        }
    }

    public final boolean checkAccessToken(Context context) {
        try {
            String key    = PrefsUtil.getString(context, "ggee_tw_token_key", "uobx6adqtmlk10af");
            String secret = PrefsUtil.getString(context, "ggee_tw_tokens_key","uobx6adqtmlk10af");
            RuntimeLog.logDebug("checkAccessToken");
            if(key.length() != 0 && secret.length() != 0){
                try{
                    // Built with neither callback nor message, only to test the stored token.
                    session = new TwitterSession(context, null, null);
                    if (session != null)
                        return session.isTokenValid();
                    return false;
                } catch (Exception e) {
                    RuntimeLog.logDebug("clear acesstoken");
                    // A session that throws on construction wipes both stored strings, after which
                    // hasAccessToken returns false.
                    PrefsUtil.putString(context, "ggee_tw_token_key",  "", "uobx6adqtmlk10af");
                    PrefsUtil.putString(context, "ggee_tw_tokens_key", "", "uobx6adqtmlk10af");
                }
            }
        } catch (Exception e) {
            RuntimeLog.logErrorWithThrowable("isAccessToken error", e);
        }
        return false;
    }

    public static boolean hasAccessToken(Context context) {
        try {
            RuntimeLog.logDebug("isAccessToken");
            String key = PrefsUtil.getString(context, "ggee_tw_token_key", "uobx6adqtmlk10af");
            String secret = PrefsUtil.getString(context, "ggee_tw_tokens_key", "uobx6adqtmlk10af");
            // Checks only that both strings are non-empty, without building a session.
            if (key.length() != 0 && secret.length() != 0) return true;
        } catch (Exception e) {
            RuntimeLog.logErrorWithThrowable("isAccessToken error", e);
        }
        return false;
    }
}
