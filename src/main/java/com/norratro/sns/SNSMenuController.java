/*
 * Drives the game-menu screen. initView is reached through createWebView or createWebViewWithData;
 * it finds the header buttons, the SNS menu view, the social game web view and the overlay
 * container and stores them in fields that later methods and the helper classes read, so it has to
 * run before them. Handler messages arrive in dispatchMessage and open URLs, the purchase view,
 * the tutorial overlay or a view switch. switchView slides between the menu and the game view, and
 * ViewSlideCallbacks swaps visibility while the slide runs. onClick locks the header controls, and
 * ReloadDelayTask with ReloadTask unlocks them about 500 ms later.
 */
package com.norratro.sns;

import android.app.Activity;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.SubMenu;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.galsanix.vividruntime.launcher.AppIcons;
import com.galsanix.vividruntime.launcher.StringIds;
import com.galsanix.vividruntime.launcher.ViewIds;
import com.norratro.config.RegionUrls;
import com.norratro.config.ServiceUrls;
import com.norratro.utils.android.PackageUtils;
import com.norratro.utils.android.RuntimeLog;

import java.io.File;
import java.io.FileInputStream;

public final class SNSMenuController extends GameWebDelegate implements android.view.View.OnClickListener {
    /**
     * Handler given to initView; ReloadDelayTask posts the re-enable step to it and each tutorial
     * view receives it too.
     */
    Handler handler;
    private String gameUrl;
    GameMenuWebView webView;
    SocialGameWebView socialGameWebView;
    SNSView snsView;
    RelativeLayout transparentViewContainer;
    /**
     * Read by ViewSlideCallbacks, where only "landscape" makes a slide-out switch to landscape
     * full-screen. Starts as "portrait" and is replaced from manifest meta-data in initView.
     */
    String socialGameOrientation;
    /**
     * Whether the overlay should be open. It is kept apart from the container's own visibility
     * because slide-out hides the container and onSlideInEnd uses this value to reopen it.
     */
    int transparentViewVisibility;
    private SNSTutorialWebView tutorialWebView;
    /**
     * True from the splash start in createWebViewWithData until SplashFinishCallback clears it;
     * isSplashAnimating returns it.
     */
    boolean splashRunning;
    /**
     * Header drawable ids: the constructor sets the small set, and initView may swap in the medium
     * or large set by screen width.
     */
    private int headerBackground;
    private int headerTopBackground;
    private int circleButtonBackground;
    private int myPageButtonBackground;
    Activity activity;
    private Button myPageButton;
    private Button circleButton;
    private Button topCloseButton;
    View headerDimMask;
    /**
     * Handed to snsView.init, so slide and footer events from the menu view come back into this
     * controller.
     */
    private SlideListener viewSlideCallbacks = new ViewSlideCallbacks(this);

    public SNSMenuController() {
        socialGameOrientation = "portrait";
        transparentViewVisibility = View.VISIBLE;
        tutorialWebView = null;
        splashRunning = false;
        headerBackground = AppIcons.headerBackground;
        headerTopBackground = AppIcons.headerTopBackground;
        circleButtonBackground = AppIcons.circleButtonBackground;
        myPageButtonBackground = AppIcons.myPageButtonBackground;
    }


    /**
     * Enables or disables the four header controls together. Each one is null-checked, so controls
     * that initView has not yet found are skipped. onClick passes false and ReloadTask passes
     * true.
     */
    final void setClickableViewsEnabled(boolean enabled) {
        RuntimeLog.logDebug("clickableViewsSetEnabled() enabled:" + enabled);
        if (myPageButton != null) {
            myPageButton.setEnabled(enabled);
        }
        if (circleButton != null) {
            circleButton.setEnabled(enabled);
        }
        if (topCloseButton != null) {
            topCloseButton.setEnabled(enabled);
        }
        if (headerDimMask != null) {
            headerDimMask.setEnabled(enabled);
        }
    }

    /**
     * Slides to whichever side is not in front. With the game view shown, the menu slides in and a
     * non-empty url loads into the menu web view. Otherwise a non-empty url goes to the game view
     * through loadUrlWithCheck, and the slide-out happens only when that returns true or when url
     * is null or empty. So switchView("") with the game view hidden always slides out.
     */
    private void switchView(String url) {
        RuntimeLog.logDebug("switchView() url:" + url);
        boolean loadBlank = true;
        if (socialGameWebView.isShown()) {
            snsView.viewSlideIn();
            if (url != null && url.length() != 0) {
                webView.loadUrlAddData(url);
            }
        } else {
            if (url != null && url.length() != 0) {
                loadBlank = socialGameWebView.loadUrlWithCheck(url);
            }

            if (loadBlank) {
                snsView.viewSlideOut();
            }
        }
    }

