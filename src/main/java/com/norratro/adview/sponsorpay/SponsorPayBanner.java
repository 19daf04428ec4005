/*
 * A sliding banner view that shows one randomly picked offer from a SponsorPayWall and hides
 * itself again on timers. When the wall reports new offers, onAdUpdated copies them into adItems
 * and posts postUpdateView, which fills the inflated ad_item view. Callers drive it through
 * integer calls that return status codes: 0 for success, -5 for a bad argument, -2 for an
 * unsupported request and -32768 when an exception is caught. setAdVisibility records a
 * pendingVisibility that postVisibilityUpdate later applies on the handler, using setAdLayout,
 * showAd and hideAd. Both timers run on java.util.Timer threads and post their work back to
 * handler, so view changes happen on the thread that built the banner.
 */
package com.norratro.adview.sponsorpay;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.text.Html;
import android.text.Spanned;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.galsanix.vividruntime.launcher.R;
import com.galsanix.vividruntime.launcher.ViewIds;
import com.norratro.adview.SizeProvider;
import com.norratro.adview.adwall.AdItem;
import com.norratro.adview.adwall.AdUpdateListener;
import com.norratro.adview.adwall.SessionUtils;
import com.norratro.adview.adwall.SponsorPayOffer;
import com.norratro.adview.adwall.SponsorPayWall;
import com.norratro.utils.android.RuntimeLog;

import java.util.ArrayList;
import java.util.Timer;
import java.util.TimerTask;

public final class SponsorPayBanner extends RelativeLayout implements View.OnClickListener, SizeProvider, AdUpdateListener {
  private SponsorPayWall adSource;
  private Activity activity;
  private Context context;

  private String appId;
  private String cookieUrl;
  /**
   * Holds AdItem objects copied from the wall; it is cleared and refilled on each onAdUpdated and
   * read by postUpdateView.
   */
  ArrayList adItems;
  /**
   * The offer currently shown, which onClick casts to SponsorPayOffer; it stays null until
   * postUpdateView has run with at least one offer.
   */
  AdItem sponsorItem;

  View adView;

  private int width;
  private int height;

  /**
   * The state callers asked for through setAdVisibility, and stop resets it; onAdUpdated only
   * reveals the banner when this is VISIBLE.
   */
  private int visibility;
  /**
   * True between a played slide-in and the start of the slide-out, so that repeated showAd or
   * hideAd calls do not restart animations or timers.
   */
  private boolean visible;
  /**
   * A visibility change waiting for postVisibilityUpdate, or -1 when none is queued; it keeps the
   * same request from being posted twice.
   */
  int pendingVisibility;

  // Position bits: 0x8 bottom, 0x1 top; 0x2 left, 0x20 center, 0x4 right
  int gravity;
  Handler handler;

  private Animation inAnimation;
  private Animation outAnimation;

  private long refreshTime;
  private Timer refreshTimer;
  private TimerTask refreshTask;

  private long fadeoutTime;
  private Timer fadeoutTimer;
  private TimerTask fadeoutTask;
  
  /**
   * Taken from the full display metrics, so getAdRect assumes the banner's parent covers the whole
   * screen.
   */
  private int containerWidth;
  private int containerHeight;
  
  

  /**
   * A negative interval gives -5 and zero turns refreshing off, because startRefreshTimer returns
   * early on zero.
   */
  private int setRefreshTime(long timeIntervalMs) {
    try {
      if (timeIntervalMs < 0) {
        return -5;
      }
      this.refreshTime = timeIntervalMs;
      // The timer is restarted only while the ad is on screen, so a new interval takes effect at
      // once; otherwise it is picked up at the next show.
      if (this.adView.getVisibility() == View.VISIBLE) {
        cancelRefreshTimer();
        startRefreshTimer();
      }
    } catch (Exception localException) {
      RuntimeLog.logError("SponsorPay setRefreshTime failed:" + localException);
      return -32768;
    }
    return 0;
  }

