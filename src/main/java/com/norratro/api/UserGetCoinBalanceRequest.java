/*
 * Builds the getCoinBalance call; it adds no parameters beyond PackageUtil's context, URL and
 * token.
 */
package com.norratro.api;

import android.content.Context;

/**
 * The request of user.getCoinBalance.
 */
final class UserGetCoinBalanceRequest extends PackageUtil {

	UserGetCoinBalanceRequest(final Context context, final String url, final String accessToken) {
		super(context, url, accessToken);
	}
}
