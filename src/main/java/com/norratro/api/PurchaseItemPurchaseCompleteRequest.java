/*
 * Builds the itemPurchaseComplete call, adding the item id and the purchase id to what PackageUtil
 * sets from the context, URL and token.
 */
package com.norratro.api;

import android.content.Context;

/**
 * The request of purchase.itemPurchaseComplete.
 */
final class PurchaseItemPurchaseCompleteRequest extends PackageUtil {

	PurchaseItemPurchaseCompleteRequest(final Context context, final String url, final String accessToken, final String itemId, final String purchaseId) {
		super(context, url, accessToken);
		addParam("item_id", itemId);
		addParam("purchase_id", purchaseId);
	}
}