  /**
   * Same rules as setRefreshTime: -5 for a negative value and zero disables auto-hide, since
   * startFadeoutTimer returns early on zero.
   */
  private int setFadeoutTime(long timeIntervalMs) {
    try {
      if (timeIntervalMs < 0) {
        return -5;
      }
      this.fadeoutTime = timeIntervalMs;
      if (this.adView.getVisibility() == View.VISIBLE) {
        cancelFadeoutTimer();
        startFadeoutTimer();
      }
    } catch (Exception localException) {
      RuntimeLog.logError("SponsorPay setFadeoutTime failed:" + localException);
      return -32768;
    }
    return 0;
  }

  /**
   * Picks a random offer and shows its icon, payout and text; this is what rotates the banner,
   * because it also restarts the one-shot refresh timer while visible.
   */
  final void postUpdateView() {
    this.handler.post(new Runnable() {
      @Override
      public final void run() {
    	  try {
  	      int p = SponsorPayBanner.this.adItems.size();
  		  if ((SponsorPayBanner.this.adView != null) && (p > 0)) {
  	        // Math.random() is below 1, so the index stays in range; with 3 offers the value lies
  	        // in 0.0 to 2.99 and truncates to 0, 1 or 2.
  	        int j = (int)(Math.random() * p);
  	        AdItem localAdItem = (AdItem)SponsorPayBanner.this.adItems.get(j);

  	        ImageView localImageView = (ImageView) SponsorPayBanner.this.adView.findViewById(ViewIds.adIcon);
  	        localImageView.setImageBitmap(localAdItem.getIcon());

  	        TextView localTextView = (TextView) SponsorPayBanner.this.adView.findViewById(ViewIds.adPayout);
  	        localTextView.setText(localAdItem.getPayout());

  	        localTextView = (TextView) SponsorPayBanner.this.adView.findViewById(ViewIds.adText);
  	        // The description and the bold title are joined with three non-breaking spaces and
  	        // parsed as HTML, so markup in either field is rendered.
  	        Spanned localSpanned = Html.fromHtml(localAdItem.getDescription() + "&nbsp;&nbsp;&nbsp;" + "<B>" + localAdItem.getTitle() + "</B>");
  	        localTextView.setText(localSpanned);

  	        SponsorPayBanner.this.sponsorItem = localAdItem;
  	        if (SponsorPayBanner.this.adView.getVisibility() == View.VISIBLE) {
  	          SponsorPayBanner.this.cancelRefreshTimer();
  	          SponsorPayBanner.this.startRefreshTimer();
  	        }
  	        RuntimeLog.logDebug("updateSponsorPayView: " + SponsorPayBanner.this.sponsorItem.getIcon() + " title:" + SponsorPayBanner.this.sponsorItem.getTitle() + " mSponsorItem:" + SponsorPayBanner.this.sponsorItem.getDescription()  + " payout:" + SponsorPayBanner.this.sponsorItem.getPayout());
  		   }
        } catch (Exception localException) {
          RuntimeLog.logError("update SponsorPay banner Failed:" +  localException);
	      return;
        }
      }
    });
  }

  /**
   * Schedules a single run after refreshTime milliseconds, not a repeating one; postUpdateView
   * reschedules it each time it updates a visible banner.
   */
  final void startRefreshTimer() {
    if (this.refreshTime == 0L) {
      return;
    }
    try {
      this.refreshTimer = new Timer();
      this.refreshTask = new TimerTask() {
        @Override
        public final void run() {
          // TimerTask runs on the Timer's own thread, so the update is passed to handler before it
          // touches views.
          SponsorPayBanner.this.handler.post(new Runnable() {
            @Override
            public final void run() {
              SponsorPayBanner.this.postUpdateView();
            }
          });
        }
      };
      this.refreshTimer.schedule(this.refreshTask, this.refreshTime);
    } catch (Exception localException) {
      RuntimeLog.logError("SponsorPay RefreshTimer start failed:" + localException);
    }
  }

