/*
 * Records a failed Play step and formats it two ways: a readable message for the log and a numeric
 * help id for ErrorHelper.
 */
package com.norratro.purchase.billing;

/**
 * A failed step of a Google Play purchase: the request to the store, the store's answer and what
 * went wrong. Its help id is the store family (0x7FA0) with the request and the answer.
 */
final class PurchaseResult {

	private final BillingRequest request;
	private final BillingResponse response;
	private final String message;

	PurchaseResult(final BillingRequest request, final BillingResponse response, final String message) {
		this.request = request;
		this.response = response;
		this.message = message;
	}

	final String getMessage() {
		return request + " " + response + " (" + response.getDescription() + "): " + message;
	}

	final int getHelpId() {
		// The two values are merged by OR into the low half; for example, a request value of
		// 0x0100 and a sub code of 0x0005 would give 0x7FA00105.
		return 0x7FA00000 | request.getValue() | response.getSubCode();
	}
}
