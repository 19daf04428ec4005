/*
 * Builds the v3 coinPurchaseComplete call: the int coin amount goes through validate, then the
 * developer data and purchase id are added.
 */
package com.norratro.api;

import android.content.Context;

/**
 * The request of v3.purchase.coinPurchaseComplete.
 */
final class V3PurchaseCoinPurchaseCompleteRequest extends PackageUtil {

	V3PurchaseCoinPurchaseCompleteRequest(final Context context, final String url, final String accessToken, final int coinAmount, final String developerData, final String purchaseId) {
		super(context, url, accessToken);
		validate("coin_amount", coinAmount);
		addParam("developer_data", developerData);
		addParam("purchase_id", purchaseId);
	}
}
