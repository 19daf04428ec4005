/*
 * Passed to BillingListener.onDialogRequested; every failure that PurchaseManager handles in fail
 * asks for DIALOG_ID_OTHER_ERROR_ALL_FINISH.
 */
package com.norratro.purchase.billing;

/**
 * The error dialog that the billing asks its screen to show.
 */
public enum BillingDialogId {
	DIALOG_ID_OTHER_ERROR,
	DIALOG_ID_CONNECTION_ERROR,
	DIALOG_ID_OTHER_ERROR_ALL_FINISH,
	DIALOG_ID_COMMNICATION_ERROR,
}
