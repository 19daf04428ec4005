/*
 * Lists the local error kinds that are handed to ErrorHelper.create, as TermsWebViewClient does
 * for a page that fails to load.
 */
package com.norratro.purchase;

/**
 * The errors of the purchase screens that are not an answer of the Web API.
 */
enum ErrorType {
	UNKNOWN_ERROR,
	EXTRA_INVALD,
	NETWORK_CONNECTION,
	NETWORK_COMMUNICATION,
	GGEE_WEB_API_OTHER_ERROR,
	FAILED,
	TIMEOUT,
	PURCHASE_LIMIT,
	COIN_SHORTAGE,
}
