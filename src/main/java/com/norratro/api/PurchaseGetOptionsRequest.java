/*
 * Builds the getOptions call; it adds no parameters beyond what PackageUtil sets from the context,
 * URL and token.
 */
package com.norratro.api;

import android.content.Context;

/**
 * The request of purchase.getOptions.
 */
final class PurchaseGetOptionsRequest extends PackageUtil {

	PurchaseGetOptionsRequest(final Context context, final String url, final String accessToken) {
		super(context, url, accessToken);
	}
}
