/*
 * Plain holder whose package-visible fields are filled and read directly by callers.
 */
package com.norratro.purchase;

/**
 * Whether the user owns an item, as item.isPurchased answered, with the purchase's token and
 * service id.
 */
final class PurchaseInfo {
	boolean purchased;
	String serviceId;
	String token;
}
