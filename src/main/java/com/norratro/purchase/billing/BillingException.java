/*
 * Carries a PurchaseResult as the failure detail; every constructor funnels into the private one,
 * which takes the exception message from that detail and keeps an optional cause.
 */
package com.norratro.purchase.billing;

final class BillingException extends Exception {
	
	private BillingException(final PurchaseResult detail, final Exception cause) {
		super(detail.getMessage(), cause);
		this.detail = detail;
	}
	
	BillingException(final PurchaseResult detail) {
		this(detail,null);
	}
	
	BillingException(final BillingRequest request, final BillingResponse response, final String message) {
		this(new PurchaseResult(request,response,message));
	}
	
	BillingException(final BillingRequest request, final BillingResponse response, final String message, final Exception cause) {
		this(new PurchaseResult(request,response,message), cause);
	}
	
	final PurchaseResult getDetail() {
		return detail;		
	}
	
	private PurchaseResult detail;
}
