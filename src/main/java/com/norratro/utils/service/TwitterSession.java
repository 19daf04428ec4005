/*
 * Keeps a token pair in PrefsUtil's fixed store under two fixed keys. getRequestStatus fills them
 * through TwitterSignIn.authorize, and the other two methods read them back with the same secret
 * and hand them to update or verify. getRequestStatus has to run first, or those reads find no
 * stored token.
 */
package com.norratro.utils.service;

import android.content.Context;

import com.norratro.utils.android.PrefsUtil;
import com.twitter.signin.TwitterSignIn;

/**
 * The Twitter session of TwitterManager: signs the user in and keeps the access token in the
 * preferences that TwitterManager reads, checks that token, and posts the status it was made
 * with.
 */
final class TwitterSession extends TokenSession {
    private final Context context;
    private final String callbackUrl;
    private final String status;

    TwitterSession(Context context, String callbackUrl, String status) {
        this.context = context;
        this.callbackUrl = callbackUrl;
        this.status = status;
    }

    private String read(String key) {
        return PrefsUtil.getString(context, key, "uobw7ckmnopb02pc");
    }

    /** Signs in; 0 once the token is stored. */
    @Override
    public int getRequestStatus() {
        // Exceptions from authorize, or from indexing the returned array, are not caught here and
        // reach the caller.
        final String[] token = TwitterSignIn.getInstance().authorize(callbackUrl);
        PrefsUtil.putString(context, "ggee_tw_token_key", token[0], "uobw7ckmnopb02pc");
        PrefsUtil.putString(context, "ggee_tw_tokens_key", token[1], "uobw7ckmnopb02pc");
        // Always 0 once the method returns; the status that putString reports is not checked.
        return 0;
    }

    @Override
    public boolean canTweet() {
        return TwitterSignIn.getInstance().update(read("ggee_tw_token_key"), read("ggee_tw_tokens_key"), status);
    }

    @Override
    public boolean isTokenValid() {
        return TwitterSignIn.getInstance().verify(read("ggee_tw_token_key"), read("ggee_tw_tokens_key"));
    }
}
