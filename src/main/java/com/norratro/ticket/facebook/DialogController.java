/*
 * Shared contract for the dialog handlers: show with a callback, later dismiss.
 */
package com.norratro.ticket.facebook;

public interface DialogController {
	void show(DialogCallback callback);
	void dismiss();
}
