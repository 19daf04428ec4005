/*
 * Receives the slide and footer events that SNSView reports through the listener passed to
 * snsView.init, and applies them to the controller's shared fields. Slide-out hides the menu and
 * overlay and brings the game web view forward, going landscape full-screen when so configured.
 * Slide-in shows the menu again in portrait; at its end it reopens the overlay if
 * transparentViewVisibility says so and hides the game view. Footer events toggle the header dim
 * mask or load URLs into the menu web view, and ticket and update taps go to the host callback.
 */
package com.norratro.sns;

import android.content.pm.ActivityInfo;
import android.view.View;
import android.view.WindowManager;

import com.norratro.utils.android.RuntimeLog;

final class ViewSlideCallbacks implements SlideListener {
    final SNSMenuController outer;

    ViewSlideCallbacks(SNSMenuController SNSMenuController) {
        outer = SNSMenuController;
    }


    //SlideListener

    @Override
    public final void onSlideOutEnd() {
        RuntimeLog.logDebug("onViewSlideOutEnd()");
    }

    @Override
    public final void onSlideOutStart(String url) {
        RuntimeLog.logDebug("onViewSlideOutStart() url:" + url);

        // Only the container is hidden; transparentViewVisibility is left as it was, so
        // onSlideInEnd can reopen the overlay.
        outer.transparentViewContainer.setVisibility(View.GONE);
        outer.snsView.setVisibility(View.GONE);
        if (outer.socialGameWebView != null) {
            outer.socialGameWebView.setVisibility(View.VISIBLE);
            outer.socialGameWebView.requestFocus();
            // A null or empty url keeps the game view on its current page.
            if (url != null && url.length() != 0) {
                outer.socialGameWebView.loadUrlWithCheck(url);
            }
        }
        if ("landscape".equals(outer.socialGameOrientation)) {
            RuntimeLog.logDebug("onViewSlideOutStart() SCREEN_ORIENTATION_LANDSCAPE");
            // Both are undone on slide-in.
            outer.activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
            outer.activity.getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        }
    }

    @Override
    public final void onSlideInEnd() {
        RuntimeLog.logDebug("onViewSlideInEnd()");
        // An overlay that was open before the slide-out reappears once the menu is back.
        if (outer.transparentViewVisibility == View.VISIBLE) {
            outer.transparentViewContainer.setVisibility(View.VISIBLE);
            outer.transparentViewContainer.requestFocus();
        }
        // The game view is hidden only once the slide-in has finished.
        if (outer.socialGameWebView != null) {
            outer.socialGameWebView.setVisibility(View.GONE);
        }
    }

    @Override
    public final void onSlideInStart(String url) {
        RuntimeLog.logDebug("onViewSlideInStart() url" + url);
        outer.snsView.setVisibility(View.VISIBLE);
        outer.snsView.requestFocus();
        if (url != null && url.length() != 0) {
            outer.webView.loadUrlAddData(url);
        }
        // Portrait and windowed mode are restored on every slide-in, whatever
        // socialGameOrientation holds.
        outer.activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        outer.activity.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
    }

    @Override
    public final void onFooterMenuOpened() {
        RuntimeLog.logDebug("onFooterMenuOpenEnd()");
        // The mask shown here is what onClick turns into a footer-menu close when it is tapped.
        if (outer.headerDimMask != null) {
            outer.headerDimMask.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public final void onFooterButtonClick(String url) {
        RuntimeLog.logDebug("onFooterButtonPressed() url:" + url);
        // Null-checked because onDestroy sets webView to null.
        if (outer.webView != null) {
            outer.webView.loadUrlAddData(url);
        }
    }

    @Override
    public final void onFooterMenuCloseStart() {
        RuntimeLog.logDebug("onFooterMenuCloseStart()");
    }

    @Override
    public final void onFooterMenuButtonClick(String url) {
        RuntimeLog.logDebug("onFooterMenuButtonPressed() url:" + url);
        if (outer.webView != null) {
            outer.webView.loadUrlAddData(url);
        }
    }

    @Override
    public final void onFooterMenuClosed() {
        RuntimeLog.logDebug("onFooterMenuCloseEnd()");
        if (outer.headerDimMask != null) {
            outer.headerDimMask.setVisibility(View.GONE);
        }
    }

    @Override
    public final void onTicketStartClick() {
        RuntimeLog.logDebug("onGameStartButtonPressed()");
        GameHostCallback callback = outer.getCallback();
        // With no host callback the tap is ignored.
        if (callback != null) {
            callback.onExternalLink();
        }
    }

    @Override
    public final void onUpdateClick() {
        RuntimeLog.logDebug("onUpdateButtonPressed()");
        GameHostCallback callback = outer.getCallback();
        if (callback != null) {
            callback.onFinish();
        }
    }

}
