/*
 * Provides the base for every extension: default lifecycle and notification handlers that only log
 * at verbose level, plus protected accessors that read shared runtime state through the owning
 * ExtensionManager. Subclasses override just the callbacks they need. The manager broadcasts each
 * event to all extensions, so a callback a subclass does not override simply logs and returns.
 */
package com.galsanix.vividruntime.launcher.extension;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.view.View;

import com.norratro.utils.android.RuntimeLog;

public abstract class AbstractMyExtension implements MyExtensionInterface{
	/** 拡張機能の名前*/
	protected String extensionName = "";
	/** 拡張機能の管理クラス */
	private ExtensionManager extMegr;


	/**
	 * コンストラクタ
	 * @param extMegr 拡張機能の管理クラス
	 */
	public AbstractMyExtension(ExtensionManager extMegr){
		// The manager reference is kept so the accessors below read its values at call time. An
		// app ID, root directory or cookie URL set on the manager after this extension is built is
		// therefore still seen here.
		this.extMegr = extMegr;
		/* 拡張機能の名前を控える*/
		this.extensionName = this.getClass().getSimpleName();
	}

	/**
	 * 初期化時にviewを渡す
	 */
	public void SetLocalView(View view) {
		// Subclasses that own a view override this. The manager calls it only on the single
		// extension it picks for each kind of view.
		RuntimeLog.logVerbose("call setLocalView");
	}

	/**
	 * Configurationの変更通知（画面の回転など
	 */
	public void configurationChanged(){
		RuntimeLog.logVerbose("call configurationChanged");
	}

	/**
	 * ActivityResultを受け取る
	 */
	public void extActivityResult(int requestCode, int resultCode, Intent data) {
		RuntimeLog.logVerbose("call extActivityResult");
	}

	/**
	 * フォーカスの変化通知を受け取る
	 */
	public void focusChange(boolean hasFocus) {}

	/**
	 * フォーカスの変化通知を受け取る
	 */
	public void focusChanged(boolean hasFocus) {}

	/**
	 * 自分の拡張名を取得
	 * @return 拡張機能の名前
	 */
	public String getExtensionName(){
		// Returns the runtime subclass's simple name taken in the constructor, such as "MyAvatar".
		// That name equals the matching Extensions constant, which is how
		// ExtensionManager.getExtensonByName finds this object.
		return this.extensionName;
	}

	/**
	 * Activity取得
	 */
	protected Activity getActivity(){
		return this.extMegr.getActivity();
	}
	/**
	 * APPIDの取得
	 */
	protected String getAppID(){
		return this.extMegr.getAppID();
	}
	/**
	 * Contextの取得
	 */
	protected Context getContext(){
		return this.extMegr.getContext();
	}
	/**
	 * CookieURL
	 */
	protected String getCookieURL(){
		return this.extMegr.getmCookieURL();
	}
	/**
	 * ルートファイルのパスを返す
	 */
	protected String getRootDir(){
		return this.extMegr.getRootDir();
	}
	/**
	 * RootViewの取得
	 */
	protected View getView(){
		return this.extMegr.getView();
	}
	/**
	 * Market起動かどうか
	 */
	protected boolean ismMarketMode(){
		return this.extMegr.ismMarketMode();
	}

	/**
	 * 停止通知
	 */
	public void pause(){
		RuntimeLog.logVerbose("call pause");
	}

	/**
	 * 再開通知
	 */
	public void resume(){
		RuntimeLog.logVerbose("call resume");
	}

	/**
	 * ランタイム停止通知
	 */
	public void runtime_stop(){
		RuntimeLog.logVerbose("call runtime stop");
	}

	/**
	 * 拡張機能からboolean型の設定値を設定します。
	 * @param attribute	属性値
	 * @param value	設定値
	 */
	public void setExtraBoolean(int attribute, boolean value){
		RuntimeLog.logVerbose("call setExtraBoolean");
	}

	/**
	 * 拡張機能からString型の設定値を設定します。
	 * @param attribute	属性値
	 * @param value	設定値
	 */
	public void setExtraString(int attribute, String value){
		RuntimeLog.logVerbose("call setExtraString");
	}

	/**
	 * Orientationの変更通知
	 * @param orientation
	 */
	public void setOrientation(String orientation){
		RuntimeLog.logVerbose("call setOrientation");
	}

	/**
	 * 停止通知
	 */
	public void stop(){
		RuntimeLog.logVerbose("call stop");
	}
}
