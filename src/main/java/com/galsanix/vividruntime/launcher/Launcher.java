package com.galsanix.vividruntime.launcher;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Color;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AbsoluteLayout;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;

import com.galsanix.vividruntime.launcher.extension.ExtensionManager;
import com.galsanix.vividruntime.launcher.extension.MyDevice;
import com.galsanix.vividruntime.launcher.stereo.StereoManager;
import com.norratro.adview.adwall.AdWallActivity;
import com.norratro.adview.adwall.SponsorPayWall;
import com.norratro.adview.mobclix.AdSense;
import com.norratro.adview.sponsorpay.SponsorPayBanner;
import com.norratro.c2dm.C2DMExternalInterface;
import com.norratro.c2dm.C2DMManager;
import com.norratro.config.ServiceFacade;
import com.norratro.utils.android.ForegroundService;
import com.norratro.utils.android.PrefsUtil;
import com.norratro.utils.android.RuntimeLog;
import com.norratro.utils.service.TrackerFacade;

/**
 * The game screen. It reads the launch data from its intent, lets LaunchGameManager check the
 * device and build the view stack (splash, the engine's surface, the web layer, the banner),
 * hands the engine its extensions and the ad views, and forwards its life, keys and results to
 * them. It is the JacketCallback through which the screen's parts end the game or restart it
 * elsewhere.
 * A launch with the int extra "limit_time" (seconds) is a trial, counted by TrialTimer.
 */
public class Launcher extends Activity implements JacketCallback {

	/** Tells the extensions whether the navigation keys are out (a slid-out game pad). */
	public static final KeyEventListener keyEventListener = new KeyEventListener();

	/** The JacketCallback that screens built outside this class report to. */
	protected final Launcher launcherListener = this;

	/** The request code of the GL probe, after which the view stack is built. */
	static final int GL_PROBE = 65543;

	LaunchGameManager manager;
	LauncherDialog launcherDialog;
	ExtensionManager extensionManager;
	private boolean splashHidden = false;
	private SponsorPayBanner sponsorPay;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		RuntimeLog.logDebug("Launcher onCreate " + getIntent());
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		if (!GameInfo.getInstance().isAvatarDataLoaded()) {
			GameInfo.getInstance().makeLaunchData(this, getIntent());
		}
		Runtime.setContext(getApplicationContext());

		FrameLayout window = new FrameLayout(this);
		window.setBackgroundColor(Color.BLACK);
		setContentView(window);
		GameViewManager.getInstance().setView(0, window);

