package com.norratro.sns;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.webkit.ConsoleMessage;
import android.webkit.JsResult;
import android.webkit.WebChromeClient;
import android.webkit.WebView;

import com.norratro.utils.android.RuntimeLog;

/**
 * WebChromeClient that shows a progress view while a page loads and answers
 * JavaScript alerts and confirms with native dialogs.
 */
public class JacketWebChromeClient extends WebChromeClient {
	/**
	 * True when JacketWebChromeClient has shown a progress view.
	 */
	private boolean progressShown = false;
	
	/**
	 * Progress view element. It could be null.
	 */
	private View progressView = null;
	
	/**
	 * Background view element which covers the background of the web view.  It could be null.
	 */
	private View backgroundView = null;
	
	/**
	 * Fade animation for the background view element.
	 */
	private Animation fadeAnimation;
	
	/**
	 * Threshold [0 100] to decide to hide progress view. 
	 */
	private int threshold = 0;
	
	/**
	 * Sets the view which shows progress.
	 * @param view a progress view. It could be null.
	 */
	public final void setProgressView(View view){
		progressView = view;
	}
	
	/**
	 * Sets the threshold for showing progress. 
	 * JacketWebChromeClient hides progress view when the value exceeds the threshold.
	 * @param val Threshold for hiding progress.
	 */
	public final void setThreshold(final int val){
		threshold = val;
	}
	
	/**
	 * Sets the background view and prepares the animation that fades it out.
	 * @param view a background view. It could be null.
	 */
	public final void setBackgroundView(View view){
		try{
			RuntimeLog.logDebug("setBgView");
			backgroundView = view;
			fadeAnimation = new AlphaAnimation(1.0f, 0.0f);
			// The listener holds the view passed here. Calling this again replaces both the view
			// and the animation.
			fadeAnimation.setAnimationListener(new HideOnAnimationEndListener(backgroundView));
			fadeAnimation.setDuration(300);
		}catch(Exception e){
		}
	}
	
	@Override
	public boolean onConsoleMessage(ConsoleMessage consoleMessage) {
		// Returning true marks every console message as handled.
		return true;
	}
	
	@Override
	public boolean onJsAlert(WebView view, String url, String message, final JsResult result) {
        new AlertDialog.Builder(view.getContext())
        .setMessage(message)
        .setOnCancelListener(new DialogInterface.OnCancelListener() {
            public final void onCancel(DialogInterface dialog) {
            	// Dismissing an alert still confirms it, so the page script resumes.
            	result.confirm();
            }
        })
        .setPositiveButton(android.R.string.ok,
                new AlertDialog.OnClickListener() {
                    public final void onClick(DialogInterface dialog, int which) {
                    	result.confirm();
                    }
                })
        .create()
        .show();

        // Returning true means this client owns the dialog. The result must be confirmed or
        // cancelled, or the page stays blocked.
        return true;
	}

	@Override
	public boolean onJsConfirm(WebView view, String url, String message, final JsResult result) {
        new AlertDialog.Builder(view.getContext())
        .setMessage(message)
        .setOnCancelListener(new DialogInterface.OnCancelListener() {
            public final void onCancel(DialogInterface dialog) {
            	// Dismissing the dialog counts as Cancel, so confirm() returns false to the page.
            	result.cancel();
            }
        })
        .setPositiveButton(android.R.string.ok,
            new AlertDialog.OnClickListener() {
                public final void onClick(DialogInterface dialog, int which) {
                	result.confirm();
                }
        })
        .setNegativeButton(android.R.string.cancel,
            new AlertDialog.OnClickListener() {
                public final void onClick(DialogInterface dialog, int which) {
                	result.cancel();
                }
            })
        .create()
        .show();

        return true;
	}
	
	@Override
	public void onProgressChanged(WebView view, int newProgress){
		try{
			if(progressView != null){
				// With the default threshold of 0 every update hides the progress view, since
				// WebView progress runs from 0 to 100. setThreshold must be called for the view to
				// ever appear.
				if(newProgress >= threshold){
					progressView.setVisibility(View.GONE);
					// The fade runs once per load. progressShown stops later updates above the
					// threshold from restarting it, and the visibility check skips a background
					// that is already hidden.
					if (progressShown && backgroundView != null &&
							backgroundView.getVisibility() == View.VISIBLE){
						backgroundView.startAnimation(fadeAnimation);
					}
					progressShown = false;
				}else{
					// The views are shown only on the first update below the threshold, not on
					// every update.
					if (!progressShown){
						progressShown = true;
						progressView.setVisibility(View.VISIBLE);
						if (backgroundView != null){
							backgroundView.setVisibility(View.VISIBLE);
						}
					}
				}
			}
		}catch(Exception e){
		}
	}
}
