/*
 * Shows a yes/cancel alert dialog, built from string resources looked up by name, and reports the
 * user's choice to a DialogCallback. show stores the callback in listener before anything else,
 * because both button handlers read that field. The Yes handler sets confirmed before calling
 * back, so isConfirmed already returns true inside onResult. dismiss closes and forgets the dialog
 * only while it is showing.
 */
package com.norratro.ticket.facebook;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;

import com.norratro.config.ResourceLookup;
import com.norratro.utils.android.ErrorDialogs;

public final class ConfirmDialogHandler implements DialogController {
	
	private AlertDialog dialog;
	private Activity activity;
	
	DialogCallback listener;
	/**
	 * Starts false and is never reset, so after one Yes it stays true for the life of this
	 * instance.
	 */
	boolean confirmed=false;
	
	ConfirmDialogHandler(Activity act){
		activity = act;
	}
	
	public final void dismiss(){
		if(dialog!=null && dialog.isShowing()==true){
			dialog.dismiss();
			dialog=null;
		}
	}
	
	public final void show(DialogCallback callback){
		listener = callback;
		
		AlertDialog.Builder builder = new AlertDialog.Builder(activity);
		builder.setTitle(activity.getString(ResourceLookup.getInstance().getResourceId("string", "ggee_check_activity_dialog_title")));
		builder.setMessage(activity.getString(ResourceLookup.getInstance().getResourceId("string", "ggee_check_activity_dialog_msg")));
		ErrorDialogs.applyKeyBlock(builder);
		// The back key cannot close the dialog, so it ends only through one of the two buttons and
		// the callback always fires.
		builder.setCancelable(false);
		builder.setPositiveButton(activity.getString(ResourceLookup.getInstance().getResourceId(
				"string", "ggee_Main_Yes")), new DialogInterface.OnClickListener() {
			public final void onClick(DialogInterface dialog, int which) {
				confirmed = true;
				listener.onResult(true);
			}
		});
		builder.setNegativeButton(activity.getString(ResourceLookup.getInstance().getResourceId(
				"string", "ggee_cancel")), new DialogInterface.OnClickListener() {
			public final void onClick(DialogInterface dialog, int which) {
				listener.onResult(false);
			}
		});
		dialog = builder.create();
		dialog.show();
	}
	public final boolean isConfirmed(){
		return confirmed;
	}
}
