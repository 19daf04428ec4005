/*
 * Builds, but does not show, a non-cancelable alert with two buttons; the caller calls create or
 * show on it. The int constructor only resolves the message text before delegating to the String
 * one.
 */
package com.norratro.utils.android;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;

/**
 * Asks the user to confirm: the given message with OK and Cancel buttons.
 */
public class UninstallConfirmDialog extends AlertDialog.Builder {

	public UninstallConfirmDialog(Context context, int messageId,
			DialogInterface.OnClickListener okListener, DialogInterface.OnClickListener cancelListener) {
		this(context, context.getString(messageId), okListener, cancelListener);
	}

	public UninstallConfirmDialog(Context context, String message,
			DialogInterface.OnClickListener okListener, DialogInterface.OnClickListener cancelListener) {
		super(context);
		setMessage(message);
		// With cancelable false, neither Back nor a touch outside closes it, so it ends only
		// through the OK or Cancel button.
		setCancelable(false);
		setPositiveButton(android.R.string.ok, okListener);
		setNegativeButton(android.R.string.cancel, cancelListener);
		ErrorDialogs.applyKeyBlock(this);
	}
}