		if (!GameInfo.getInstance().isMarketMode()) {
			// The platform's services (the shop's icons, the alarms, the game's push action) serve the game that runs.
			ServiceFacade.getInstance().setAppId(GameInfo.getInstance().getAppId());
		}
		manager = new LaunchGameManager(this, this, this);
		launcherDialog = new LauncherDialog(this, this);
		if (manager.initialize(getIntent())) {
			if (!GameInfo.getInstance().isTitleEnabled()) {
				getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
						WindowManager.LayoutParams.FLAG_FULLSCREEN);
			}
			manager.onGameStart();
			TrackerFacade.launchGame();
			if (ServiceFacade.getInstance().isEnableForegroundService()) {
				// While the game plays, its notification keeps the app in the foreground and leads back.
				startService(new Intent(this, ForegroundService.class).setAction("com.norratro.FOREGROUND")
						.putExtra("title", GameInfo.getInstance().getTitle())
						.putExtra("appid", GameInfo.getInstance().getAppId())
						.putExtra("class_name", manager.getIntentReceiverClassName()));
			}
			int trialSeconds = getIntent().getIntExtra("limit_time", 0);
			if (trialSeconds > 0) {
				TrialTimer.getInstance().startTrial(trialSeconds);
			}
			if (!GameInfo.getInstance().isAvatarDataLoaded()) {
				// A device whose GL driver is not known yet is probed first (RuntimeInitActivity).
				if (PrefsUtil.getString(this, "gl_renderer", "djw4tbvadgt42nve").length() == 0) {
					startActivityForResult(new Intent(this, RuntimeInitActivity.class), GL_PROBE);
				} else {
					manager.initRuntimeView();
				}
			}
		}
	}

	/**
	 * The view stack is built: the engine gets its extensions, which get their views, and the
	 * stack becomes the screen (under the social page, when a push opened the app).
	 */
	public void onGameViewReady(View view) {
		RuntimeLog.logDebug("onGameViewReady " + view);
		GameViewManager views = GameViewManager.getInstance();
		extensionManager = new ExtensionManager(this, this, view, GameInfo.getInstance().isMarketMode());
		extensionManager.setExtData(GameInfo.getInstance().getAppId(), GameInfo.getInstance().getRootDir());
		extensionManager.setCookieURL(GameInfo.getInstance().getCookieUrl());
		extensionManager.setOrientation(GameInfo.getInstance().getOrientation());
		if (views.getView(7) != null) {
			extensionManager.setAvatarView((WebViewLayout) views.getView(7));
		}
		if (views.getView(8) != null) {
			extensionManager.setJacketView((JacketView2) views.getView(8));
		}
		if (views.getView(13) != null) {
			extensionManager.setCameraView((AbsoluteLayout) views.getView(13));
		}
		if (views.getView(14) != null) {
			extensionManager.setMovieView((AbsoluteLayout) views.getView(14));
		}
		// The game's ad views lie over its surface, under the splash, and place their ads on the
		// screen.
		RelativeLayout frame = (RelativeLayout) views.getView(1);
		AdSense adSense = new AdSense(this);
		sponsorPay = new SponsorPayBanner(this, new SponsorPayWall(this, AdWallActivity.SPONSORPAY_APP_ID,
				AdWallActivity.SPONSORPAY_SECRET), GameInfo.getInstance().getAppId(), GameInfo.getInstance().getCookieUrl());
		SponsorPayWall.preload(this);
		int fill = RelativeLayout.LayoutParams.FILL_PARENT;
		frame.addView(adSense, frame.indexOfChild(views.getView(2)) + 1, new RelativeLayout.LayoutParams(fill, fill));
		frame.addView(sponsorPay, frame.indexOfChild(adSense) + 1, new RelativeLayout.LayoutParams(fill, fill));
		extensionManager.setAdSenseView(adSense);
		extensionManager.setAdSponsorPayBannerView(sponsorPay);
		setContentView(view);
		StereoManager.getInstance().init(views.getView(2), manager.handler);
		// A push that opened the app opens the social page of its notification.
		C2DMExternalInterface push = C2DMManager.getInstance().getExternalInterface();
		if (push != null && push.isC2dmIntent(getIntent()) && views.getView(8) != null) {
			((JacketView2) views.getView(8)).setJacketAddPost(push.buildTargetPageQuery(getIntent()));
			((JacketView2) views.getView(8)).goSocial(GameInfo.getInstance().getAppId());
		}
	}

	/** The game is over: the engine and its extensions stop, and so does this screen. */
	public void finishApp() {
		prepareExit();
		TrialTimer.getInstance().pauseTimer();
		finish();
	}

	/**
	 * Called before the process ends for a restart: the session is marked as ended normally and
	 * the game's notification goes.
	 */
	public void prepareExit() {
		GameInfo.getInstance().setFinishRequested(true);
		manager.onGameQuit();
		if (ServiceFacade.getInstance().isEnableForegroundService()) {
			startService(new Intent(this, ForegroundService.class).setAction("com.norratro.BACKGROUND"));
		}
		if (extensionManager != null) {
			extensionManager.runtime_stop();
		}
	}

	public void finishGame() {
		finishApp();
	}

	/** Restarts in the market: on the app's page, or on its top page for null. */
	public void restartInMarket(String appId) {
		manager.launchMarket(appId);
	}

	public boolean isVisible() {
		return !isFinishing();
	}

	/** This screen holds nothing for the view stack to release. */
	public void release() {
	}

	/** Before the engine hears of a focus change of its surface. */
	public void onViewFocusChange(boolean hasFocus) {
		if (extensionManager != null) {
			extensionManager.focusChange(hasFocus);
		}
	}

	/** After the engine heard of a focus change of its surface: the first focus ends the splash. */
	public void onViewFocusChanged(boolean hasFocus) {
		if (hasFocus) {
			if (!splashHidden && GameViewManager.getInstance().getView(3) instanceof SplashView) {
				splashHidden = true;
				((SplashView) GameViewManager.getInstance().getView(3)).hideSplash();
			}
			StereoManager.getInstance().applyStereo();
		}
		if (extensionManager != null) {
			extensionManager.focusChanged(hasFocus);
		}
	}

	@Override
	public void onResume() {
		super.onResume();
		TrackerFacade.trackGameView(GameInfo.getInstance().getAppId());
		if (extensionManager != null) {
			extensionManager.resume();
		}
	}

	@Override
	public void onPause() {
		super.onPause();
		TrackerFacade.pauseGameView();
		if (extensionManager != null) {
			extensionManager.pause();
		}
		StereoManager.getInstance().resetStereo(false);
	}

	@Override
	public void onStop() {
		super.onStop();
		manager.onStop();
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		manager.destroy();
		TrialTimer.getInstance().unregisterTimeReceiver();
		if (extensionManager != null) {
			extensionManager.stop();
		}
		if (sponsorPay != null) {
			sponsorPay.destroy();
		}
	}

	@Override
	public void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		manager.handleNewIntent(intent, launcherDialog);
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		manager.applyConfiguration(newConfig);
		if (extensionManager != null) {
			extensionManager.configurationChanged();
		}
	}

	/**
	 * The jacket screen's results restart in the market (131075), restart a game (131078), start
	 * the avatar platform it installed (131079) or end the game after an account reset (131080);
	 * the ticket loader's 0x20005 ends a timed-out trial and goes on to the caller. The GL probe's
	 * return builds the view stack. Every other result is an extension's.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		RuntimeLog.logDebug("onActivityResult request:" + requestCode + " result:" + resultCode + " data:" + data);
		if (requestCode == GL_PROBE) {
			manager.initRuntimeView();
			return;
		}
		switch (resultCode) {
		case 131075:
			manager.launchMarket(data == null ? null : data.getStringExtra("appid"));
			return;
		case 131078:
			manager.launchGame(data.hasExtra("appid") ? data.getStringExtra("appid") : GameInfo.getInstance().getAppId(),
					data, getIntent());
			return;
		case 131079:
			startActivity(data);
			return;
		case 0x20005:
			setResult(0x20005);
			// and ends the game as 131080 does
		case 131080:
			finishApp();
			return;
		}
		if (extensionManager != null) {
			extensionManager.extActivityResult(requestCode, resultCode, data);
		}
	}

	/** Volume keys let the engine hear the sound is on; Back asks whether to end the game. */
	@Override
	public boolean dispatchKeyEvent(KeyEvent event) {
		switch (event.getKeyCode()) {
		case KeyEvent.KEYCODE_VOLUME_UP:
		case KeyEvent.KEYCODE_VOLUME_DOWN:
			MyDevice.setVolumeButtonPushed(true);
			break;
		case KeyEvent.KEYCODE_BACK:
			if (event.getAction() == KeyEvent.ACTION_UP && !launcherDialog.isShowing()) {
				launcherDialog.showFinishDialog(false);
			}
			return true;
		default:
			break;
		}
		return super.dispatchKeyEvent(event);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		manager.createOptionsMenu(menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		manager.selectOptionMenu(item, launcherDialog);
		return true;
	}

	/** Whether the navigation keys are hidden: 1 unless the configuration says they are out. */
	public static final class KeyEventListener {
		public int isNavigationHidden(Configuration config) {
			return config.navigationHidden == Configuration.NAVIGATIONHIDDEN_NO ? 0 : 1;
		}
	}
}
