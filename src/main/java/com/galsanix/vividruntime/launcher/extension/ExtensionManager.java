/*
 * Owns the set of runtime extensions: at construction it creates one object per Extensions
 * constant by reflection, then registers itself with Runtime. Lifecycle events from the host
 * (pause, resume, stop, orientation, focus and activity results) are broadcast to every extension
 * in enum order. Views are routed to the single extension that uses them, found by name. It also
 * holds shared state (activity, context, root view, app ID, root directory, cookie URL and market
 * flag), which extensions read through the AbstractMyExtension accessors.
 */
package com.galsanix.vividruntime.launcher.extension;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.AbsoluteLayout;

import com.galsanix.vividruntime.launcher.JacketView2;
import com.galsanix.vividruntime.launcher.WebViewLayout;
import com.galsanix.vividruntime.launcher.Runtime;
import com.norratro.adview.banner.BannerView;
import com.norratro.adview.mobclix.AdSense;
import com.norratro.adview.placeholder.NullAdView;
import com.norratro.adview.sponsorpay.SponsorPayBanner;
import com.norratro.utils.android.RuntimeLog;

import java.util.Iterator;
import java.util.Vector;

public class ExtensionManager {
	private boolean mIsStop = false;

	/**
	 * These keep their initial values until setExtData or setCookieURL assigns them, so extensions
	 * that read them earlier get those initial values.
	 */
	private String mAppId = "";
	private String mRootDir = "";
	private String mCookieURL = "";

	private Activity activity;
	private Context context;
	private View view;
	private boolean mMarketMode;

	/** 拡張機能格納のリスト*/
	private Vector extensions = new Vector();


	/**
	 * コンストラクタ
	 * @param activity アクティビティ
	 * @param context コンテキスト
	 * @param view ビュー
	 * @param market マーケットの起動フラグ
	 */
	public ExtensionManager(Activity activity, Context context, View view, boolean market) {

		this.activity = activity;
		this.context = context;
		this.view = view;
		this.mMarketMode = market;

		/* 各拡張機能の初期化処理を行う */
		init();

		// init runs before Runtime.ExtensionInit, so the runtime receives a manager whose
		// extension list is already filled. As a result, extension constructors run before Runtime
		// has been handed this manager.
		RuntimeLog.logDebug("ExtensionManager init");

		/* ランタイムに拡張機能の管理クラスを渡す */
		Runtime.ExtensionInit(this);
	}

	/**
	 * 各拡張機能の初期化処理を行う
	 */
	private void init() {

		// Every extension class needs a public constructor taking exactly this manager's class,
		// because getConstructor looks up that exact signature.
		Class[] constructorParamTypes = {this.getClass()};
		Object[] constructorArgs = {this};

		for (Extensions item : Extensions.values()) {

			try {
				// Class names are this package plus the constant name; for example,
				// Extensions.MyAlarm loads com.galsanix.vividruntime.launcher.extension.MyAlarm.
				// Any failure is logged and that extension is skipped, so the list may hold fewer
				// than twenty entries. Failures include a missing class, a wrong constructor, an
				// exception thrown by the constructor, or a class that is not a
				// MyExtensionInterface.
				String className = this.getClass().getPackage().getName() + "." + item.toString();
				Class cls = Class.forName(className);

				RuntimeLog.logDebug("Create instance:" + className);

				Object obj = cls.getConstructor(constructorParamTypes).newInstance(constructorArgs);
				extensions.add((MyExtensionInterface)obj);

			} catch (Exception e) {
				RuntimeLog.logErrorWithThrowable("init", e);
			}
		}
	}

	/**
	 * Configurationの変更通知
	 */
	public void configurationChanged() {
		// The notification methods below all use this broadcast pattern. Each extension is called
		// in list order, and an exception thrown by one ends the loop for the rest.
		for (Iterator iterator = extensions.iterator(); iterator.hasNext();) {
			((MyExtensionInterface) iterator.next()).configurationChanged();
		}
	}

