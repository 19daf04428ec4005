/*
 * Runs a splash overlay. start() decides whether the notice text applies, loads the animations and
 * starts both logo animations. The end of the second logo's animation arrives in onAnimationEnd,
 * which schedules finishSplashAnimation, either at once or after a delay that a tap can cut short.
 * The finish runs only once: it notifies the callback, then mHandler fades the layout out and, 200
 * ms later, shows the title view again. All timed steps go through mHandler messages, so they run
 * on the thread that created the view.
 */
package com.norratro.sns;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.norratro.config.ResourceLookup;
import com.norratro.config.ServiceFacade;
import com.norratro.utils.android.DeviceInfoStore;
import com.norratro.utils.android.RuntimeLog;
import com.norratro.utils.noProguardInterface;

import java.util.Locale;

public class GameMenuSplash extends RelativeLayout implements View.OnTouchListener, Animation.AnimationListener, noProguardInterface {
	/**
	 * These are message codes for mHandler, not view IDs.
	 */
	private static final int				GONE_LAYOUT				= 102;
	private static final int				GONE_LAYOUT_STOP		= 103;

	private static final int				VISIBLE_VIEW_LOGO1		= 0;
	private static final int				VISIBLE_VIEW_LOGO2		= 1;
	private static final int				VISIBLE_VIEW_LOGO3		= 2;

	/**
	 * Despite the name, this is used only as a message code, not as a duration.
	 */
	private static final int				GONE_VIEW_DEFAULT_TIME	= 100;
	/**
	 * This is the fade-out delay in milliseconds, used for the automatic finish and for
	 * direct-game mode.
	 */
	private static final int				DEFAULT_FINISH_ANIMATION_WAIT_TIME	= 1500;

	private GameMenuCallback				mGameMenuSplashFinishListener;

	private boolean							mConsent;

	private View							mTitle;

	Animation								mAnimationVisible;

	/**
	 * This is a separate instance of the same animation, so only the second logo triggers
	 * onAnimationEnd.
	 */
	Animation								mAnimationVibisleEndListener;

	Animation								mAnimationLayoutGone;

	// アニメーションの２回目起動防止
	private boolean mStartFinishAnimation;
	/**
	 * When true, any finish waits 1500 ms, including one triggered by a tap.
	 */
	private boolean mDirectGame;

	public GameMenuSplash(Context context) {
		super(context);

		mGameMenuSplashFinishListener = null;

		mStartFinishAnimation = false;
		mDirectGame = false;

		RuntimeLog.logDebug("TicketGameMenuSplash init 1");
	}

	public GameMenuSplash(Context context, AttributeSet attrs) {
		super(context, attrs);

		mGameMenuSplashFinishListener = null;

		mStartFinishAnimation = false;
		mDirectGame = false;

		RuntimeLog.logDebug("TicketGameMenuSplash init 2");
	}

	public GameMenuSplash(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);

		mGameMenuSplashFinishListener = null;

		mStartFinishAnimation = false;
		mDirectGame = false;

