/*
 * A transparent overlay WebView, built on GameMenuWebView, that shows a tutorial page. set2 calls
 * the parent's initialize, forces a software layer, prefers cached content, registers TutorialJI
 * as vividruntime and loads the image URL. Both the back key (when there is no usable history) and
 * the page's closeTransparentView calls send message 458755 to the handler that set2 stored. set2
 * must run before either path, because handler is only assigned there.
 */
package com.norratro.sns;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Paint;
import android.os.Handler;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.WebSettings;
import android.widget.ProgressBar;

import java.lang.reflect.Method;

import com.norratro.utils.android.RuntimeLog;

public class SNSTutorialWebView extends GameMenuWebView {

    Handler handler;
    private boolean backKeyTracking = false;

    public SNSTutorialWebView(Context context) {
        super(context);
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        switch (event.getKeyCode()) {
        case KeyEvent.KEYCODE_BACK:
            if (event.getAction() == KeyEvent.ACTION_DOWN
                    && event.getRepeatCount() == 0) {
                backKeyTracking = true;
            }
            if (event.getAction() == KeyEvent.ACTION_UP && backKeyTracking) {
                backKeyTracking = false;
                // Unlike JacketView, this never finishes the Activity. With no history or after an
                // error it asks the handler to switch views instead.
                if (this.canGoBack() && !mReceivedError) {
                    RuntimeLog.logDebug("dispatchKeyEvent() goBack()");
                    goBack();
                }else{
                    RuntimeLog.logDebug("dispatchKeyEvent() HANDLER_TYPE_VIEW_SWITCH");
                    handler.sendMessage(handler
                            .obtainMessage(458755)); 
                }
            }
            return true;
        default:
            return super.dispatchKeyEvent(event);
        }
    }

    public final void set2(Handler handler, String appId, String orientation,
            String cookieurl, String imageUrl, ProgressBar progressBar,
            String originUrl) { 
        // initialize runs first. The settings, JS interface and background set after it override
        // whatever it configured.
        super.initialize(handler, appId, orientation, cookieurl, progressBar,
                originUrl);
        // setLayerType is looked up by reflection so older APIs still run
        try {
            // getClass returns the runtime subclass, and getMethod also finds public methods
            // inherited from WebView. Where setLayerType does not exist, NoSuchMethodException is
            // caught and only logged.
            @SuppressWarnings("unchecked")
            final Class<?> webViewClass = getClass();
            final Method setLayerType = webViewClass.getMethod("setLayerType",
                    int.class, Paint.class);
            setLayerType.invoke(this, View.LAYER_TYPE_SOFTWARE,
                    (Paint) null);
        } catch (Exception e) {
            RuntimeLog.logDebug("Exception e:" + e.toString());
        }
        // Cached copies are used even when stale, and the network is used only when nothing is
        // cached.
        getSettings().setCacheMode(WebSettings.LOAD_CACHE_ELSE_NETWORK); 
        // Added before loadUrl, so the interface is present for the page loaded at the end of
        // set2.
        this.addJavascriptInterface(new TutorialJI(this), "vividruntime");
        this.setBackgroundColor(Color.TRANSPARENT); // 透過
        this.handler = handler;

        RuntimeLog.logDebug("set() url:" + imageUrl);

        loadUrl(imageUrl);
    }

    /**
     * Adds close calls to the parent bridge. They use the owning view's handler, so they require
     * set2 to have run.
     */
    public class TutorialJI extends GameMenuWebView.GameMenuJI {
        final SNSTutorialWebView tutorialView;

        public TutorialJI(SNSTutorialWebView view) {
            super();
            this.tutorialView = view;
        }

        public void closeTransparentView() {
            RuntimeLog.logDebug("closeTransparentView()");
            tutorialView.handler.sendMessage(tutorialView.handler
                    .obtainMessage(458755)); 
        }

        /**
         * Same message as the no-argument form, with the page-supplied url as the message obj.
         */
        public void closeTransparentView(String url) {
            RuntimeLog.logDebug("closeTransparentView() url:"+url);
            tutorialView.handler.sendMessage(tutorialView.handler
                    .obtainMessage(458755, url));
        }
    }
}
