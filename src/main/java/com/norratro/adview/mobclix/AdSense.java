/*
 * Manages two Mobclix ad views inside a RelativeLayout, a banner at index 0 and a 300x250 ad at
 * index 1, and serves SizeProvider calls for whichever index setAdType last selected. Callers pick
 * a type, then set layout flags, timings and visibility. Layout and visibility changes are posted
 * to the handler and applied there. A visibility request calls getAd and applyLayout, which builds
 * the in and out animations and marks the view pending; the view slides or fades in once the SDK
 * reports a load. Showing can arm a per-view Timer whose FadeoutTask hides the view, and hiding
 * plays the out animation, whose AdHideListener stops the view at its end.
 */
package com.norratro.adview.mobclix;

import android.content.Context;
import android.os.Handler;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.RelativeLayout;

import com.norratro.adview.SizeProvider;
import com.norratro.utils.android.RuntimeLog;
import com.mobclix.android.sdk.MobclixAdView;
import com.mobclix.android.sdk.MobclixAdViewListener;
import com.mobclix.android.sdk.MobclixFullScreenAdView;
import com.mobclix.android.sdk.MobclixFullScreenAdViewListener;

import java.util.Timer;

public class AdSense extends RelativeLayout implements SizeProvider, MobclixAdViewListener, MobclixFullScreenAdViewListener {
    /**
     * Kept for scaledDensity, which setAdActivityType multiplies into the ad size in pixels.
     */
    private DisplayMetrics displayMetrics;
    /**
     * Only preloadFullScreenAd reads this, and it does nothing while the field is null.
     */
    private MobclixFullScreenAdView fullScreenAdView;

    // ================ properties ================
    int[] layoutFlags;
    /**
     * Delay in milliseconds before a shown view hides itself, per index; 0 means showView arms no
     * fadeout timer.
     */
    private long[] fadeoutTimes;

    // ================ base ================
    private int screenWidth;
    /**
     * Screen size in pixels is read once in the constructor and is not refreshed in this class;
     * computeLayout positions against it.
     */
    private int screenHeight;
    /**
     * Created in the constructor, so it posts to the looper of the thread that built this view;
     * layout, visibility and fadeout work all run through it.
     */
    Handler handler;
    /**
     * Current view index, 0 or 1, chosen by setAdActivityType. Every SizeProvider call works on
     * this view, so call setAdType first to pick the view.
     */
    int adType;

    /**
     * Ad size in pixels for the current type, set by setAdActivityType; both stay 0 until a type
     * is chosen, so applyLayout before setAdType gives a 0x0 view.
     */
    private int adWidth;
    private int adHeight;

    /**
     * Per-index animations built by applyLayout; showView and hideView use them, so applyLayout
     * must run for an index before it is shown or hidden.
     */
    private Animation[] inAnimations;
    private Animation[] outAnimations;

    /**
     * Index 0 is the banner view and index 1 the 300x250 view; adType and every per-index array
     * share these indices.
     */
    MobclixAdView[] adViews;

    // ================ property ================
    private int[] failCounts;
    /**
     * Retries allowed in onFailedLoad before the view is stopped; a successful load or stopView
     * resets the count.
     */
    private static final int REFRESH_FAIL_MAX = 4;
    /**
     * True from the in animation until the out animation starts or the view is stopped; showView
     * and hideView check it so an animation is not repeated.
     */
    private boolean[] shown;
    /**
     * Set by applyLayout and cleared by showView or hideView; while set, onSuccessfulLoad shows a
     * visible view and onFailedLoad stops the view instead of retrying.
     */
    private boolean[] pendingShow;
    /**
     * Set on each successful load and not cleared in this class; lets scheduleVisibilityUpdate
     * show a view at once instead of waiting for a load.
     */
    boolean[] loaded;

    // ================ visibility ================
    int visibilityStates[];

    // ================ fade out ================
    private Timer[] fadeoutTimers;
    /**
     * Timer and task are created together in showView and cancelled together in cancelFadeout;
     * null means no fadeout is pending.
     */
    private FadeoutTask[] fadeoutTasks;

