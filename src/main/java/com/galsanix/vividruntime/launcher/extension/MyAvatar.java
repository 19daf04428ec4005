/*
 * Drives a WebViewLayout supplied by the manager: it creates, loads, shows, hides and destroys web
 * views by type. It also registers AvatarJSObj bridges so page scripts can call back into the
 * runtime. Every operation needs the view set first through SetLocalView. Until then, the int
 * methods return -1 and the void methods do nothing.
 */
package com.galsanix.vividruntime.launcher.extension;

import android.os.Handler;
import android.view.View;

import com.galsanix.vividruntime.launcher.WebViewLayout;
import com.norratro.utils.android.RuntimeLog;

public class MyAvatar extends AbstractMyExtension{

	WebViewLayout view = null;
	/**
	 * A no-argument Handler binds to the looper of the thread that constructs this extension, so
	 * posted work runs on that thread.
	 */
	final private Handler handler = new Handler();

	/**
	 * 07. アバター
	 * @param megr 管理クラスのインスタンス
	 */
	public MyAvatar(ExtensionManager megr) {
		super(megr);
		RuntimeLog.logVerbose("MyAvatar create");
	}



	/**
	 * 拡張機能からviewを設定する
	 */
	public void SetLocalView(View view) {
		// Only a WebViewLayout is accepted; any other View type throws ClassCastException here.
		seAvatarView((WebViewLayout)view);
	}

	/**
	 * 再開通知
	 */
	public void resume() {
		// Errors are logged rather than thrown, so the manager's resume loop still reaches the
		// extensions after this one.
		try {
			if (this.view != null) {
				this.view.focusWebView();
			}
		}catch(Exception e){
			RuntimeLog.logErrorWithThrowable("resume error", e);
		}
	}

	/**
	 * アバター画面の設定
	 * @param view アバター関係の画面
	 */
	public void seAvatarView(WebViewLayout view){
		RuntimeLog.logVerbose("seAvatarView:"+view.toString());

		this.view = view;
	}

	public void stop() {
		RuntimeLog.logVerbose("MyAvatar stop");
	}

	/**
	 * アクションを追加する
	 * type:画面の種類
	 * interfaceName：アクション名
	 */
	public void webViewAddJavascriptInterface(final int type, final String interfaceName){
		RuntimeLog.logVerbose("webViewAddJavascriptInterface type:"+type+" interfaceName:"+interfaceName);

		if(view != null){
			// Registration is posted to the handler's thread rather than run on the caller's
			// thread. Each registration gets a new bridge tied to this extension and the given
			// type.
			handler.post(new Runnable(){
				@Override
				public void run() {
					view.addJsInterface(type, interfaceName, new AvatarJSObj(MyAvatar.this,type));
				}
			});
		}
	}

	/**
	 * 表示画面を消す
	 */
	public void webViewDestroy(int type) {
		RuntimeLog.logVerbose("webViewDestroy type:"+type);
		if(view != null){
			view.destroyView(type);
		}
	}

	/**
	 * エラーページを設定する
	 */
	public int webViewErrorPage(int type, String baseUrl, String data) {
		RuntimeLog.logVerbose("webViewErrorPage type:"+type+" baseUrl:"+baseUrl+" data:"+data);

		int errorcode = 0;
		if(view == null) {
			errorcode = -1;
		} else {
			errorcode = view.setWebViewInfo(type, "file://" + getRootDir() + "/" + getAppID() + baseUrl, data);
		}
		return errorcode;
	}

	/**
	 * エラーを取得する
	 */
	public int webViewGetError(int type) {
		RuntimeLog.logVerbose("webViewGetError type:"+type);

		int errorcode = 0;
		if(view == null) {
			errorcode = -1;
		} else {
			// エラー返す
			errorcode = view.consumeLastError(type);
		}
		return errorcode;
	}

	/**
	 * URL読み込み
	 */
	public void webViewLoadUrl(int type, String url) {
		RuntimeLog.logVerbose("webViewLoadUrl type:"+type+" url:"+url);

		if (view != null) {
			view.loadUrlAt(type, url);
		}
	}

	/**
	 * 画面の表示・非表示
	 */
	public int webViewSetVisibility(int type, int visibility) {
		RuntimeLog.logVerbose("webViewSetVisibility type:"+type+" visibility:"+visibility);

		int errorcode = 0;
		if(view == null) {
			errorcode = -1;
		} else {
			errorcode = view.setViewVisibility(type, visibility);
		}
		return errorcode;
	}

	/**
	 * 画面を作成する
	 * type:使い方
	 */
	public int webviewCreate(int type){
		RuntimeLog.logVerbose("webviewCreate type:"+type);

		if(view == null) {
			RuntimeLog.logInfo("return NG;");
			return -1;
		}
		RuntimeLog.logVerbose("start mView.createView");

		// This form passes x 0, y 0, width -1 and height -1 to createView, and it returns 0
		// whenever the view exists.
		view.createView(type, 0, 0, -1, -1);

		RuntimeLog.logVerbose("return OK;");
		return 0;
	}
	/**
	 * 画面を作成する
	 * type:使い方
	 * x,y:位置
	 * w,h:画面サイズ
	 */
	public int webviewCreate(int type, int x,int y,int w,int h){
		RuntimeLog.logVerbose("webviewCreate type:"+type+" x:"+x+" y:"+y+" w:"+w+" h:"+h);

		int errorcode = 0;
		if(view == null) {
			RuntimeLog.logInfo("return NG;");
			errorcode = -1;
		} else {
			RuntimeLog.logVerbose("start mView.createView");

			// Viewの作成
			view.createView(type, x, y, w, h);

			RuntimeLog.logVerbose("return OK;");
		}
		return errorcode;
	}
}