  /**
   * Both the task and the Timer are cancelled and cleared, so a later start creates fresh ones;
   * calling this when nothing is scheduled does nothing.
   */
  final void cancelRefreshTimer() {
    try {
      if (this.refreshTask != null) {
        this.refreshTask.cancel();
        this.refreshTask = null;
      }
      if (this.refreshTimer != null) {
        this.refreshTimer.cancel();
        this.refreshTimer = null;
      }
    } catch (Exception localException) {
      RuntimeLog.logError("SponsorPay RefreshTimer cancel failed:" + localException);
    }
  }

  /**
   * A one-shot delay after which hideAd slides the banner out; showAd starts it and hideAd cancels
   * it.
   */
  private void startFadeoutTimer() {
    if (this.fadeoutTime == 0L) {
      return;
    }
    try {
      this.fadeoutTimer = new Timer();
      this.fadeoutTask = new TimerTask() {
        @Override
        public final void run() {
          SponsorPayBanner.this.handler.post(new Runnable() {
            @Override
            public final void run() {
              SponsorPayBanner.this.hideAd();
            }
          });
        }
      };
      this.fadeoutTimer.schedule(this.fadeoutTask, this.fadeoutTime);
    } catch (Exception localException) {
      RuntimeLog.logError("SponsorPay FadeoutTimer start failed:" + localException);
    }
  }

  private void cancelFadeoutTimer() {
    try {
      if (this.fadeoutTask != null) {
        this.fadeoutTask.cancel();
        this.fadeoutTask = null;
      }
      if (this.fadeoutTimer != null) {
        this.fadeoutTimer.cancel();
        this.fadeoutTimer = null;
      }
    } catch (Exception localException) {
      RuntimeLog.logError("SponsorPay FadeoutTimer cancel failed:" + localException);
    }
  }

  /**
   * Runs on handler: a pending INVISIBLE slides a visible banner out, and a pending VISIBLE lays
   * the banner out for the current gravity, slides it in and restarts the refresh timer.
   */
  private void postVisibilityUpdate() {
    this.handler.post(new Runnable() {
      @Override
      public final void run() {
        if (SponsorPayBanner.this.adView != null) {
          if ((SponsorPayBanner.this.adView.getVisibility() == View.VISIBLE) && (SponsorPayBanner.this.pendingVisibility == View.INVISIBLE)) {
            SponsorPayBanner.this.hideAd();
          }
          else if (SponsorPayBanner.this.pendingVisibility == View.VISIBLE) {
            SponsorPayBanner.this.adView.setVisibility(View.VISIBLE);
            SponsorPayBanner.this.setAdLayout(SponsorPayBanner.this.gravity);
            SponsorPayBanner.this.showAd();
            SponsorPayBanner.this.cancelRefreshTimer();
            SponsorPayBanner.this.startRefreshTimer();
          }
          // Cleared on every run, including a hide request for an already hidden view, so a new
          // request can be queued afterwards.
          SponsorPayBanner.this.pendingVisibility = -1; 
          SponsorPayBanner.this.invalidate();
        }
      }
    });
  }

  @Override
  public final int getAdVisibility() {
    try {
      if ((this.adView.getVisibility() == View.VISIBLE) || (this.pendingVisibility == View.VISIBLE)) {
    	  return 1;
      }
    } catch (Exception localException) {
      RuntimeLog.logError("SponsorPay getAdVisibility: " + localException.toString());
      return -32768;
    }
    return 0;
  }

  @Override
  public final int setAdType(int index) {
    switch (index) {
    case 0:
      return -2;
    case 1:
      return -2;
    }
    return -2;
  }