    @Override
    protected final GameMenuWebView initView(Activity activity1, String appId, String url, ProgressBar progressBar,
                                             String currentUrl, boolean flag, Handler handler1, GameHostCallback callback) {
        // Every step sits in one try block: an exception, such as a missing view or a failed
        // package lookup, is dropped, the steps after it are skipped, and whatever webView then
        // holds is returned.
        try {
            activity = activity1;
            webView = super.initView(activity1, appId, url, progressBar, currentUrl, flag, handler1, callback);

            View transmissionBg = getActivity().findViewById(ViewIds.transmissionBg);
            if (transmissionBg != null) {
                webView.setTransmissionBgView(transmissionBg);
            }
            webView.setAddPostData("refererPageCode=1");
            handler = handler1;
            gameUrl = url;

            // pick the header images matching the screen width
            int width = getActivity().getResources().getDisplayMetrics().widthPixels;
            RuntimeLog.logDebug("selectResourceByResolution() width:" + width);
            // Example: a width of 1080 px picks the large set, 600 px the medium set, and 480 px
            // keeps the constructor's small set.
            if (width >= 720) {
                headerBackground = AppIcons.headerBackgroundLarge;
                headerTopBackground = AppIcons.headerTopBackgroundLarge;
                circleButtonBackground = AppIcons.circleButtonBackgroundLarge;
                myPageButtonBackground = AppIcons.myPageButtonBackgroundLarge;
            } else if (width >= 540) {
                headerBackground = AppIcons.headerBackgroundMedium;
                headerTopBackground = AppIcons.headerTopBackgroundMedium;
                circleButtonBackground = AppIcons.circleButtonBackgroundMedium;
                myPageButtonBackground = AppIcons.myPageButtonBackgroundMedium;
            }

            RuntimeLog.logDebug("prepareHeader()");
            getActivity().findViewById(ViewIds.headerTop).setBackgroundResource(headerTopBackground);
            getActivity().findViewById(ViewIds.header).setBackgroundResource(headerBackground);
            // The buttons are kept in fields so onClick can tell the source by reference and
            // setClickableViewsEnabled can lock them.
            myPageButton = (Button) getActivity().findViewById(ViewIds.myPageButton);
            myPageButton.setBackgroundResource(myPageButtonBackground);
            myPageButton.setOnClickListener(this);
            topCloseButton = (Button) getActivity().findViewById(ViewIds.topCloseButton);
            topCloseButton.setOnClickListener(this);
            circleButton = (Button) getActivity().findViewById(ViewIds.circleButton);
            circleButton.setBackgroundResource(circleButtonBackground);
            circleButton.setOnClickListener(this);
            headerDimMask = getActivity().findViewById(ViewIds.headerDimMask);
            headerDimMask.setOnClickListener(this);

            RuntimeLog.logDebug("initBase");
            snsView = (SNSView) getActivity().findViewById(ViewIds.snsView);
            snsView.init(getActivity(), viewSlideCallbacks, progressBar, webView);
            transparentViewContainer = (RelativeLayout) getActivity().findViewById(ViewIds.transparentViewContainer);
            socialGameWebView = (SocialGameWebView) getActivity().findViewById(ViewIds.socialGameWebView);
            socialGameWebView.set(handler1, appId, getOrientation(), url, progressBar, currentUrl);
            socialGameWebView.setActivity(getActivity());

            PackageManager packageManager = activity.getPackageManager();
            // Without GET_META_DATA metaData would be null and the orientation would stay at the
            // default.
            ApplicationInfo applicationInfo = packageManager.getApplicationInfo(activity.getPackageName(), PackageManager.GET_META_DATA);
            if (applicationInfo.metaData != null) {
                // Bundle.getString returns null for a missing key, so this field can become null;
                // the "landscape".equals check in ViewSlideCallbacks then behaves as for portrait.
                socialGameOrientation = applicationInfo.metaData.getString("ggee_social_game_orientation");
            }
            RuntimeLog.logDebug("initBase() mSocialGameOrientaion:" + socialGameOrientation);
            ((TextView) getActivity().findViewById(ViewIds.gameTitle)).setText(currentUrl);
        } catch (Exception e) {

        }

        return webView;
    }