    // ==================================================================================
    /**
     * Builds both ad views, hidden, sized by the screen until a type and a layout are chosen.
     */
    public AdSense(Context context) {
        super(context);
        displayMetrics = context.getResources().getDisplayMetrics();
        screenWidth = displayMetrics.widthPixels;
        screenHeight = displayMetrics.heightPixels;
        handler = new Handler();
        layoutFlags = new int[2];
        fadeoutTimes = new long[2];
        inAnimations = new Animation[2];
        outAnimations = new Animation[2];
        failCounts = new int[2];
        shown = new boolean[2];
        pendingShow = new boolean[2];
        loaded = new boolean[2];
        // -1 means no visibility change is pending; scheduleVisibilityUpdate resets each entry to
        // it after applying a change.
        visibilityStates = new int[] { -1, -1 };
        fadeoutTimers = new Timer[2];
        fadeoutTasks = new FadeoutTask[2];
        adViews = new MobclixAdView[2];
        // Both views are created up front, so switching type only changes adType; each starts
        // hidden with 0x0 params until applyLayout gives it a size.
        for (int i = 0; i < 2; i++) {
            adViews[i] = new MobclixAdView(context);
            // Load results for both views come back to onSuccessfulLoad and onFailedLoad, which
            // tell the views apart by identity.
            adViews[i].addMobclixAdViewListener(this);
            adViews[i].setVisibility(View.INVISIBLE);
            addView(adViews[i], new LayoutParams(0, 0));
        }
    }

    // ==================================================================================
    /**
     * keywords and query for ad requests
     */
    @Override
    public String keywords() {
        // Fixed strings returned for every request, whatever the current type.
        return "VIVIDRuntime";
    }

    @Override
    public String query() {
        return "query";
    }
    
    public final void preloadFullScreenAd() {
        // Preload the full screen ad.
        if (fullScreenAdView != null) {
            RuntimeLog.logDebug("AdSense preloadFullAdView");
            fullScreenAdView.requestAd();
        }
    }

    // ==================================================================================
    /**
     * int getAdVisibility()
     * [Detail]
     * Get whether the current ad is visible or about to be shown
     * [Return]
     * 1 : Visible or about to be shown
     * 0 : Not visible
     * -32768 : Error
     */
    @Override
    public final int getAdVisibility() {
        int r = 0;
        try {
            // A pending VISIBLE request counts as visible, so the answer is already 1 between
            // setAdVisibility(1) and the posted update that makes the view visible.
            if (adViews[adType].getVisibility() == View.VISIBLE || visibilityStates[adType] == View.VISIBLE) {
                r = 1;
            }
        } catch (Exception e) {
            r = -32768;
            RuntimeLog.logError("AdSense getAdVisibility: " + e.toString());
        }
        return r;
    }

    /**
     * int setAdType(int type)
     * [Arguments]
     * type : Ad size
     * [Detail]
     * Select the ad size
     * 1 : Banner ad (320x50)
     * 3 : 300x250 ad
     * [Return]
     * 0 : Success
     * -2 : Not supported
     * -32768 : Error
     */
    @Override
    public final int setAdType(int type) {
        // Any type other than 1 or 3 returns -2 and leaves adType and the size unchanged.
        int r = -2;
        switch (type) {
        case 1:
        case 3:
            r = setAdActivityType(type);
            break;
        }
        return r;
    }