		RuntimeLog.logDebug("TicketGameMenuSplash init 3");
	}

	/**
	 * Schedules the fade-out after prevWaitTime ms and the title restore 200 ms after that. For
	 * example, a tap passes 1, which gives the fade at 1 ms and the restore at 201 ms, while
	 * direct-game mode gives 1500 ms and 1700 ms.
	 */
	final void finishSplashAnimation(final int prevWaitTime) {
		RuntimeLog.logDebug("finishSplashAnimation time:" + prevWaitTime);
		// The automatic timer and a tap can both arrive, and this flag makes the second one do
		// nothing.
		if (mStartFinishAnimation) {
			// 既にアニメーション開始済みならば何もしない。
			RuntimeLog.logDebug("finishSplashAnimation end");
			return;
		} else {
			mStartFinishAnimation = true;
		}

		requestFocus();

		// The callback fires before the fade is scheduled, not when it ends.
		if (this.mGameMenuSplashFinishListener != null) {
			this.mGameMenuSplashFinishListener.onTrigger();
		}

		int waitTime = prevWaitTime;
		if (mDirectGame) {
			waitTime = DEFAULT_FINISH_ANIMATION_WAIT_TIME;
		}
		RuntimeLog.logDebug("set gone layout");

		mHandler.sendEmptyMessageDelayed(GONE_LAYOUT, waitTime);
		mHandler.sendEmptyMessageDelayed(GONE_LAYOUT_STOP, (waitTime + 200));
	}

	final void goneLayout() {
		// If start() was never called, mAnimationLayoutGone is null, and the resulting exception
		// is caught and logged here.
		try {
			RuntimeLog.logDebug("goneLayout start");
			// アニメーションの設定
			mAnimationLayoutGone.setAnimationListener(new Animation.AnimationListener() {
				//アニメーション終了時処理
				@Override
				public void onAnimationEnd(Animation anime) {
					// Hides the whole layout only after the fade finishes, so the overlay keeps
					// intercepting touches until then.
					setVisibility(View.GONE);
				}

				//アニメーション開始時処理
				@Override
				public void onAnimationStart(Animation anime) {
				}

				//繰り返し時処理
				@Override
				public void onAnimationRepeat(Animation anime) {
				}
			});

			RuntimeLog.logDebug("finish animation start");

			startAnimation(mAnimationLayoutGone);
			// Hides the title during the fade. The GONE_LAYOUT_STOP message shows it again 200 ms
			// later.
			if(mTitle != null) {
				mTitle.setVisibility(View.INVISIBLE);
			}

		} catch (Exception e) {
			RuntimeLog.logErrorWithThrowable("goneLayout error", e);
		}
	}

	final void goneLayoutPostProcess() {
		try {
			if(mTitle != null) {
				mTitle.setVisibility(View.VISIBLE);
				mTitle.requestFocus();
			}
		} catch (Exception e) {
			RuntimeLog.logErrorWithThrowable("goneLayoutPostProcess error", e);
		}
	}

	/**
	 * 日本の場合のみ表示させる
	 */
	private boolean isConsent() {
		// Returns true only for the four listed service IDs with a Japanese locale and no
		// non-empty content_type meta-data. Any exception, such as a locale string shorter than
		// two characters, is logged and gives false.
		if (ServiceFacade.getInstance().getServiceId() == 1
				|| ServiceFacade.getInstance().getServiceId() == 6
				|| ServiceFacade.getInstance().getServiceId() == 11
				|| ServiceFacade.getInstance().getServiceId() == 12) {
			try {
				// Takes the first two characters of the locale string, so "ja_JP" becomes "ja".
				String lang = getContext().getResources().getConfiguration().locale.toString().substring(0, 2);
				if(Locale.JAPANESE.getLanguage().equals(lang)) {
					String pkg = getContext().getPackageName();
					ApplicationInfo applicationInfo = getContext().getPackageManager().getApplicationInfo(pkg, PackageManager.GET_META_DATA);
					if(applicationInfo.metaData != null && (applicationInfo.metaData.getString("content_type") != null
							&& applicationInfo.metaData.getString("content_type").length() != 0)) {
						return false; // content_type 指定のあるアプリでは表示しない
					}
					return true;
				}
			} catch(Exception e) {
				RuntimeLog.logErrorWithThrowable("isConsent error", e);
			}
		}
		return false;
	}

	private void makeAnimation() {
		// Loads the same resource twice into two objects, so adding a listener to one leaves the
		// other untouched.
		mAnimationVisible = AnimationUtils.loadAnimation(getContext(), ResourceLookup.getInstance().getResourceId("anim", "ggee_splash"));
		mAnimationVibisleEndListener = AnimationUtils.loadAnimation(getContext(), ResourceLookup.getInstance().getResourceId("anim", "ggee_splash"));
		mAnimationLayoutGone = AnimationUtils.loadAnimation(getContext(), ResourceLookup.getInstance().getResourceId("anim", "ggee_endsplash"));
	}

	// すらっしゅアニメーション処理１(Logo１の表示)
	final void visibleAnimation1() {

		ImageView imageView = (ImageView) findViewById(ResourceLookup.getInstance().getResourceId("id", "ggee_game_menu_image_splash_logo1"));
		imageView.setVisibility(View.VISIBLE);
		// The animations must already be loaded by makeAnimation, or the view gets a null
		// animation.
		imageView.startAnimation(mAnimationVisible);
	}

	// すらっしゅアニメーション処理２(Logo２の表示)
	final void visibleAnimation2() {

		ImageView imageView = (ImageView) findViewById(ResourceLookup.getInstance().getResourceId("id", "ggee_game_menu_image_splash_logo2"));
		imageView.setVisibility(View.VISIBLE);
		// Registers this view, so the end of logo 2 drives onAnimationEnd and the rest of the
		// sequence.
		mAnimationVibisleEndListener.setAnimationListener(this);
		imageView.startAnimation(mAnimationVibisleEndListener);
	}

	// アニメーション３描画（テキスト表示）
	final void visibleAnimation3() {
		TextView ticketTermText = (TextView) findViewById(ResourceLookup.getInstance().getResourceId("id", "ggee_game_menu_text_splash1"));
		ticketTermText.setVisibility(View.VISIBLE);
		//Android3系では下記アニメーションを設定しない。
		if(!(Build.VERSION.SDK_INT == 11 || Build.VERSION.SDK_INT == 12 || Build.VERSION.SDK_INT == 13)) {
			// A fresh animation object is used so the text does not share state with the logo
			// animations.
			Animation textAnimeVisible = AnimationUtils.loadAnimation(getContext(), ResourceLookup.getInstance().getResourceId("anim", "ggee_splash"));
			ticketTermText.startAnimation(textAnimeVisible);
		}
	}

	// アニメーション終了処理
	@Override
	public void onAnimationEnd(Animation animation) {

		RuntimeLog.logDebug("onAnimationEnd");

		// Without the notice text, the finish is posted at once. With it, touches are enabled and
		// the finish is delayed so the text can be read or skipped.
		if(!mConsent) {
			mHandler.sendEmptyMessage(GONE_VIEW_DEFAULT_TIME);
		} else {
			requestFocus();
			setOnTouchListener(this);
			// The wait is 1500 + 100 = 1600 ms after logo 2 ends.
			final int waitTime = 1500 + 100;
			RuntimeLog.logDebug("waitTime:" + waitTime);
			mHandler.sendEmptyMessageDelayed(GONE_VIEW_DEFAULT_TIME, waitTime);
		}
	}

	@Override
	public void onAnimationRepeat(Animation animation) {
	}

	@Override
	public void onAnimationStart(Animation animation) {
	}

	@Override
	public boolean onTouch(View v, MotionEvent event) {
		// Only ACTION_DOWN skips ahead, with a 1 ms wait. Returning false lets the event continue
		// to onTouchEvent.
		if(event.getAction() == MotionEvent.ACTION_DOWN) {
			// ユーザーが画面タッチした時にアニメーションを終わらせる。
			finishSplashAnimation(1);
		}
		return false;
	}

	/**
	 * Consuming every event keeps touches from reaching the views beneath the splash while it is
	 * visible.
	 */
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// タッチイベントはすべて消費する
		return true;
	}

	public void set(View title) {
		this.mTitle = title;
	}

	public void setDirectGame() {
		RuntimeLog.logDebug("setDirectGame");
		mDirectGame = true;
	}

	public void setFinishListener(GameMenuCallback listener) {

		this.mGameMenuSplashFinishListener = listener;
	}

	public void start() {

		// This must be set before the logo animations start, because onAnimationEnd reads it.
		mConsent = isConsent();

		// 各種アニメーションの作成
		makeAnimation();

		// すらっしゅアニメーション処理開始
		visibleAnimation1(); //Logo１の表示
		// Both logos start together, and only this one carries the listener that moves the
		// sequence forward.
		visibleAnimation2();

		if(mConsent) {
			// The notice text appears 1400 ms after start, and only when consent applies.
			mHandler.sendEmptyMessageDelayed(VISIBLE_VIEW_LOGO3, 1400);
		}

		try {
			// On API 16 and later, if the stored gl_renderer info is empty, a 1x1 GlSurface child
			// is added. Lookup errors are logged and do not stop the splash.
			if(Build.VERSION.SDK_INT >= 16 && DeviceInfoStore.getInfo(getContext(), "gl_renderer").length() == 0) {
				// Rendererが取得できなかった場合、GlSurfaceを追加する
				GlSurface glSurface = new GlSurface(getContext());
				LayoutParams lp = new LayoutParams(1, 1);
				addView(glSurface, lp);
			}
		} catch(Exception e) {
			RuntimeLog.logErrorWithThrowable("Device info error", e);
		}
	}

	/**
	 * The no-argument Handler binds to the creating thread's Looper, so every scheduled step runs
	 * on that thread.
	 */
	private final Handler	mHandler	= new Handler() {
											@Override
											public final void handleMessage(Message msg) {
												switch (msg.what) {
													case VISIBLE_VIEW_LOGO1:
														visibleAnimation1();
														break;
													case VISIBLE_VIEW_LOGO2:
														visibleAnimation2();
														break;
													case VISIBLE_VIEW_LOGO3:
														visibleAnimation3();
														break;
													case GONE_VIEW_DEFAULT_TIME:
														// The automatic finish always uses the 1500 ms fade
														// delay.
														finishSplashAnimation(DEFAULT_FINISH_ANIMATION_WAIT_TIME);
														break;
													case GONE_LAYOUT:
														goneLayout();
														break;
													case GONE_LAYOUT_STOP:
														goneLayoutPostProcess();
														break;
													default:
														break;
												}
											}
										};
}