  @Override
  public final int setAdValue(int type, int value) {
    try {
      int i = 0;
      switch (type) {
      // Sets gravity: only the six combinations of one vertical and one horizontal bit are
      // accepted, for example 40 = 0x8|0x20 (bottom center) and 3 = 0x1|0x2 (top left).
      case 12544:

        switch (value) {
        case 3:
        case 5:
        case 10:
        case 12:
        case 33:
        case 40:
          i = 0;
          break;
        default:
          i = -5;
        }
        // The layout is redone on handler only when the value actually changes; an equal valid
        // value returns 0 without any work.
        if ((i == 0) && (this.gravity != value)) {
          this.gravity = value;
          this.handler.post(new Runnable() {
            @Override
            public final void run() {
              if (SponsorPayBanner.this.adView != null) {
                SponsorPayBanner.this.setAdLayout(SponsorPayBanner.this.gravity);
              }
              SponsorPayBanner.this.invalidate();
            }
          });
        }
        return i;
      case 13056:

        // The int value is taken as milliseconds and widened to long.
        return setRefreshTime(value);
      case 13057:

        return setFadeoutTime(value);
      }
    } catch (Exception localException) {
      RuntimeLog.logError("SponsorPay setAdValues: " + localException.toString());
      return -32768;
    }

    // Any other type falls through to -2.
    return -2;
  }

  @Override
  public final int getAdRect(int[] value) {
    int x = 0;
    int y = 0;
    if (((this.gravity & 0x8) != 0) && ((this.gravity & 0x2) != 0)) {
        x = 0;
        y = this.containerHeight - this.height;
    }
    else if (((this.gravity & 0x8) != 0) && ((this.gravity & 0x20) != 0))  {
        x = (this.containerWidth / 2) - (this.width / 2);
        y = this.containerHeight - this.height;
    }
    else if (((this.gravity & 0x8) != 0) && ((this.gravity & 0x4) != 0))  {
        x = this.containerWidth - this.width;
        y = this.containerHeight - this.height;
    }
    else if (((this.gravity & 0x1) != 0) && ((this.gravity & 0x2) != 0))  {
        x = 0;
        y = 0;
    }
    else if (((this.gravity & 0x1) != 0) && ((this.gravity & 0x20) != 0))  {
        x = (this.containerWidth / 2) - (this.width / 2);
        y = 0;
    }
    else if (((this.gravity & 0x1) != 0) && ((this.gravity & 0x4) != 0))  {
        x = this.containerWidth - this.width;
        y = 0;
    }
    else {
    	// Reached while gravity is still 0 or holds no valid combination; the array is then left
    	// untouched.
    	return -1;
    }
    value[0] = x;
    value[1] = y;
    value[2] = this.width;
    value[3] = this.height;
    return 0;
  }

  @Override
  public final int setAdVisibility(int offset) {
	  try {
		  int j = 0;

	      if (offset == 0) {
	        this.visibility = View.INVISIBLE;
	        if ((this.adView.getVisibility() == View.VISIBLE) && (this.pendingVisibility != View.INVISIBLE)) {
	          this.pendingVisibility = View.INVISIBLE;
	          postVisibilityUpdate();
	        }
	      } else if (offset == 1) {
	          this.visibility = View.VISIBLE;
	          // A show is queued only when there is an offer to display, the view is INVISIBLE
	          // (not GONE) and no show is already pending.
	          if ((this.adItems.size() > 0) && (this.adView.getVisibility() == View.INVISIBLE) && (this.pendingVisibility != View.VISIBLE)) {
	            this.pendingVisibility = View.VISIBLE;
	            postVisibilityUpdate();
	          }
	      } else {
	        j = -5;
	      }
	
	      return j;
	  }
	  catch (Exception localException) {
	    RuntimeLog.logError("SponsorPay setAdVisibility: " + localException.toString());
	  }
	  return -32768;
  }

  /**
   * Cancels both timers and hides the view at once, with no animation, and also resets the
   * requested visibility, so a later onAdUpdated will not reveal the banner again by itself.
   */
  public final void stop() {
    try {
      cancelFadeoutTimer();
      cancelRefreshTimer();
      this.visibility = View.INVISIBLE;
      this.adView.setVisibility(View.INVISIBLE);
    } catch (Exception localException) {
      RuntimeLog.logError("SponsorPay stoping failed:" + localException);
    }
  }

