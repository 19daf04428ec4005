/*
 * A JacketView for social-game pages that decides, for each URL, whether to load it in place or
 * hand it to the owner's Handler as a message. set() must run first: it stores the Handler and app
 * id that every URL check and JavaScript call relies on. It also extends the user agent, installs
 * SocialGameWebViewClient and exposes SocialGameJI to pages as vividruntime. The first time the
 * view becomes visible, it loads through loadUrlWithCheck either the URL given to setFirstLoadUrl
 * or the default social-game URL. reload and the back key route through the same checks and
 * Handler.
 */
package com.norratro.sns;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ProgressBar;

import com.norratro.alarm.AlarmScheduler;
import com.norratro.config.RegionUrls;
import com.norratro.config.ServiceFacade;
import com.norratro.config.ServiceUrls;
import com.norratro.utils.android.RuntimeLog;
import com.norratro.utils.noProguardInterface;

public class SocialGameWebView extends JacketView implements noProguardInterface {

    /**
     * These four prefixes are resolved once when the class loads, from RegionUrls with arguments 1
     * and 2.
     */
    private static final String URL_SNS_HTTP = RegionUrls
            .getInstance().getJacketUrl(1);

    private static final String URL_SNS_HTTPS = RegionUrls
            .getInstance().getJacketUrl(2);

    private static final String URL_SOCIAL_GAME_HTTP = RegionUrls
            .getInstance().getSocialGameUrl(1);

    private static final String URL_SOCIAL_GAME_HTTPS = RegionUrls
            .getInstance().getSocialGameUrl(2);

    private static final String URL_ERROR_NOJACKET
            = "file:///android_asset/ggee/jacket/%locale%/view/error_nojacket.html";

    private String mFirstUrl;

    private boolean mIsFirst = true;

    String mAppId;

    Handler mHandler;

    private static final String UA_TYPE_GOOGLE = "and-web";

    private static final String UA_TYPE_AMAZON = "amz-web";

    private static final String UA_TYPE_CONSOLE = "and-con";

    private static final String UA_EXPANSION_FORMAT = " GGEE/%s (%s; %s)";

    public SocialGameWebView(Context context, AttributeSet attrs,
            int defStyle) {
         super(context, attrs, defStyle);
    }

    public SocialGameWebView(Context context, AttributeSet attrs) {
         super(context, attrs);
    }

    public SocialGameWebView(Context context) {
        super(context);
    }


    /**
     * Takes the text after the social-game prefix up to the first ?, so prefix + "abc?x=1" yields
     * abc. When that differs from mAppId, the Handler gets message 327684 with the URL and then
     * message 2 with the new app id. It then returns true so the caller does not load the page. A
     * matching id, or a failure while sending (logged), returns false.
     */
    private boolean checkAppId(String url) {
        boolean ret = false;
        String appId = "";
        if (url.startsWith(URL_SOCIAL_GAME_HTTP)) {
            appId = url.substring(URL_SOCIAL_GAME_HTTP.length());
        } else if (url.startsWith(URL_SOCIAL_GAME_HTTPS)) {
            appId = url.substring(URL_SOCIAL_GAME_HTTPS.length());
        }
        int index = appId.indexOf("?");
        if (-1 != index) {
            appId = appId.substring(0, index);
        }
        RuntimeLog.logDebug("checkAppId() appId:" + appId);

        if (!mAppId.equals(appId)) {
            try {
                Message message;
                message = mHandler.obtainMessage(327684, url);
                mHandler.sendMessage(message);

                message = mHandler.obtainMessage(2, appId);
                mHandler.sendMessage(message);
                ret = true;
            } catch (Exception e) {
                RuntimeLog.logError("checkAppId() Exception e:" + e.toString());
            }
        }
        return ret;
    }

