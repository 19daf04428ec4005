/*
 * Posts item.getList with only the access token that the base class adds.
 */
package com.norratro.api;

import android.content.Context;

/**
 * The request of item.getList.
 */
final class ItemGetListRequest extends PackageUtil {

	ItemGetListRequest(final Context context, final String url, final String accessToken) {
		super(context, url, accessToken);
	}
}