  /**
   * Returns -1 and changes nothing if gravity has no valid bit pair. Otherwise it sets the
   * RelativeLayout rules, builds slide animations from the matching edge and stores the gravity.
   */
  public final int setAdLayout(int gravity) {
      int x = 0;
      // Defaults to ALIGN_PARENT_BOTTOM (12); the top cases replace it with ALIGN_PARENT_TOP (10),
      // while x is ALIGN_PARENT_LEFT (9), CENTER_HORIZONTAL (14) or ALIGN_PARENT_RIGHT (11).
      int y = 12;
      // 8 when the banner sits at the bottom edge and slides in from below
      int edge = 1;
      View localView = this.adView;
      if (((gravity & 0x8) != 0) && ((gravity & 0x2) != 0)) {
          x = 9;
          edge = 8;
      }
      else if (((gravity & 0x8) != 0) && ((gravity & 0x20) != 0)) {
          x = 14;
          edge = 8;
      }
      else if (((gravity & 0x8) != 0) && ((gravity & 0x4) != 0)) {
          x = 11;
          edge = 8;
      }
      else if (((gravity & 0x1) != 0) && ((gravity & 0x2) != 0)) {
          x = 9;
          y = 10;
      }
      else if (((gravity & 0x1) != 0) && ((gravity & 0x20) != 0)) {
          x = 14;
          y = 10;
      }
      else if (((gravity & 0x1) != 0) && ((gravity & 0x4) != 0)) {
          x = 11;
          y = 10;
      }
      else {
        RuntimeLog.logError("Invalid params");
        return -1;
      }
      RuntimeLog.logDebug("SponsorPay Set view size(" + this.width + "," + this.height + ")");
      RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(this.width, this.height);

      layoutParams.addRule(x);
      layoutParams.addRule(y);
      updateViewLayout(localView, layoutParams);

      // Set Animation
      Animation tempInAnimation, tempOutAnimation;
      // A bottom banner slides up from one banner height below its place and back down, and a top
      // banner moves the mirrored way; each slide lasts 200 ms.
      if (edge == 8) {
    	  tempInAnimation = new TranslateAnimation(0, 0, this.height, 0);
    	  tempOutAnimation = new TranslateAnimation(0, 0, 0, this.height);
      }
      else {
    	  tempInAnimation = new TranslateAnimation(0, 0, -this.height, 0);
    	  tempOutAnimation = new TranslateAnimation(0, 0, 0, -this.height);
      }
      tempInAnimation.setDuration(200);
      tempOutAnimation.setDuration(200);
      this.inAnimation = tempInAnimation;
      this.outAnimation = tempOutAnimation;

      this.gravity = gravity;
      return 0;
  }

  /**
   * The fadeout timer starts even if the animation threw, so the banner still hides on schedule.
   */
  public final void showAd() {
    if (!this.visible) {
      try {
        RuntimeLog.logDebug("SponsorPay start visibleAnimation(mAdView:" + this.adView + ", mInAnimation:" + this.inAnimation + ")");
        this.adView.startAnimation(this.inAnimation);
        this.visible = true;
      }
      catch (Exception localException) {
        RuntimeLog.logError("SponsorPay visibleAnimation faild:" + localException.toString());
      }
      startFadeoutTimer();
    }
    return;
  }

  public final void hideAd() {
    // If the slide-in never played, there is nothing to animate out, so the view is simply
    // stopped.
    if (!this.visible) {
      stop();
    } else {
      try {
        // The work happens when the slide-out ends: stop hides the view, and postUpdateView then
        // picks the offer that will show next time; because the view is already hidden, it does
        // not restart the refresh timer.
        this.outAnimation.setAnimationListener(new Animation.AnimationListener()
        {
          @Override
          public final void onAnimationEnd(Animation animation)
          {
            SponsorPayBanner.this.stop();
            SponsorPayBanner.this.postUpdateView();
          }

          @Override
          public final void onAnimationRepeat(Animation animation)
          {
          }

          @Override
          public final void onAnimationStart(Animation animation)
          {
          }
        });
        RuntimeLog.logDebug("SponsorPay start invisibleAnimation");
        this.adView.startAnimation(this.outAnimation);
        this.visible = false;
      } catch (Exception localException) {
        RuntimeLog.logError("SponsorPay invisibleAnimation faild:" + localException.toString());
      }
      cancelFadeoutTimer();
    }
  }