    @Override
    public final GameMenuWebView createWebView(Activity activity, String appId, String url, String currentUrl, Handler handler1, GameHostCallback callback) {
        // Direct launch path: initView runs with flag true, then the splash, my-page button and
        // game info are hidden and the close button is shown. These lookups are outside any try,
        // so a missing view throws to the caller.
        initView(activity, appId, url, (ProgressBar) activity.findViewById(ViewIds.progressBar), currentUrl, true, handler1, callback);
        ((GameMenuSplash) activity.findViewById(ViewIds.gameMenuSplash)).setVisibility(View.GONE);
        ((Button) getActivity().findViewById(ViewIds.myPageButton)).setVisibility(View.GONE);
        ((Button) getActivity().findViewById(ViewIds.topCloseButton)).setVisibility(View.VISIBLE);
        ((LinearLayout) getActivity().findViewById(ViewIds.gameInfoLayout)).setVisibility(View.GONE);
        return webView;
    }

    @Override
    public final GameMenuWebView createWebViewWithData(Activity activity, String appId, String url, String currentUrl, String data, Handler handler1, GameHostCallback callback) {
        // Splash path: after initView with flag false, the splash starts with the title view.
        // splashRunning stays false if any splash step throws.
        initView(activity, appId, url, (ProgressBar) activity.findViewById(ViewIds.progressBar), currentUrl, false, handler1, callback);
        try {
            TextView splashTitle = (TextView) getActivity().findViewById(ViewIds.gameTitle);
            GameMenuSplash splash = (GameMenuSplash) activity.findViewById(ViewIds.gameMenuSplash);
            splash.setFinishListener(new SplashFinishCallback(this));
            splash.set(splashTitle);
            splash.start();
            splashRunning = true;
        } catch (Exception e) {

        }

        return webView;
    }

    @Override
    public final void showGameUpdate() {
        RuntimeLog.logDebug("visibleGameUpdate");
        Button updateButton = (Button) getActivity().findViewById(ViewIds.gameUpdateButton);
        updateButton.setVisibility(View.VISIBLE);

        // One pulse: fadeOut waits 500 ms, then dims from 1.0 to 0.4 over 300 ms. Its end starts
        // fadeIn back to 1.0 over 300 ms, whose end starts fadeOut again, about 1.1 s per cycle.
        AlphaAnimation fadeIn = new AlphaAnimation(0.4F, 1.0F);
        fadeIn.setDuration(300L);
        AlphaAnimation fadeOut = new AlphaAnimation(1.0F, 0.4F);
        fadeOut.setDuration(300L);
        fadeOut.setStartOffset(500L);
        // Each listener holds the other animation, which is what makes the two restart each other.
        fadeIn.setAnimationListener(new FadeInListener(this, updateButton, fadeOut));
        fadeOut.setAnimationListener(new FadeOutListener(this, updateButton, fadeIn));
        updateButton.startAnimation(fadeOut);
    }

    @Override
    public final void setIconResource(int resourceId) {
        ((ImageView) getActivity().findViewById(ViewIds.gameIcon)).setImageResource(resourceId);
    }

    @Override
    public final void hideGameUpdate(Activity activity, String version) {
        RuntimeLog.logDebug("invisibleGameUpdate");
        Button gameUpdateView = (Button) activity.findViewById(ViewIds.gameUpdateButton);
        // Throws if no animation is attached to the button, i.e. when showGameUpdate has not run
        // before this call.
        gameUpdateView.getAnimation().setAnimationListener(new UpdateHideListener(this));
        // After the listener swap the running animation no longer starts its partner, so the pulse
        // stops there; the button is hidden at once.
        gameUpdateView.setVisibility(View.GONE);
    }

