/*
 * Posts item.getPaymentId for one item id; a null id leaves the parameter out.
 */
package com.norratro.api;

import android.content.Context;

/**
 * The request of item.getPaymentId.
 */
final class ItemGetPaymentIdRequest extends PackageUtil {

	ItemGetPaymentIdRequest(final Context context, final String url, final String accessToken, final String itemId) {
		super(context, url, accessToken);
		addParam("item_id", itemId);
	}
}