    /**
     * int setAdValue(int name, int value)
     * [Arguments]
     * name : Name to be set
     * value : Value to be set
     * [Detail]
     * Set a value of the current ad
     * 0x3100 : Layout position flags
     * 0x3200 : Test mode, 0 (false) or 1 (true)
     * 0x3300 : Refresh time
     * 0x3301 : Fadeout time
     * [Return]
     * 0 : Success
     * -2 : Not supported
     * -5 : Invalid value
     * -32768 : Error
     */
    @Override
    public final int setAdValue(int name, int value) {
        int r = 0;
        try {
            switch (name) {
            case 0x3100:
                // Accepted values are combined position flags: 3 is top|left, 5 top|right, 10
                // bottom|left, 12 bottom|right, 33 top|hcenter and 40 bottom|hcenter.
                switch (value) {
                case 3:
                case 5:
                case 10:
                case 12:
                case 33:
                case 40:
                    break;
                // 18, 20 and 48 are vcenter combined with left, right and hcenter; with the banner
                // current they return -2 and are not stored.
                case 18:
                case 20:
                case 48:
                    // vertically centered positions are only for the 300x250 ad
                    if (adType != 1) {
                        r = -2;
                    }
                    break;
                default:
                    r = -5;
                    break;
                }
                // Only a changed value is stored and posted, so repeating the current layout
                // neither re-runs applyLayout nor sets pendingShow again.
                if (r == 0 && layoutFlags[adType] != value) {
                    layoutFlags[adType] = value;
                    // The runnable reads adType when it runs, not when it is posted, so it lays
                    // out whichever view is current at that moment.
                    handler.post(new Runnable() {
                        public void run() {
                            try {
                                if (adViews[adType] != null) {
                                    applyLayout(layoutFlags[adType], adViews[adType]);
                                }
                            } catch (Exception e) {
                                RuntimeLog.logError("layout cange failed: " + e.toString());
                            }
                            AdSense.this.invalidate();
                        }
                    });
                }
                break;
            case 0x3200:
                // Only 0 and 1 are accepted; any other value gives -5 and leaves test mode as it
                // was.
                if (value == 0) {
                    adViews[adType].setTestMode(false);
                } else if (value == 1) {
                    adViews[adType].setTestMode(true);
                } else {
                    r = -5;
                }
                break;
            case 0x3300:
                // The int value is widened to a long number of milliseconds; negative values give
                // -5.
                r = setRefreshInterval(value);
                break;
            case 0x3301:
                r = setFadeoutTime(value);
                break;
            default:
                r = -2;
                break;
            }
        } catch (Exception e) {
            // Any exception thrown in the switch maps to -32768 and is logged.
            r = -32768;
            RuntimeLog.logError("AdSense setAdValues: " + e.toString());
        }
        return r;
    }

    // ==================================================================================