    @Override
    public final void dispatchMessage(Message msg) {
        // Routes handler messages by msg.what; codes not listed are ignored, and each case casts
        // msg.obj to the type its sender must supply.
        switch (msg.what) {
            case 7:
                RuntimeLog.logDebug("HANDLER_TYPE_OPEN_URL");

                // When the menu is hidden, switchView("") slides it in if the game view is in
                // front; the URL then loads into the menu web view either way.
                if (!snsView.isShown()) {
                    switchView("");
                }

                webView.loadUrlAddData((String) msg.obj);
                break;

            case 458753:
                RuntimeLog.logDebug("HANDLER_TYPE_OPEN_PURCHASE_VIEW");

                // msg.obj must be a String array with at least three entries, passed in order to
                // onOpenPurchaseView; a shorter array throws.
                String[] msgData = (String[]) msg.obj;
                GameHostCallback callback = getCallback();
                callback.onOpenPurchaseView(msgData[0], msgData[1], msgData[2]);
                break;

            case 458754:
                RuntimeLog.logDebug("HANDLER_TYPE_OPEN_TRANSPARENT_VIEW");

                String url = (String) msg.obj;
                RuntimeLog.logDebug("openTransparentView() url:" + url + " mWeb.isShown():" + webView.isShown());

                // The overlay opens only while the menu is shown; otherwise the message is
                // dropped.
                if (snsView.isShown()) {
                    // Any earlier tutorial view is removed but not destroyed; only the newest is
                    // tracked for onDestroy.
                    transparentViewContainer.removeAllViews();
                    tutorialWebView = new SNSTutorialWebView(getContext());
                    LinearLayout.LayoutParams viewParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);
                    // The tutorial web view is added first, so it is child 0, which
                    // dispatchKeyDown relies on; the spinner comes second.
                    transparentViewContainer.addView(tutorialWebView, viewParams);
                    ProgressBar progressBar = new ProgressBar(getContext(), null, android.R.attr.progressBarStyleLargeInverse);
                    android.widget.RelativeLayout.LayoutParams barParams = new android.widget.RelativeLayout.LayoutParams(android.widget.RelativeLayout.LayoutParams.WRAP_CONTENT, android.widget.RelativeLayout.LayoutParams.WRAP_CONTENT);
                    // Centres the spinner over the tutorial view.
                    barParams.addRule(android.widget.RelativeLayout.CENTER_IN_PARENT);
                    transparentViewContainer.addView(progressBar, barParams);
                    tutorialWebView.set2(handler, getAppId(), getOrientation(), gameUrl, url, progressBar, getVersion());
                    transparentViewContainer.setVisibility(View.VISIBLE);
                    // Recording VISIBLE lets onSlideInEnd reopen the overlay after a round trip to
                    // the game view.
                    transparentViewVisibility = View.VISIBLE;
                    transparentViewContainer.requestFocus();
                }
                break;

            case 458755:
                RuntimeLog.logDebug("HANDLER_TYPE_CLOSE_TRANSPARENT_VIEW");

                url = (String) msg.obj;
                RuntimeLog.logDebug("closeTransparentView() url:" + url);
                transparentViewContainer.setVisibility(View.GONE);
                // Recording GONE keeps onSlideInEnd from reopening it; focus goes back to the
                // menu, which then loads the URL from msg.obj.
                transparentViewVisibility = View.GONE;
                snsView.requestFocus();
                webView.loadUrlAddData(url);
                break;

            case 393218:
                RuntimeLog.logDebug("HANDLER_TYPE_FOOTER_HIGHLIGHT");

                snsView.changeFooterImgHighlight((String) msg.obj);
                break;

            case 393219:
                RuntimeLog.logDebug("HANDLER_TYPE_FOOTER_CHECK_VISIBLE_URL");

                snsView.checkFooterVisibleUrlPatterns((String) msg.obj);
                break;

            case 393217:
                RuntimeLog.logDebug("HANDLER_TYPE_VIEW_SWITCH");

                // msg.obj is the URL for switchView; null or empty switches sides without loading
                // anything.
                switchView((String) msg.obj);
                break;
        }
    }

    @Override
    public final void dispatchKeyDown(KeyEvent keyEvent) {
        // Key events go to the front-most layer, checked in order: the overlay's tutorial view
        // (child 0), the menu web view, the game web view, then the SNS view itself.
        if (transparentViewContainer.isShown()) {
            transparentViewContainer.getChildAt(0).dispatchKeyEvent(keyEvent);
        } else if (webView.isShown()) {
            webView.dispatchKeyEvent(keyEvent);
        } else if (socialGameWebView.isShown()) {
            socialGameWebView.dispatchKeyEvent(keyEvent);
        } else {
            snsView.dispatchKeyEvent(keyEvent);
        }
    }

    @Override
    public final void addMenuItems(SubMenu subMenu) {
        RuntimeLog.logDebug("addSubMenu");
        // The item is added only for a non-social game whose loader mode is 0 or 2.
        if (!isSocialGame() && (PackageUtils.getLoaderMode(getContext(), null) == 0 || PackageUtils.getLoaderMode(getContext(), null) == 2)) {
            subMenu.add(0, 0xa, 0, StringIds.menuItemTitle);
        }
    }

    @Override
    public final void setIconFromFile(String iconPath) {
        // An exception from opening, reading or closing the file is caught and only logged.
        try {
            ImageView iconView = (ImageView) getActivity().findViewById(ViewIds.gameIcon);
            File iconFile = new File(iconPath);
            FileInputStream fis = new FileInputStream(iconFile);
            Bitmap iconBitmap = BitmapFactory.decodeStream(fis);
            fis.close();
            iconView.setImageBitmap(iconBitmap);
        } catch (Exception e) {
            RuntimeLog.logDebug("setIcon error path:" + iconPath);
        }
    }

    @Override
    public final void setPlayButtonEnabled(boolean visible) {
        try {
            RuntimeLog.logDebug("setPlayGameClickable:" + visible);
            ((Button) getActivity().findViewById(ViewIds.playGameButton)).setEnabled(visible);
        } catch (Exception e) {

        }
    }

    @Override
    public final void reloadWebView() {
        // Reloads whichever side is in front: the menu web view when the SNS view is shown,
        // otherwise the game web view if it still exists.
        if (snsView.isShown()) {
            webView.reload();
        } else {
            if (socialGameWebView != null) {
                socialGameWebView.reload();
            }
        }
    }

    @Override
    protected final boolean isSplashAnimating() {
        return splashRunning;
    }

    @Override
    protected final void onDirectGame() {
        // Switches the splash to its direct-game mode; any exception, such as a missing splash
        // view, is ignored.
        try {
            GameMenuSplash splash = (GameMenuSplash) getActivity().findViewById(ViewIds.gameMenuSplash);
            splash.setDirectGame();
        } catch (Exception e) {

        }
    }

    @Override
    protected final void onSplashEnd() {
        try {
            // Detaches the title view from the splash. Unlike onDirectGame, failures here are
            // logged. It uses the stored activity, so initView must have run.
            GameMenuSplash splash = (GameMenuSplash) activity.findViewById(ViewIds.gameMenuSplash);
            splash.set(null);
        } catch (Exception e) {
            RuntimeLog.logException(e);
        }
    }

    @Override
    public final void onResume() {
        // The lifecycle hooks only log; no view state changes on resume, pause or stop.
        RuntimeLog.logVerbose("onResume()");
    }

    @Override
    public final void onPause() {
        RuntimeLog.logVerbose("onPause()");
    }

    @Override
    public final void onStop() {
        RuntimeLog.logVerbose("onStop()");
    }

    @Override
    public final void onClick(View view) {
        // Locking first means further taps on any header control are ignored until ReloadTask
        // turns them back on about 500 ms later, whichever control was tapped.
        setClickableViewsEnabled(false);
        if (view == myPageButton) {
            RuntimeLog.logDebug("onClick() mMyPageButton");
            if (!snsView.isShown()) {
                snsView.viewSlideIn();
            }
            // My-page slides the menu in if it is hidden, then loads the my-page path under the
            // jacket URL from RegionUrls.
            webView.loadUrlAddData(RegionUrls.getInstance().getJacketUrl(2) + "jacket/mypage/");
        } else if (view == circleButton) {
            RuntimeLog.logDebug("onClick() mCircleButton");
            if (!snsView.isShown()) {
                // Unlike my-page, this goes through switchView, so the menu slides in from the
                // game view before the circle top page loads.
                switchView("");
            }
            webView.loadUrlAddData(ServiceUrls.getCircleTopUrl());
        } else if (view == topCloseButton) {
            RuntimeLog.logDebug("onClick() mTopCloseButton");
            getCallback().onStopRequested();
        } else if (view == headerDimMask) {
            RuntimeLog.logDebug("onClick() mHeaderDimMask");
            // The dim mask is shown while the footer menu is open; tapping it closes that menu.
            snsView.footerMenuClose();
        }
        // re-enable the header controls after a short delay
        (new Thread(new ReloadDelayTask(this))).start();
    }

    @Override
    public final void onDestroy() {
        RuntimeLog.logVerbose("onDestroy()");
        // Each web view is stopped, stripped of its clients and destroyed, and its field is nulled
        // so a second call skips it. An exception at any step is logged, and the views after it
        // are skipped.
        try {
            if (webView != null) {
                webView.stopLoading();
                webView.setWebChromeClient(null);
                webView.setWebViewClient(null);
                webView.destroy();
                webView = null;
            }
            if (socialGameWebView != null) {
                socialGameWebView.stopLoading();
                socialGameWebView.setWebChromeClient(null);
                socialGameWebView.setWebViewClient(null);
                socialGameWebView.destroy();
                socialGameWebView = null;
            }
            if (tutorialWebView != null) {
                tutorialWebView.stopLoading();
                tutorialWebView.setWebChromeClient(null);
                tutorialWebView.setWebViewClient(null);
                tutorialWebView.destroy();
                tutorialWebView = null;
            }
        } catch (Exception ex) {
            RuntimeLog.logError("onDestroy() e:" + ex.toString());
        }
    }
}
