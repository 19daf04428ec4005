/*
 * Answers every social call with a blocking alert dialog; no network service is called. Each of
 * the five posting calls creates a new LoginWaiter, posts dialog creation to the UI thread and
 * waits on the calling thread until the waiter is signalled. The signal is true from the dialog's
 * button, and false when creating the dialog fails, when focus returns or when stop runs. Because
 * the caller waits while the UI thread handles the button, these calls must run off the UI thread,
 * and each returns 0 whatever the outcome. loginWaiter and mDialog are shared fields that each new
 * call overwrites.
 */
package com.norratro.facebook;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;

import com.galsanix.vividruntime.launcher.StringIds;
import com.norratro.utils.android.ErrorDialogs;
import com.norratro.utils.android.LoginWaiter;
import com.norratro.utils.android.RuntimeLog;
import com.norratro.utils.noProguardInterface;
import com.norratro.utils.service.TrackingParams;

public class FacebookApiError implements FacebookApi, noProguardInterface {
    /**
     * Recreated by each call; the button listener reads this field when clicked, so it releases
     * whichever waiter is current at that moment.
     */
    LoginWaiter 					loginWaiter = null; 
    /**
     * Last dialog shown, kept so stop can dismiss it; it is null after stop or after a failed
     * creation.
     */
    Dialog 						mDialog = null;
    
    /*
     * コンストラクター
     */
    public FacebookApiError() {
        RuntimeLog.logVerbose("FacebookApiError create");
    }
    
    /*
     * ダイアログを作成する
     * 
     * @param   activity     アクティビティ
     * @param   json         オブジェクト
     * @param   method       メソッド 
     * @return  ダイアログオブジェクト
     */
    private Dialog createDialog(final Activity activity, final String json, final String method) {
    	// The title is the caller's method name. The message is the fixed default string when
    	// TrackingParams.isConfigUnchanged() is true, otherwise the passed text.
    	Dialog dialog = null;
    	try {
    		AlertDialog.Builder builder 	= new AlertDialog.Builder(activity); 
    		builder.setTitle(method);
            
            if (TrackingParams.isConfigUnchanged()) {
                builder.setMessage(StringIds.defaultMessage);
            }
            else {
            	builder.setMessage(json);
            }
            
            ErrorDialogs.applyKeyBlock(builder);
            // Not cancelable, so the back key or an outside touch cannot close the dialog without
            // a signal; within the dialog, only the button releases the waiter.
            builder.setCancelable(false);

    		// ボタン押下で待機を解除する
    		builder.setPositiveButton(activity.getString(StringIds.positiveButton), new DialogInterface.OnClickListener() {
    			@Override
    		    public void onClick(DialogInterface dialog, int which) { 
    				if (loginWaiter != null) {
    					loginWaiter.signal(true);
    				}
    			}
    		});
    		dialog = builder.create();
    		dialog.show();
    	}
    	catch (Exception e) {
    		// エラー時は待機を解除
        	if (loginWaiter != null) {
        		// If building or showing fails, the waiting caller is released with false and the
        		// method returns null.
        		loginWaiter.signal(false);
        	}
    		dialog = null;
    	}
    	return dialog;
    }
    
	/**
	 * Each wrapper passes its interface method's name as the dialog title.
	 */
	final Dialog createDialogRequest(final Activity activity, final String json) {
		return createDialog(activity, json, "facebookApplicationRequest");
	}
    
	final Dialog createDialogFeedFriend(final Activity activity, final String json) {
		return createDialog(activity, json, "facebookFeedFriend");
	}
	
	final Dialog createDialogFeedMe(final Activity activity, final String json) {
		return createDialog(activity, json, "facebookFeedMe");
	}
	
    final Dialog createDialogActivity(final Activity activity, final String json) {
        return createDialog(activity, json, "socialFacebookActivity");
    }
    
	final Dialog createDialogInvite(final Activity activity, final String json) {
		return createDialog(activity, json, "socialFacebookInvite");
	}
    