	/**
	 * ActivityResultを各拡張機能に渡す
	 * @param	requestCode	請求コード
	 * @param	resultCode 結果コード
	 * @param	data インテント
	 */
	public void extActivityResult(int requestCode, int resultCode, Intent data) {
		for (Iterator iterator = this.extensions.iterator(); iterator.hasNext();) {
			((MyExtensionInterface) iterator.next()).extActivityResult(requestCode, resultCode, data);
		}
	}

	/**
	 * フォーカスの変化通知を受け取る
	 * @param hasFocus	フォーカスの有無
	 */
	public void focusChange(boolean hasFocus) {
		for (Iterator iterator = extensions.iterator(); iterator.hasNext();) {
			((MyExtensionInterface) iterator.next()).focusChange(hasFocus);
		}
	}

	/**
	 * フォーカスの変化通知を受け取る
	 * @param hasFocus	フォーカスの有無
	 */
	public void focusChanged(boolean hasFocus) {
		for (Iterator iterator = extensions.iterator(); iterator.hasNext();) {
			((MyExtensionInterface) iterator.next()).focusChanged(hasFocus);
		}
	}

	/**
	 * Activity取得
	 */
	protected Activity getActivity(){
		return activity;
	}
	/**
	 * APPIDの取得
	 */
	protected String getAppID(){
		return mAppId;
	}
	/**
	 * Contextの取得
	 */
	protected Context getContext(){
		return this.context;
	}
	/**
	 * 名前から拡張機能を取得
	 * @param name クラス名（拡張機能名
	 * @return 拡張機能
	 */
	public MyExtensionInterface getExtensonByName(String name) {
	    // Searches linearly and returns the first extension whose name equals the argument. It
	    // returns null when none matches, for instance when that class failed to load in init. A
	    // null name throws NullPointerException.
	    if(name == null) {
	        throw new NullPointerException();
	    }
	    Iterator iterator;
	    MyExtensionInterface ext = null;
	    for (iterator = this.extensions.iterator(); iterator.hasNext();) {
	         ext = (MyExtensionInterface)iterator.next();
	         if(name.equals(ext.getExtensionName())){
	             return ext;
	         }
	    }

	    ext = null;
		return ext;
	}
	/**
	 * ルートファイルのパスを返す
	 */
	protected String getRootDir(){
		return mRootDir;
	}
	/**
	 * RootViewの取得
	 */
	protected View getView(){
		return view;
	}
	/**
	 * CookieURL
	 */
	protected String getmCookieURL(){
		return mCookieURL;
	}
	/**
	 * 停止フラグの取得
	 */
	protected boolean ismIsStop(){
		return this.mIsStop;
	}
	/**
	 * Market起動かどうか
	 */
	protected boolean ismMarketMode(){
		return mMarketMode;
	}
	/**
	 * 停止通知を各拡張機能に渡す
	 */
	public void pause(){
		for (Iterator iterator = this.extensions.iterator(); iterator.hasNext();) {
			((MyExtensionInterface) iterator.next()).pause();
		}
	}

	/**
	 * 再開通知を各拡張機能に渡す
	 */
	public void resume(){
		for (Iterator iterator = this.extensions.iterator(); iterator.hasNext();) {
			((MyExtensionInterface) iterator.next()).resume();
		}
	}

	/**
	 * ランタイム停止通知を各拡張機能に渡す
	 */
	public void runtime_stop(){
		for (Iterator iterator = this.extensions.iterator(); iterator.hasNext();) {
			((MyExtensionInterface) iterator.next()).runtime_stop();
		}
		// In market mode the download service is stopped only after every extension has had
		// runtime_stop. The cast relies on the object registered under the MyDeviceUtil name being
		// that class, which the getSimpleName naming guarantees.
		if(mMarketMode){
			MyExtensionInterface aext = getExtensonByName(Extensions.MyDeviceUtil.toString());
			if(aext != null){
				((MyDeviceUtil)aext).stopDLService();
			}
		}
	}

