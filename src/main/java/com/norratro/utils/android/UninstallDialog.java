/*
 * Builds a non-cancelable alert whose only way out is the OK button, handing its click to
 * okListener; the caller shows it.
 */
package com.norratro.utils.android;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;

/**
 * Tells the user that the data can no longer be used and must be installed again: the given
 * message with an OK button.
 */
public class UninstallDialog extends AlertDialog.Builder {

	public UninstallDialog(Context context, int messageId, DialogInterface.OnClickListener okListener) {
		super(context);
		// The int overload resolves the string resource itself.
		setMessage(messageId);
		setCancelable(false);
		setPositiveButton(android.R.string.ok, okListener);
		ErrorDialogs.applyKeyBlock(this);
	}
}