    /**
     * [Arguments]
     * layout : Position flags
     * 1 : top, 8 : bottom, 0x10 : vertical center
     * 2 : left, 4 : right, 0x20 : horizontal center
     * adView : View to be laid out
     * [Detail]
     * Lays out the ad view at the given position with the current ad size
     * and prepares its in and out animations.
     * [Return]
     * 0 : Success
     * -1 : Invalid params
     */
    public final int applyLayout(int layout, View adView) {
        int r = 0;
        int layoutType = -1;
        int alignX = -1;
        int alignY = -1;
        // Bottom and vcenter rows are tested before top, so flags holding several vertical bits
        // resolve to the first match; e.g. 11 (top|bottom|left) gives bottom left. layoutType is 8
        // for any non-top row and 1 for top, and only the banner animation reads it.
        if ((layout & 8) != 0 && (layout & 2) != 0) {
            layoutType = 8;
            alignX = RelativeLayout.ALIGN_PARENT_LEFT;
            alignY = RelativeLayout.ALIGN_PARENT_BOTTOM;
        } else if ((layout & 8) != 0 && (layout & 0x20) != 0) {
            layoutType = 8;
            alignX = RelativeLayout.CENTER_HORIZONTAL;
            alignY = RelativeLayout.ALIGN_PARENT_BOTTOM;
        } else if ((layout & 8) != 0 && (layout & 4) != 0) {
            layoutType = 8;
            alignX = RelativeLayout.ALIGN_PARENT_RIGHT;
            alignY = RelativeLayout.ALIGN_PARENT_BOTTOM;
        } else if ((layout & 0x10) != 0 && (layout & 2) != 0) {
            layoutType = 8;
            alignX = RelativeLayout.ALIGN_PARENT_LEFT;
            alignY = RelativeLayout.CENTER_VERTICAL;
        } else if ((layout & 0x10) != 0 && (layout & 0x20) != 0) {
            layoutType = 8;
            alignX = RelativeLayout.CENTER_HORIZONTAL;
            alignY = RelativeLayout.CENTER_VERTICAL;
        } else if ((layout & 0x10) != 0 && (layout & 4) != 0) {
            layoutType = 8;
            alignX = RelativeLayout.ALIGN_PARENT_RIGHT;
            alignY = RelativeLayout.CENTER_VERTICAL;
        } else if ((layout & 1) != 0 && (layout & 2) != 0) {
            layoutType = 1;
            alignX = RelativeLayout.ALIGN_PARENT_LEFT;
            alignY = RelativeLayout.ALIGN_PARENT_TOP;
        } else if ((layout & 1) != 0 && (layout & 0x20) != 0) {
            layoutType = 1;
            alignX = RelativeLayout.CENTER_HORIZONTAL;
            alignY = RelativeLayout.ALIGN_PARENT_TOP;
        } else if ((layout & 1) != 0 && (layout & 4) != 0) {
            layoutType = 1;
            alignX = RelativeLayout.ALIGN_PARENT_RIGHT;
            alignY = RelativeLayout.ALIGN_PARENT_TOP;
        } else {
            // Flags without a matching vertical and horizontal pair, such as 0 or 2 alone, end
            // here without touching the view, its animations or pendingShow.
            RuntimeLog.logError("Invalid params");
            return -1;
        }
        RuntimeLog.logVerbose("Set view size(" + adWidth + "," + adHeight + ")");
        // The size comes from the current type, not from adView, so callers pass the view at
        // adType for the two to match.
        LayoutParams adParams = new LayoutParams(adWidth, adHeight);
        adParams.addRule(alignX);
        adParams.addRule(alignY);
        // Replacing the 0x0 params from the constructor is what gives the view its on-screen size
        // and alignment.
        updateViewLayout(adView, adParams);
        Animation inAni = null;
        Animation outAni = null;
        try {
            // The slide distance is the ad height; e.g. with adHeight 75 in a bottom layout the
            // banner moves from 75 px below its place up to 0, and top layouts use -75.
            int offset = adHeight;
            switch (adType) {
            case 0:
                // banner slides in from the bottom edge unless placed at the top
                if (layoutType == 8) {
                    inAni = new TranslateAnimation(0, 0, offset, 0);
                    outAni = new TranslateAnimation(0, 0, 0, offset);
                } else {
                    inAni = new TranslateAnimation(0, 0, -offset, 0);
                    outAni = new TranslateAnimation(0, 0, 0, -offset);
                }
                inAni.setDuration(200);
                outAni.setDuration(200);
                break;
            case 1:
                // The 300x250 ad fades in place instead of sliding, so its animation does not
                // depend on layoutType.
                inAni = new AlphaAnimation(0, 1);
                outAni = new AlphaAnimation(1, 0);
                inAni.setDuration(300);
                outAni.setDuration(300);
                break;
            }
            inAnimations[adType] = inAni;
            outAnimations[adType] = outAni;
        } catch (Exception e) {
            RuntimeLog.logError("set animation failed." + e.toString());
        }
        // Set on every successful layout; for a view already shown, showView still returns early
        // because shown is set.
        pendingShow[adType] = true;
        return r;
    }

    /**
     * int getAdRect(int[] size)
     * [Arguments]
     * size : Array of best size with coordinates
     * 0 : x position (upper left)
     * 1 : y position (upper left)
     * 2 : x size
     * 3 y size
     * [Detail]
     * This API get the best layout size and position information
     * [Return]
     * 0 : Success
     * -1 : Invalid params
     * -32768 : Error
     */
    @Override
    public final int getAdRect(int[] size) {
        return computeLayout(size);
    }

