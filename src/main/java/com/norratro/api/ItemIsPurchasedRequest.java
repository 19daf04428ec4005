/*
 * Posts item.isPurchased for one item id; a null id leaves the parameter out.
 */
package com.norratro.api;

import android.content.Context;

/**
 * The request of item.isPurchased.
 */
final class ItemIsPurchasedRequest extends PackageUtil {

	ItemIsPurchasedRequest(final Context context, final String url, final String accessToken, final String itemId) {
		super(context, url, accessToken);
		addParam("item_id", itemId);
	}
}