    @Override
    public int facebookApplicationRequest(final Activity activity, final String message, final String data, final int recipients) {
        // Only message reaches the dialog; data and recipients are only logged.
        RuntimeLog.logVerbose("FacebookApiTicket facebookApplicationRequest message: " + message + " to: " + data + " isInstall: " + recipients);

        loginWaiter = new LoginWaiter();
        // メインスレッドでアクティビティーを表示
        activity.runOnUiThread(new Runnable() {
			@Override
			public final void run() {
				mDialog = createDialogRequest(activity, message);
			}
		});
        
        // 待機
        // Blocks this non-UI thread until release; the result is ignored and 0 is always returned.
        loginWaiter.await();
        
        return 0;
    }
    
    @Override
    public int facebookFeedFriend(final Activity activity, final String json, final String baseFilename) {
        // baseFilename is only logged; json becomes the dialog text.
        RuntimeLog.logVerbose("FacebookApiTicket facebookFeedFriend json: " + json + " to: " + baseFilename);
        
        loginWaiter = new LoginWaiter();
        // メインスレッドでアクティビティーを表示
        activity.runOnUiThread(new Runnable() {
			@Override
			public final void run() {
				mDialog = createDialogFeedFriend(activity, json);
			}
		});
        
        // 待機
        loginWaiter.await();
      
        return 0;
    }
    
    @Override
	public int facebookFeedMe(final Activity activity, final String json, final int isDialog) {
        // isDialog is only logged; the dialog is always shown.
        RuntimeLog.logVerbose("FacebookApiTicket facebookFeedMe json: " + json + " isDaialog: " + isDialog);

        loginWaiter = new LoginWaiter();
        // メインスレッドでアクティビティーを表示
        activity.runOnUiThread(new Runnable() {
			@Override
			public final void run() {
				mDialog = createDialogFeedMe(activity, json);
			}
		});
        
        // 待機
        loginWaiter.await();
      
        return 0;
    }
    
    @Override
    public void focusChange(final boolean hasFocus) {
        RuntimeLog.logVerbose("FacebookApiError focusChange focus: " + hasFocus);
        
    	// Regaining focus releases a waiting call with false, whether or not its dialog is still
    	// open.
    	if (hasFocus == true && loginWaiter != null) {
    		loginWaiter.signal(false);
    	}
    }
    
    public String getAppId() {
        RuntimeLog.logVerbose("FacebookApiError getAppId");
    	// Returns an empty app id.
    	return "";
    }
    
    @Override
    public void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
        // Only logs; no request code is handled.
        RuntimeLog.logVerbose("FacebookApiError onActivityResult requestCode: " + requestCode);        
    }
    
    @Override
    public int socialFacebookActivity(final Activity activity, final String json, final int isInstall) {
        RuntimeLog.logVerbose("FacebookApiTicket socialFacebookActivity json: " + json + " flg: " + isInstall);
        
        loginWaiter = new LoginWaiter();
        // メインスレッドでアクティビティーを表示
        activity.runOnUiThread(new Runnable() {
			@Override
			public final void run() {
				mDialog = createDialogActivity(activity, json);
			}
		});
        
        // 待機
        loginWaiter.await();
        
        return 0;
    }
    
    @Override
    public int socialFacebookInvite(final Activity activity, final String json, final int isInvite) {
        RuntimeLog.logVerbose("FacebookApiTicket socialFacebookInvite json: " + json + " flg: " + isInvite);

        loginWaiter = new LoginWaiter();
        // メインスレッドでアクティビティーを表示
        activity.runOnUiThread(new Runnable() {
			@Override
			public final void run() {
				mDialog = createDialogInvite(activity, json);
			}
		});
        
        // 待機
        loginWaiter.await();
        
        return 0;
    }
    
    public void stop() {
        RuntimeLog.logVerbose("FacebookApiError stop");
    	// Dismisses the open dialog and releases any waiting call with false, so a blocked caller
    	// resumes when the owner stops.
    	if (mDialog != null) {
    		mDialog.dismiss();
    		mDialog = null;
    	}
    	if (loginWaiter != null) {
    		loginWaiter.signal(false);
    	}
    }
}