    /**
     * Returns true when the URL was handed to the Handler instead of being loaded. SNS URLs always
     * go out as message 393217 carrying the URL, and social-game URLs only when their app id
     * differs. Every other URL, bundled assets included, returns false.
     */
    final boolean checkLoadingUrl(String url) {
        boolean ret = false;
        String appId = "";

        if (url.startsWith(URL_SNS_HTTP) || url.startsWith(URL_SNS_HTTPS)) {
            Message message = mHandler.obtainMessage(393217, url);
            mHandler.sendMessage(message);
            ret = true;
        } else if (url.startsWith(URL_SOCIAL_GAME_HTTP) || url.startsWith(URL_SOCIAL_GAME_HTTPS)) {
            ret = checkAppId(url);
        } else if (url.startsWith("file:///android_asset/")) {
            appId = "null";
        }
        return ret;
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {

        switch (event.getKeyCode()) {
        // A back press counts only when its up event follows an initial, non-repeated down seen by
        // this view. It then steps back through history or, with none left, sends message 393217
        // without a URL, and the event is consumed. Other keys and unpaired back events get the
        // default handling.
        case KeyEvent.KEYCODE_BACK:
            if (event.getAction() == KeyEvent.ACTION_DOWN
                    && event.getRepeatCount() == 0) {
                mBackKeyTracking = true;
            }
            if (event.getAction() == KeyEvent.ACTION_UP && mBackKeyTracking) {
                mBackKeyTracking = false;
                if (canGoBack()) {
                    RuntimeLog.logDebug("dispatchKeyEvent() goBack()");
                    goBack();
                } else {
                    RuntimeLog.logDebug("dispatchKeyEvent() HANDLER_TYPE_VIEW_SWITCH");
                    Message message = mHandler.obtainMessage(393217);
                    mHandler.sendMessage(message);
                }
                RuntimeLog.logDebug("dispatchKeyEvent() return true");
                return true;
            }
            break;
        default:
            break;
        }
        return super.dispatchKeyEvent(event);
    }

    /**
     * Returns true when the URL was loaded here and false when it was handed off, the opposite
     * sense of checkLoadingUrl.
     */
    public boolean loadUrlWithCheck(String url) {
        boolean ret = false;

        if (!checkLoadingUrl(url)) {
            ret = true;
            loadUrl(url);
        }
        return ret;
    }

    @Override
    protected void onVisibilityChanged(View changedView, int visibility) {
        super.onVisibilityChanged(changedView, visibility);
        RuntimeLog.logDebug("onVisibilityChanged() visibility:" + visibility +
                " isShown():" + isShown());

        // Runs once, since mIsFirst is cleared on the first visible change. A URL given to
        // setFirstLoadUrl is used once and cleared; otherwise the default social-game URL is
        // loaded.
        if ((true == mIsFirst) && (isShown())) {
            mIsFirst = false;

            String url = ServiceUrls.getSocialGameAppUrl();
            if (mFirstUrl != null) {
                url = mFirstUrl;
                mFirstUrl = null;
            }
            RuntimeLog.logDebug("onVisibilityChanged() url:" + url);
            this.loadUrlWithCheck(url);
        }
    }

    @Override
    public void reload() {
        String currentUrl = getUrl();
        RuntimeLog.logDebug("reload() currentUrl:" + currentUrl);
        // A missing URL, or a bundled asset page such as the error page the web view client loads,
        // is replaced by a fresh check of the default URL instead of reloading it.
        if (null == currentUrl
                || 0 == currentUrl.length()
                || currentUrl.startsWith("file:///android_asset/")) {
            loadUrlWithCheck(ServiceUrls.getSocialGameAppUrl());
            RuntimeLog.logDebug("loadUrlWithCheck(URLInfo.getSocialGameAddress())");
        } else {
            super.reload();
            RuntimeLog.logDebug("super.reload()");
        }
    }

    public void set(Handler handler, String appId, String iconUrl,
            String keybind, ProgressBar progress, String packageIdentifiers) {

        // The agent is read before super.set, and the suffix is appended to that value.
        String userAgent = getSettings().getUserAgentString();

        super.set(handler, appId, iconUrl, keybind, progress);

        setProgressbarVisibleThreshold(100);

        // Appends a suffix such as " GGEE/2.1 (and-web; 35)" for versionName 2.1 and versionCode
        // 35; the type part depends on the service id. If the package lookup throws, the agent is
        // written back unchanged.
        StringBuffer buffer = new StringBuffer(userAgent);
        try {
            PackageInfo info = getContext().getPackageManager().getPackageInfo(
                    getContext().getPackageName(), PackageManager.GET_META_DATA);
            // service id 12: Amazon build, 14: console build
            if (ServiceFacade.getInstance().getServiceId() == 12) {
                buffer.append(String.format(UA_EXPANSION_FORMAT, info.versionName, UA_TYPE_AMAZON,
                        info.versionCode));
            } else if (ServiceFacade.getInstance().getServiceId() == 14) {
                buffer.append(String.format(UA_EXPANSION_FORMAT, info.versionName, UA_TYPE_CONSOLE,
                        info.versionCode));
            } else {
                buffer.append(String.format(UA_EXPANSION_FORMAT, info.versionName, UA_TYPE_GOOGLE,
                        info.versionCode));
            }
        } catch (Exception e) {
            RuntimeLog.logError("Failed to expasion UA.");
        }

        RuntimeLog.logDebug("set() UA:" + buffer.toString());
        getSettings().setUserAgentString(buffer.toString());

        // Both are read by checkLoadingUrl, dispatchKeyEvent and SocialGameJI, so they must be in
        // place before any URL check or page call.
        mHandler = handler;
        mAppId = appId;

        setWebViewClient(new SocialGameWebViewClient(this, getContext()));

        addJavascriptInterface(new SocialGameJI(), "vividruntime");
    }

    protected void setFirstLoadUrl(String url) {
        mFirstUrl = url;
    }

    /**
     * Methods callable from page JavaScript; each reads the outer view's app id, context or
     * Handler.
     */
    public class SocialGameJI extends JacketView.JI {

        boolean lockOpenPurchase = false;

        public SocialGameJI() {
            super();
        }

        public void AlarmNotification(int notificationID, int time, String message, int bootType) {
            RuntimeLog.logDebug(
                    "SocialGameJI AlarmNotification()"
                    + " notificationID:" + notificationID
                    + " time:" + time
                    + " message:" + message
                    + " bootType:" + bootType);

            try {
                // Only the service's own app id schedules alarms; another id returns at once. If
                // the comparison itself throws, the error is logged and scheduling continues.
                if (true != SocialGameWebView.this.mAppId.equals(ServiceFacade.getInstance().getAppId())) {
                    RuntimeLog.logDebug("trial not support alarm");
                    return;
                }
            } catch(Exception e) {
                RuntimeLog.logErrorWithThrowable("alarm error", e);
            }

            // time is an int but is scaled by 1000 as a long, so 3000000 becomes 3000000000
            // without int overflow. bootType 2 is passed on as 1, and every other value as 0. A
            // negative time removes the alarm with this id.
            if (0 <= time) {
                int boot = 0;
                if (2 == bootType) {
                    boot = 1;
                }
                AlarmScheduler.setAlarm(
                        SocialGameWebView.this.getContext(), (time * 1000L), notificationID,
                        0, boot, message);
            } else {
                AlarmScheduler.removeAlarm(SocialGameWebView.this.getContext(), notificationID);
            }

        }

        public void AlarmNotificationBanner(int notificationID, int time, String message,
                String title, String banner) {
            RuntimeLog.logDebug(
                    "SocialGameJI AlarmNotification()"
                    + " notificationID:" + notificationID
                    + " time:" + time
                    + " message:" + message
                    + " title:" + title
                    + " banner:" + banner);

            // Unlike AlarmNotification, there is no app id check; the banner is keyed by the
            // view's mAppId and the notification id.
            if (0 <= time) {
                AlarmScheduler.setAlarmBanner(
                        SocialGameWebView.this.getContext(), (time * 1000L), notificationID,
                        SocialGameWebView.this.mAppId, message, title, banner);
            } else {
                AlarmScheduler.removeAlarmBanner(
                        SocialGameWebView.this.getContext(), SocialGameWebView.this.mAppId, notificationID);
            }

        }

        public void openPurchaseView(String paymentId, String appId) {
            RuntimeLog.logDebug("SocialGameJI openPurchaseView(String, String)"
                    + " paymentId:" + paymentId + " appId:" + appId);
            // While lockOpenPurchase is set, further calls are ignored. The request goes to the
            // Handler as message 458753 with [paymentId, appId, price], the price fixed at "0"
            // here. A short-lived thread then posts the unlock to the Handler with a 2000 ms
            // delay, so a second call within about two seconds opens nothing.
            if (false == lockOpenPurchase) {
                lockOpenPurchase = true;
                String[] params = new String[3];
                params[0] = paymentId;
                params[1] = appId;
                params[2] = "" + "0";
                SocialGameWebView.this.mHandler.sendMessage(
                        SocialGameWebView.this.mHandler.obtainMessage(458753, params));
                // release the purchase lock after a short delay
                final Thread thread = new Thread(new Runnable() {
                    @Override
                    public final void run() {
                        SocialGameWebView.this.mHandler.postDelayed(new Runnable() {

                            @Override
                            public final void run() {
                                lockOpenPurchase = false;
                            }
                        }, 2000);
                    }
                });
                thread.start();
            }
        }

        public void openPurchaseView(String paymentId, String appId, int price) {
            RuntimeLog.logDebug("SocialGameJI openPurchaseView(String, String, Int)"
                    + " paymentId:" + paymentId + " appId:" + appId + " price:" + price);
            // Same lock, message and delayed unlock as the two-argument form, but with the price
            // as a decimal string, so 120 becomes "120".
            if (false == lockOpenPurchase) {
                lockOpenPurchase = true;
                String[] params = new String[3];
                params[0] = paymentId;
                params[1] = appId;
                try {
                    params[2] = Integer.toString(price);
                } catch (Exception e) {
                    params[2] = "" + "0";
                }
                SocialGameWebView.this.mHandler.sendMessage(
                        SocialGameWebView.this.mHandler.obtainMessage(458753, params));
                // release the purchase lock after a short delay
                final Thread thread = new Thread(new Runnable() {
                    @Override
                    public final void run() {
                        SocialGameWebView.this.mHandler.postDelayed(new Runnable() {

                            @Override
                            public final void run() {
                                lockOpenPurchase = false;
                            }
                        }, 2000);
                    }
                });
                thread.start();
            }
        }

        /**
         * Returns the app id stored by set(), or null before set() has run.
         */
        public String getGameAppId() {
            return SocialGameWebView.this.mAppId;
        }
    }
}