	/**
	 * 広告の設定
	 * @param amazon Amazonの広告
	 */
	public void setAdAmazonView(BannerView amazon) {
		// All ad views and the jacket view go to the MyGgee extension. If MyGgee was not loaded,
		// the view is silently dropped.
		MyExtensionInterface aext = getExtensonByName(Extensions.MyGgee.toString());
		if(aext != null)
			aext.SetLocalView(amazon);
	}

	/**
	 * 広告の設定
	 * @param ad Admobの広告
	 */
	public void setAdMobView(NullAdView ad) {
		MyExtensionInterface aext = getExtensonByName(Extensions.MyGgee.toString());
		if(aext != null)
			aext.SetLocalView(ad);
	}

	/**
	 * 広告の設定
	 * @param ad AdSenseの広告
	 */
	public void setAdSenseView(AdSense ad) {
		MyExtensionInterface aext = getExtensonByName(Extensions.MyGgee.toString());
		if(aext != null)
			aext.SetLocalView(ad);
	}

	/**
	 * 広告の設定
	 * @param ad SponsorPayの広告
	 */
	public void setAdSponsorPayBannerView(SponsorPayBanner ad) {
		MyExtensionInterface aext = getExtensonByName(Extensions.MyGgee.toString());
		if(aext != null)
			aext.SetLocalView(ad);
	}

	/**
	 * アバター画面の設定
	 * @param view アバター関係の画面
	 */
	public void setAvatarView(WebViewLayout view) {
		// The avatar view goes to MyAvatar, which casts it to WebViewLayout.
		MyExtensionInterface aext = getExtensonByName(Extensions.MyAvatar.toString());
		if(aext != null)
			aext.SetLocalView(view);
	}

	/**
	 * カメラViewの設定
	 */
	public void setCameraView(AbsoluteLayout mainview){
		MyExtensionInterface aext = getExtensonByName(Extensions.MyCamera.toString());
		if(aext != null)
			aext.SetLocalView(mainview);
	}

	/**
	 * CookieURLを設定する
	 * @param cookie CookieのURL
	 */
	public void setCookieURL(String cookie) {
		mCookieURL = cookie;
	}

	/**
	 * ExtensionManager用の初期化
	 * @param appID ApplicationのID
	 * @param basedir ファイルルート
	 */
	public void setExtData(String appID, String basedir) {
		// Call this before extensions need the app ID or root directory; MyAvatar builds its
		// error-page file URL from both.
		mAppId = appID;
		mRootDir = basedir;
	}

	/**
	 * JacketViewの設定
	 */
	public void setJacketView(JacketView2 view) {
		MyExtensionInterface aext = getExtensonByName(Extensions.MyGgee.toString());
		if(aext != null)
			aext.SetLocalView(view);
	}

	/**
	 * Movie View
	 */
	public void setMovieView(AbsoluteLayout mainview){
		MyExtensionInterface aext = getExtensonByName(Extensions.MyMovie.toString());
		if(aext != null)
			aext.SetLocalView(mainview);
	}

	/**
	 * Orientationの変更通知を各拡張機能に渡す
	 * @param ori	画面の方向
	 */
	public void setOrientation(String ori){
		for (Iterator iterator = this.extensions.iterator(); iterator.hasNext();) {
			((MyExtensionInterface) iterator.next()).setOrientation(ori);
		}
	}

	/**
	 * 停止通知を各拡張機能に渡す
	 */
	public void stop(){
		// Only the first call forwards stop to the extensions. Nothing shown clears mIsStop, so
		// repeat calls do nothing.
		if (!this.mIsStop) {
			RuntimeLog.logDebug("stop");

			this.mIsStop = true;
			for (Iterator iterator = this.extensions.iterator(); iterator.hasNext();) {
				((MyExtensionInterface) iterator.next()).stop();
			}
	    }
	}
}