    /**
     * int setAdVisibility(int type)
     * [Arguments]
     * type : Type of event to be occurred
     * [Detail]
     * AdView SDK notifies the extension view that the visibility event has occurred.
     * The visibility attribute plays a role of control whether to render the view on the screen or not.
     * 0 : Ad image disappears
     * 1 : Ad image appears
     * [Return]
     * 0 : Success
     * -5 : Invalid value
     * -32768 : Error
     */
    @Override
    public final int setAdVisibility(int type) {
        int r = 0;
        try {
            // Only the wanted state is recorded here and applied by the posted update; a request
            // that matches the view's current state or an equal pending request posts nothing.
            if (type == 0) {
                if (adViews[adType].getVisibility() == View.VISIBLE && visibilityStates[adType] != View.INVISIBLE) {
                    visibilityStates[adType] = View.INVISIBLE;
                    scheduleVisibilityUpdate();
                }
            } else if (type == 1) {
                if (adViews[adType].getVisibility() == View.INVISIBLE && visibilityStates[adType] != View.VISIBLE) {
                    visibilityStates[adType] = View.VISIBLE;
                    scheduleVisibilityUpdate();
                }
            } else {
                r = -5;
            }
        } catch (Exception e) {
            r = -32768;
            RuntimeLog.logError("AdSense setAdVisibility: " + e.toString());
        }
        return r;
    }

    // ==================================================================================
    // ============== implements ==============
    // MobclixAdViewListener ///////////////
    @Override
    public void onSuccessfulLoad(MobclixAdView adView) {
        int viewType;
        RuntimeLog.logDebug("The ad request was successful!");
        // The view is matched by identity; a view not owned by this layout is ignored.
        if (adView == adViews[0]) {
            viewType = 0;
        } else if (adView == adViews[1]) {
            viewType = 1;
        } else {
            RuntimeLog.logDebug("onSuccessfulLoad::unknown view");
            return;
        }
        RuntimeLog.logDebug("onSuccessfulLoad viewType=" + viewType);
        // A success resets the retry budget, so each run of consecutive failures gets up to four
        // retries.
        loaded[viewType] = true;
        failCounts[viewType] = 0;
        // Shows only when applyLayout has marked the view pending and scheduleVisibilityUpdate has
        // made it visible; a load while the view is hidden only sets loaded.
        if (pendingShow[viewType] && adViews[viewType].getVisibility() == View.VISIBLE) {
            RuntimeLog.logDebug("onSuccessfulLoad::visibleAnimation");
            showView(viewType);
        }
    }

    @Override
    public void onAdClick(MobclixAdView adView) {
        RuntimeLog.logDebug("Ad clicked!");
    }

    @Override
    public boolean onOpenAllocationLoad(MobclixAdView adView, int openCode) {
        RuntimeLog.logDebug("The ad request returned open allocation code: " + openCode);
        return false;
    }

    @Override
    public void onCustomAdTouchThrough(MobclixAdView adView, String arg1) {
        RuntimeLog.logDebug("The custom ad responded with '" + arg1 + "' when touched!");
    }

    @Override
    public void onFailedLoad(MobclixAdView adView, int errorCode) {
        int viewType = 0;
        RuntimeLog.logDebug("The ad request failed with error code: " + errorCode);
        if (adView == adViews[0]) {
            viewType = 0;
        } else if (adView == adViews[1]) {
            viewType = 1;
        } else {
            RuntimeLog.logDebug("onSuccessfulLoad::unknown view");
            return;
        }
        // Retries only for a visible view whose pending show has been cleared and that has failed
        // fewer than four times in a row; e.g. with failCounts at 3 a failure retries and makes it
        // 4, and the next failure stops the view.
        if (!pendingShow[viewType] && adViews[viewType].getVisibility() == View.VISIBLE && failCounts[viewType] < REFRESH_FAIL_MAX) {
            failCounts[viewType]++;
            try {
                adViews[viewType].resume();
                adViews[viewType].getAd();
            } catch (Exception e) {
                RuntimeLog.logError("Get new_ad failed.");
            }
        } else {
            // Every other failure stops the view: hidden, paused and with its retry count reset;
            // pendingShow stays set, so a later load can still show it once it is visible again.
            stopView(viewType);
        }
    }

