/*
 * Builds the getInAppKey call with the in-app type and the caller's sandbox flag on top of
 * PackageUtil's setup.
 */
package com.norratro.api;

import android.content.Context;

/**
 * The request of v3.purchase.getInAppKey.
 */
final class V3PurchaseGetInAppKeyRequest extends PackageUtil {

	V3PurchaseGetInAppKeyRequest(final Context context, final String url, final String accessToken, final String inappType, final boolean sandbox) {
		super(context, url, accessToken);
		addParam("inapp_type", inappType);
		setSandbox(sandbox);
	}
}
