/*
 * Receives a dialog's outcome: the handlers here pass true on confirm, success or selection.
 */
package com.norratro.ticket.facebook;

public abstract class DialogCallback {
	abstract void onResult(boolean status);
}
