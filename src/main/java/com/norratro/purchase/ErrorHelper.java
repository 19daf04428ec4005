/*
 * Each create overload ORs a family into the upper 16 bits with a detail into the lower bits, one
 * overload per source of error. report stores the result in both AppsDatabaseHelper and
 * PurchaseManager, so the dialog and the return code agree. The family bits keep every created id
 * nonzero, and 0 is what clear reports.
 */
package com.norratro.purchase;

import com.norratro.api.ResultCode;
import com.norratro.api.WebApiRequestType;
import com.norratro.purchase.billing.BillingResponse;

/**
 * Makes the help id of an error and reports it: the error dialog shows it, and when the purchase
 * screen closes PurchaseManager turns it into the game's return code (see AppsDatabaseHelper for
 * the families).
 */
public final class ErrorHelper {

	private static final int LOCAL = 0x7FE00000;
	private static final int STORE = 0x7FA00000;
	private static final int SERVER = 0x7FD00000;

	private ErrorHelper() {
	}

	/** Forgets an earlier screen's error, when a purchase screen is started on its own. */
	public static void clear() {
		report(0);
	}

	/**
	 * Both places are set together; setting only one would let the dialog and the return code show
	 * different errors.
	 */
	public static void report(int helpId) {
		AppsDatabaseHelper.setHelpId(helpId);
		PurchaseManager.setErrorCode(helpId);
	}

	static int create(ErrorType type) {
		final boolean network = type == ErrorType.NETWORK_CONNECTION || type == ErrorType.NETWORK_COMMUNICATION;
		// Network errors go to the network family and all others to the local one; the ordinal
		// plus one is the detail, so an ErrorType with ordinal 3 outside the network pair gives
		// 0x7FE00004.
		return (network ? AppsDatabaseHelper.NETWORK : LOCAL) | (type.ordinal() + 1);
	}

	static int create(ArgumentErrorType type) {
		return AppsDatabaseHelper.ARGUMENT | (type.ordinal() + 1);
	}

	/** A store's answer that the purchase cannot go on with. */
	static int create(BillingResponse response) {
		return STORE | (response.ordinal() + 1);
	}

	/** A Web API answered with an HTTP error status. */
	public static int create(WebApiRequestType requestType, int httpStatus) {
		return AppsDatabaseHelper.NETWORK | AppsDatabaseHelper.detail(requestType, httpStatus);
	}

	/** A Web API's answer refused the request with the server's error code ("P70"). */
	public static int create(WebApiRequestType requestType, String errorCode) {
		final String digits = errorCode == null ? "" : errorCode.replaceAll("[^0-9]", "");
		// "P70" gives 70; a code with no digits, or with more than three, becomes 0. So with a
		// null type, "P70" becomes 0x7FD00046.
		final int code = digits.length() == 0 || digits.length() > 3 ? 0 : Integer.parseInt(digits);
		return SERVER | AppsDatabaseHelper.detail(requestType, code);
	}

	/** A Web API call failed in another way: no network, a bad answer, a bad argument. */
	public static int create(WebApiRequestType requestType, ResultCode resultCode) {
		return AppsDatabaseHelper.toHelpId(requestType, resultCode);
	}

	static int createLimitError() {
		return create(ErrorType.PURCHASE_LIMIT);
	}

	static int createCoinError() {
		return create(ErrorType.COIN_SHORTAGE);
	}

	/** The store did not answer a purchase in time. */
	static void onTimeout() {
		report(create(ErrorType.TIMEOUT));
	}

	/** Whether the server refused a payment (its codes P63 to P83): the dialog links the payment help. */
	static boolean isPaymentError(int helpId) {
		final int code = helpId & 0x3FF;
		// Clearing the low 16 bits leaves the family, and the low ten bits hold the code. For
		// 0x7FD00046 the family is SERVER and the code is 70, so the result is true. The test
		// relies on the detail staying within 16 bits, which holds while the API's ordinal plus
		// one is below 64.
		return (helpId & ~0xFFFF) == SERVER && code >= 63 && code <= 83;
	}
}
