/*
 * Keeps purchases keyed by product ID and hands out snapshot lists of them.
 */
package com.norratro.purchase.billing;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

final class PurchaseStore {
	private Map	purchases	= new HashMap();

	final List getPurchases() {
		// Returns a new list, so callers can modify it without touching the map.
		return new ArrayList(purchases.values());
	}

	final void addPurchase(PurchaseInfo purchase) {
		Log.debug("addPurchase", purchase);
		// A second purchase with the same productId replaces the first, so at most one entry is
		// kept per product.
		purchases.put(purchase.productId, purchase);
	}
}
