/*
 * Posts item.getItemPaymentHistory with the operation, the app key and a sandbox flag sent as 1 or
 * 0; null strings are left out.
 */
package com.norratro.api;

import android.content.Context;

/**
 * The request of item.getItemPaymentHistory.
 */
final class ItemGetPaymentHistoryRequest extends PackageUtil {

	ItemGetPaymentHistoryRequest(final Context context, final String url, final String accessToken, final String operation, final String appKey, final boolean sandbox) {
		super(context, url, accessToken);
		addParam("operation", operation);
		addParam("app_key", appKey);
		setSandbox(sandbox);
	}
}
