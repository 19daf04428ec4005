/*
 * Abstract base for the controllers that SnsGameHost drives: subclasses implement the icon,
 * update, key, message and menu hooks and the two web view factories, and initView records the
 * shared state that the protected getters expose. The lifecycle hooks default to doing nothing and
 * isSplashAnimating defaults to false, so a subclass overrides only what it needs. Until initView
 * has run, every getter returns null, or false for isSocialGame.
 */
package com.norratro.sns;

import android.app.Activity;
import android.content.Context;
import android.content.res.Configuration;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.SubMenu;
import android.widget.ProgressBar;

import com.norratro.utils.android.RuntimeLog;

public abstract class GameWebDelegate {
	
	private String appId;
	private String version;
	private String orientation;
	private Activity activity;
	private GameHostCallback callback;
	/**
	 * Stays false unless initView is called with socialGame true.
	 */
	private boolean socialGame = false;

	public abstract void setIconFromFile(final String iconPath);
    public abstract void setIconResource(final int resourceId);
	public abstract void hideGameUpdate(final Activity activity, final String version);
    public abstract void showGameUpdate();
    public abstract void dispatchKeyDown(KeyEvent keyEvent);
    public abstract void dispatchMessage(Message message);
    public abstract void addMenuItems(SubMenu subMenu);
    public abstract void setPlayButtonEnabled(final boolean enabled);
    public abstract void reloadWebView();
	public abstract GameMenuWebView createWebView(final Activity activity, final String appId, final String cookie_url, final String title, final Handler handler, final GameHostCallback callback);
	public abstract GameMenuWebView createWebViewWithData(final Activity activity, final String appId, final String cookie_url, final String title, final String version, final Handler handler, final GameHostCallback callback);
	
	
	protected final Activity getActivity() {
		return activity;
	}
	/**
	 * Returns the same activity object, typed as a Context.
	 */
	protected final Context getContext() {
		return activity;
	}
	protected final String getAppId() {
		return appId;
	}
	protected final String getVersion() {
		return version;
	}
	protected final String getOrientation() {
		return orientation;
	}
	protected final GameHostCallback getCallback() {
		return callback;
	}
	protected final boolean isSocialGame() {
		return socialGame;
	}
	
	protected void onDirectGame() {
		
	}
	protected void onResume() {
		
	}
	protected void onPause() {
		
	}
	protected void onDestroy() {
		
	}
	protected void onStop() {
		
	}
	/**
	 * The host polls this to hold back view switches and the splash direct-play step; the default
	 * of false means it never waits.
	 */
	protected boolean isSplashAnimating() {
		return false;
	}
	
	protected void onSplashEnd() {

	}
    /**
    * 初期化処理
    * @param activity
    * @param appId
    * @param title
    * @param appPb
    */
   protected GameMenuWebView initView(final Activity activity, final String appId,  final String title, final ProgressBar appPb, final String version, final boolean socialGame, final Handler handler, final GameHostCallback callback) {
	   // The fields are stored before anything that can throw, so the getters work even if
	   // building the web view fails below.
	   this.activity = activity;
	   this.appId = appId;
	   this.version = version;
	   this.callback = callback;
	   this.socialGame = socialGame;

	   GameMenuWebView webview = null;
	   try {
           RuntimeLog.logDebug("initBase");

           // Portrait is the default; only a configuration reporting ORIENTATION_LANDSCAPE
           // switches it, and a failure reading the configuration leaves portrait.
           orientation = "portrait";
           try {
               final Configuration config = getActivity().getResources().getConfiguration();
               if (Configuration.ORIENTATION_LANDSCAPE == config.orientation) {
                   orientation = "landscape";
               }
           }
           catch (Exception e) {

           }

           // Any exception from here on is swallowed: the method returns null if construction
           // failed, or the constructed view if initialize failed.
           webview = new GameMenuWebView(getActivity());
           webview.setActivity(getActivity());
           webview.initialize(handler, appId, orientation, title, appPb, version);
	   }
	   catch (Exception e) {

	   }
        return webview;
   }
   
   
}