    // ////////////////////////////////
    // MobclixFullScreenAdViewListener ///////////////
    @Override
    public void onDismissAd(MobclixFullScreenAdView adView) {
        // The full screen callbacks only log and change no state in this class.
        RuntimeLog.logDebug("AdSense FullScreen Dismiss");
    }

    @Override
    public void onFailedLoad(MobclixFullScreenAdView adView, int errCode) {
        RuntimeLog.logDebug("AdSense FullScreen Failed Load code:" + errCode);
    }

    @Override
    public void onFinishLoad(MobclixFullScreenAdView adView) {
        RuntimeLog.logDebug("AdSense FullScreen Finish Load");
    }

    @Override
    public void onPresentAd(MobclixFullScreenAdView adView) {
        RuntimeLog.logDebug("AdSense FullScreen Present");
    }

    // ================ Logic ================
    private int computeLayout(int[] rect) {
        // Follows the same flag order as applyLayout but computes screen coordinates instead of
        // layout rules; e.g. a 480x800 screen with a 480x75 banner at bottom|hcenter (40) gives x
        // = 240 - 240 = 0 and y = 800 - 75 = 725.
        int r = 0;
        try {
            int x = -1;
            int y = -1;
            if ((layoutFlags[adType] & 8) != 0
                    && (layoutFlags[adType] & 2) != 0) {
                // bottom, left
                x = 0;
                y = screenHeight - adHeight;
            } else if ((layoutFlags[adType] & 8) != 0
                    && (layoutFlags[adType] & 0x20) != 0) {
                // bottom, horizontal center
                x = screenWidth / 2 - adWidth / 2;
                y = screenHeight - adHeight;
            } else if ((layoutFlags[adType] & 8) != 0
                    && (layoutFlags[adType] & 4) != 0) {
                // bottom, right
                x = screenWidth - adWidth;
                y = screenHeight - adHeight;
            } else if ((layoutFlags[adType] & 0x10) != 0
                    && (layoutFlags[adType] & 2) != 0) {
                // vertical center, left
                x = 0;
                // Each half is truncated separately; e.g. screen height 800 and ad height 375 give
                // y = 400 - 187 = 213.
                y = screenHeight / 2 - adHeight / 2;
            } else if ((layoutFlags[adType] & 0x10) != 0
                    && (layoutFlags[adType] & 0x20) != 0) {
                // vertical center, horizontal center
                x = screenWidth / 2 - adWidth / 2;
                y = screenHeight / 2 - adHeight / 2;
            } else if ((layoutFlags[adType] & 0x10) != 0
                    && (layoutFlags[adType] & 4) != 0) {
                // vertical center, right
                x = screenWidth - adWidth;
                y = screenHeight / 2 - adHeight / 2;
            } else if ((layoutFlags[adType] & 1) != 0
                    && (layoutFlags[adType] & 2) != 0) {
                // top, left
                x = 0;
                y = 0;
            } else if ((layoutFlags[adType] & 1) != 0
                    && (layoutFlags[adType] & 0x20) != 0) {
                // top, horizontal center
                x = screenWidth / 2 - adWidth / 2;
                y = 0;
            } else if ((layoutFlags[adType] & 1) != 0
                    && (layoutFlags[adType] & 4) != 0) {
                // top, right
                x = screenWidth - adWidth;
                y = 0;
            } else {
                RuntimeLog.logError("Invalid params");
                // Returns before writing, so the caller's array is left as it was.
                return -1;
            }
            // rect needs at least four elements; a shorter or null array falls into the catch and
            // returns -32768.
            rect[0] = x;
            rect[1] = y;
            rect[2] = adWidth;
            rect[3] = adHeight;
        } catch (Exception e) {
            r = -32768;
            RuntimeLog.logError("get layout failed." + e.toString());
        }
        return r;
    }