  /**
   * Leaves the wall's listener slots. After this adView is null, so later calls that touch it
   * fail inside their catch blocks.
   */
  public final void destroy()
  {
    try {
      stop();
      // stop runs before the view is removed so that no timer fires against the removed view.
      SponsorPayWall.removeListener(this);
      this.adItems.clear();
      removeView(this.adView);
      this.adView = null;
    } catch (Exception localException) {
      RuntimeLog.logError("SponsorPay destroy erorr:" + localException.toString());
    }
  }

  @Override
  public final void onAdUpdated() {
    this.adItems.clear();
    try {
      this.adItems.addAll(this.adSource.getOffers());
      postUpdateView();
      // Reveals the banner when callers want it shown but it is not on screen yet, for example
      // when setAdVisibility(1) arrived while there were no offers.
      if ((this.visibility == View.VISIBLE) && (this.adView.getVisibility() != View.VISIBLE)) {
        showAd();
        this.adView.setVisibility(View.VISIBLE);
      }
    } catch (Exception localException) {
      RuntimeLog.logError("SponsorPayBanner getAdItemList failed:" + localException);
    }
  }

  @Override
  public final void onClick(View v) {
    if (v == this.adView)
      try {
        SponsorPayOffer localSponsorPayOffer = (SponsorPayOffer)this.sponsorItem;
        String sessionId = SessionUtils.getSessionIdFrom(this.context, cookieUrl);
        // The conversion type is always "1", and the timestamp is the current time in milliseconds
        // as a decimal string.
        String conversionType = Integer.toString(1);
        String timestamp = Long.toString(System.currentTimeMillis());

        localSponsorPayOffer.getOffer().openLink(this.activity, sessionId, this.appId, conversionType, timestamp);
      } catch (Exception localException) {
        RuntimeLog.logError("SponcerPayBanner onClick failed. " + localException);
      }
  }

  /**
   * A 320x50 banner of the offers of the wall, which it takes each time the wall loads them; a
   * tapped offer is accepted for the app id with the session of the cookie URL.
   */
  public SponsorPayBanner(Activity activity, SponsorPayWall adSource, String appId, String cookieUrl) {
    super(activity);
    this.activity = activity;
    this.context = activity;
    this.adSource = adSource;
    this.appId = appId;
    this.cookieUrl = cookieUrl;
    this.adItems = new ArrayList();
    // A Handler without an explicit Looper binds to the constructing thread, so the banner must be
    // built on a thread that has one, normally the UI thread.
    this.handler = new Handler();
    this.visibility = View.INVISIBLE;
    this.pendingVisibility = -1;
    DisplayMetrics metrics = getResources().getDisplayMetrics();
    // The 320x50 size is scaled by scaledDensity; at 2.0 that gives a 640x100 pixel banner.
    this.width = (int) (320 * metrics.scaledDensity);
    this.height = (int) (50 * metrics.scaledDensity);
    this.containerWidth = metrics.widthPixels;
    this.containerHeight = metrics.heightPixels;
    // The view is inflated without attaching it, and then added with the scaled size; it starts
    // INVISIBLE until a show is requested.
    this.adView = LayoutInflater.from(activity).inflate(R.layout.ad_item, this, false);
    this.adView.setOnClickListener(this);
    this.adView.setVisibility(View.INVISIBLE);
    addView(this.adView, new RelativeLayout.LayoutParams(this.width, this.height));
    // Registration comes last, and onAdUpdated then loads any offers the wall already holds, once
    // every field it uses is set.
    SponsorPayWall.addListener(this);
    onAdUpdated();
  }
}
