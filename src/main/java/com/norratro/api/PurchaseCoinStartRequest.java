/*
 * Builds the coinPurchaseStart call: PackageUtil is set up with the context, URL and access token,
 * then the chosen item's id is added as item_id.
 */
package com.norratro.api;

import android.content.Context;

/**
 * The request of purchase.coinPurchaseStart.
 */
final class PurchaseCoinStartRequest extends PackageUtil {

	PurchaseCoinStartRequest(final Context context, final String url, final String accessToken, final String itemId) {
		super(context, url, accessToken);
		addParam("item_id", itemId);
	}
}