    private void scheduleVisibilityUpdate() {
        // Runs on the handler thread, applies the state setAdVisibility recorded, and acts on
        // adType as it is when the runnable runs.
        handler.post(new Runnable() {
            @Override
            public void run() {
                int viewType = adType;
                if (adViews == null) {
                    return;
                }
                try {
                    RuntimeLog.logVerbose("[TYPE=" + viewType + "] visibleChangeView");
                    // Hides only while the view is still visible; if it is already invisible, the
                    // request is simply cleared below.
                    if (adViews[viewType].getVisibility() == View.VISIBLE && visibilityStates[viewType] == View.INVISIBLE) {
                        RuntimeLog.logVerbose("[TYPE=" + viewType + "] start invisibleAnimation()");
                        AdSense.this.hideView(viewType);
                    } else if (visibilityStates[viewType] == View.VISIBLE) {
                        // Requests an ad and makes the view visible before laying it out, so
                        // applyLayout sets pendingShow and builds the animations that showView
                        // needs.
                        adViews[viewType].getAd();
                        adViews[viewType].setVisibility(View.VISIBLE);
                        applyLayout(layoutFlags[viewType], adViews[viewType]);
                        // If no ad has loaded yet, showing waits for onSuccessfulLoad, which sees
                        // pendingShow and the now visible view.
                        if (loaded[viewType]) {
                            RuntimeLog.logVerbose("[TYPE=" + viewType + "] start visibleAnimation()");
                            AdSense.this.showView(viewType);
                        }
                    }
                    // Resetting to -1 lets setAdVisibility accept the next request, since its
                    // guards reject a state equal to the one pending.
                    visibilityStates[viewType] = -1;
                } catch (Exception e) {
                    RuntimeLog.logError("visibility cange failed: " + e.toString());
                }
                AdSense.this.invalidate();
            }
        });
    }

    /**
     * cancel fadeout timer
     */
    private void cancelFadeout(int viewType) {
        // Cancelling the task drops a pending hide and cancelling the Timer ends its thread; both
        // are nulled so showView makes new ones, because a cancelled Timer cannot schedule again.
        try {
            if (fadeoutTasks[viewType] != null) {
                fadeoutTasks[viewType].cancel();
                fadeoutTasks[viewType] = null;
            }
            if (fadeoutTimers[viewType] != null) {
                fadeoutTimers[viewType].cancel();
                fadeoutTimers[viewType] = null;
            }
        } catch (Exception e) {
            RuntimeLog.logError("FadeoutTimer cancel failed." + e.toString());
        }
    }

    private int setFadeoutTime(long millis) {
        int r = -2;
        // 0 is accepted and keeps showView from arming a timer; negative values give -5 and keep
        // the previous time.
        if (millis >= 0) {
            try {
                fadeoutTimes[adType] = millis;
                r = 0;
            } catch (Exception e) {
                RuntimeLog.logError("AdSense set fadeout time failed." + e.toString());
            }
        } else {
            r = -5;
        }
        return r;
    }

    private int setRefreshInterval(long millis) {
        int r = -2;
        if (millis >= 0) {
            try {
                // Passed straight to the SDK as the current view's refresh time; only negative
                // values are rejected here.
                adViews[adType].setRefreshTime(millis);
                r = 0;
            } catch (Exception e) {
                RuntimeLog.logError("SetRefreshTime() failed.");
            }
        } else {
            r = -5;
        }
        return r;
    }

    private int setAdActivityType(int type) {
        int r = 0;
        try {
            switch (type) {
            case 1:
                adType = 0;
                // Sizes are scaled by scaledDensity and truncated to whole pixels; e.g.
                // scaledDensity 1.5 gives 480x75 for the banner and 450x375 for the 300x250 ad.
                adWidth = (int) (320 * displayMetrics.scaledDensity);
                adHeight = (int) (50 * displayMetrics.scaledDensity);
                break;
            case 3:
                adType = 1;
                adWidth = (int) (300 * displayMetrics.scaledDensity);
                adHeight = (int) (250 * displayMetrics.scaledDensity);
                break;
            default:
                r = -2;
                break;
            }
        } catch (Exception e) {
            r = -32768;
            RuntimeLog.logError("AdSense setAdActivTyep: " + e.toString());
        }
        return r;
    }

