/*
 * Maps the numeric billing result codes to enum constants, each with a secondary sub-code and a
 * readable description. Codes 0 to 8 are the direct billing results, and codes from -1001 down to
 * -1010 are local failures. fromCode turns a raw code into a constant, and isOk and getDescription
 * interpret it. The getters log every read.
 */
package com.norratro.purchase.billing;

public enum BillingResponse {
	RESULT_OK(0, 0), RESULT_USER_CANCELED(1, 25), RESULT_UNKNOWN(2, 39), RESULT_BILLING_UNAVAILABLE(3, 26), RESULT_ITEM_UNAVAILABLE(4, 27), RESULT_DEVELOPER_ERROR(5, 28), RESULT_ERROR(6, 29), RESULT_ITEM_ALREADY_OWNED(
			7, 30), RESULT_ITEM_NOT_OWNED(8, 31), REMOTE_EXCEPTION(-1001, 32), BAD_RESPONSE(-1002, 33), VERIFICATION_FAILED(-1003, 34), SEND_INTENT_FAILED(-1004, 35), USER_CANCELLED(
					-1005, 36), UNKNOWN_PURCHASE_RESPONSE(-1006, 37), MISSING_TOKEN(-1007, 38), UNKNOWN_ERROR(-1008, 39), SUBSCRIPTIONS_NOT_AVAILABLE(-1009, 40), INVALID_CONSUMPTION(-1010, 41);
	private int				code;
	private int				subCode;

	private BillingResponse(int code, int subCode) {
		this.code = code;
		this.subCode = subCode;
	}

	/**
	 * Scans the constants in declaration order and returns the first whose code matches. An
	 * unmatched code such as 9 yields null, so callers must null-check.
	 */
	static BillingResponse fromCode(int responseCode) {
		for (BillingResponse response : values()) {
			if (response.getCode() == responseCode) {
				return response;
			}
		}
		return null;
	}

	final int getCode() {
		Log.debug("getInt", Integer.valueOf(code));
		return code;
	}

	final int getSubCode() {
		Log.debug("getInAppBillingGGeeErrorCode", Integer.valueOf(subCode));
		return subCode;
	}

	final boolean isOk() {
		Log.debug("isOk", Boolean.valueOf(code == RESULT_OK.getCode()));
		return code == RESULT_OK.getCode();
	}

	/**
	 * Picks the message table by sign. For example, -1003 gives index -1000 - (-1003) = 3, which
	 * is "Purchase signature verification failed", while 5 indexes the other table directly to
	 * "Developer Error".
	 */
	final String getDescription() {
		String[] OK_MSG = "OK/User Canceled/Unknown/Billing Unavailable/Item unavailable/Developer Error/Error/Item Already Owned/Item not owned".split("/");
		String[] ERR_MSG = ("OK/Remote exception during initialization/Bad response received/Purchase signature verification failed/Send intent failed/User cancelled/Unknown purchase response/Missing token/"
				+
				"Unknown error/Subscriptions not available/Invalid consumption attempt").split("/");
		String ret;
		// Every declared negative code is at most -1001, so index 0 ("OK") is reached only by a
		// raw -1000. Codes below -1010 fall outside the table and take the "Unknown Error" branch.
		if (code <= -1000) {
			int index = -1000 - code;
			if (index >= 0 && index < ERR_MSG.length) {
				ret = ERR_MSG[index];
			} else {
				ret = String.valueOf(code) + ":Unknown Error";
			}
		} else {
			// Codes from -999 to -1 and codes of 9 or more are out of range and get the generic
			// ":Unknown" suffix instead of an exception.
			if (code >= 0 && code < OK_MSG.length) {
				ret = OK_MSG[code];
			} else {
				ret = String.valueOf(code) + ":Unknown";
			}
		}
		return ret;
	}
}
