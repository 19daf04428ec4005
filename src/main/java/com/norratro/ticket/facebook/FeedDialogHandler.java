/*
 * Opens the Facebook SDK web feed dialog for the active Session, prefilled with params and
 * addressed with setTo(target), and reports the outcome to a DialogCallback. onComplete sets
 * succeeded and errorCode before calling listener, so the getters already hold the final values
 * inside onResult. dismiss closes whichever of the two dialogs is showing.
 */
package com.norratro.ticket.facebook;

import android.app.Activity;
import android.app.AlertDialog;
import android.os.Bundle;

import com.facebook.FacebookException;
import com.facebook.FacebookOperationCanceledException;
import com.facebook.Session;
import com.facebook.widget.WebDialog;
import com.norratro.utils.android.RuntimeLog;

public final class FeedDialogHandler implements DialogController {
	
	private AlertDialog dialog;
	private WebDialog feedDialog;
	private Activity activity;
	private Bundle params;
	private String target;
	
	DialogCallback listener;
	boolean succeeded=false;
	/**
	 * Stays 0 until a failure and is not cleared by a later success.
	 */
	int errorCode = 0;
	
	FeedDialogHandler(Activity act, Bundle param, String tgt){
		activity = act;
		params = param;
		target = tgt;
	}
	
	public final void dismiss(){
		if(dialog!=null && dialog.isShowing()==true){
			dialog.dismiss();
			dialog=null;
		}
		if(feedDialog!=null && feedDialog.isShowing()){
			feedDialog.dismiss();
			feedDialog=null;
		}
	}
	
	public final void show(DialogCallback callback) {
		listener = callback;
		
		feedDialog = new WebDialog.FeedDialogBuilder(activity, Session.getActiveSession(), params)
		.setOnCompleteListener(new WebDialog.OnCompleteListener(){
			public final void onComplete(Bundle values, FacebookException error){
				RuntimeLog.logDebug("values:"+values);
				RuntimeLog.logDebug("error:"+error);
				
				succeeded=true;
				// Success needs non-empty values and no error. Closing with empty values and no
				// error gives -9, the same code as an explicit cancel exception; any other
				// exception gives -6.
				if (values == null || values.isEmpty() || error != null) {
					succeeded=false;
					// -9: cancelled, -6: other failure
					if (error != null) {
			            if (error instanceof FacebookOperationCanceledException) {
			            	errorCode = -9;
			            }
			            else{
			            	errorCode = -6;
			            }
			        }
					else{
						errorCode = -9;
					}
				}
				listener.onResult(succeeded);
			}
		}).setTo(target).build();
		feedDialog.show();
	}
	public final boolean isSucceeded(){
		return succeeded;
	}
	public final int getErrorCode(){
		return errorCode;
	}
}