    /**
     * stopAll()
     * Stops and hides all ad views.
     * 
     * @return void
     */
    public final void stopAll() {
        // Stops each view as stopView does; an exception on view 0 breaks the loop and leaves view
        // 1 as it was.
        for (int i = 0; i < 2; i++) {
            try {
                cancelFadeout(i);
                adViews[i].pause();
                adViews[i].clearAnimation();
                adViews[i].setVisibility(View.INVISIBLE);
                failCounts[i] = 0;
            } catch (Exception e) {
                RuntimeLog.logError("AdSense stoping failed." + e.toString());
                break;
            }
        }
    }

    /**
     * stopView(int)
     * Stops and hides the given ad view.
     * 
     * @return void
     */
    public final void stopView(int viewType) {
        try {
            // Cancels any pending fadeout first so no timer posts hideView for a view already
            // stopped.
            cancelFadeout(viewType);
            adViews[viewType].pause();
            adViews[viewType].clearAnimation();
            adViews[viewType].setVisibility(View.INVISIBLE);
            failCounts[viewType] = 0;
            // With shown false, a later hideView goes straight back here and a later showView
            // animates again; pendingShow and loaded are kept.
            shown[viewType] = false;
        } catch (Exception e) {
            RuntimeLog.logError("AdSense stoping failed." + e.toString());
        }
    }

    // ================ UI ================
    /**
     * showView(int)
     * Starts the in animation and the fadeout timer of the given ad view.
     * 
     * @return void
     */
    public final void showView(int viewType) {
        try {
            // Returns early for a view already shown, which also skips arming a second fadeout
            // timer.
            if (shown[viewType]) {
                return;
            }
            RuntimeLog.logVerbose("[TYPE=" + viewType + "] start visibleAnimation(mAdSenseView[type]:" + adViews[viewType]
                    + ", mInAnimation[type]:" + inAnimations[viewType] + ")");
            adViews[viewType].startAnimation(inAnimations[viewType]);
            shown[viewType] = true;
            // Clearing pendingShow keeps onSuccessfulLoad from showing again and lets onFailedLoad
            // retry again.
            pendingShow[viewType] = false;
        } catch (Exception e) {
            RuntimeLog.logError("visibleAnimation:" + e.toString());
        }

        try {
            // Set fadeout timer
            if (fadeoutTimes[viewType] != 0) {
                fadeoutTimers[viewType] = new Timer();
                fadeoutTasks[viewType] = new FadeoutTask(this);
                fadeoutTasks[viewType].setIndex(viewType);
                // The task runs on the Timer's own thread and only posts hideView back to the
                // handler.
                fadeoutTimers[viewType].schedule(fadeoutTasks[viewType], fadeoutTimes[viewType]);
            }
        } catch (Exception e) {
            RuntimeLog.logError("FadeoutTimer start failed." + e.toString());
        }
    }

    /**
     * hideView(int)
     * This method calls from scheduleVisibilityUpdate and fadeoutTimer (fadeout)
     * 
     * @return void
     */
    public final void hideView(int viewType) {
        // A view not shown has no out animation to play, so it is stopped at once.
        if (!shown[viewType]) {
            stopView(viewType);
            return;
        }
        try {
            // A new listener per hide carries the index, so stopView runs for this view only when
            // the out animation ends, and the view stays visible until then.
            AdHideListener al = new AdHideListener(this);
            al.setIndex(viewType);
            outAnimations[viewType].setAnimationListener(al);
            RuntimeLog.logVerbose("[TYPE=" + viewType + "] start invisibleAnimation");
            adViews[viewType].startAnimation(outAnimations[viewType]);
            // shown turns false at once, so a repeated hideView during the out animation goes
            // straight to stopView.
            shown[viewType] = false;
            pendingShow[viewType] = false;
        } catch (Exception e) {
            RuntimeLog.logError("invisibleAnimation:" + e.toString());
        }
        // Cancels a pending fadeout so a manual hide is not followed by a timed one; when reached
        // from FadeoutTask, it releases the Timer that has just fired.
        cancelFadeout(viewType);
    }
}
