package com.norratro.facebook;

import android.app.Activity;
import android.content.Intent;

/**
 * Each call that returns int may block its calling thread until the user responds, so it must not
 * be called on the UI thread.
 */
public interface FacebookApi {
	/*
	 * Facebookアプリケーションリクエストを開く。
	 * 
	 * @param	activity	アクティビティ
	 * @param	message	リクエスト メッセージ
	 */
	public int facebookApplicationRequest(Activity activity, String message, String data, int recipients);
	
	/*
	 * 友達のフィードへ投稿する
	 * 
	 * @param	activity	アクティビティ
	 * @param	json	データ
	 */
	public int facebookFeedFriend(Activity activity, String json, String baseFilename);
	
	/*
	 * ユーザーのフィードウォールにポストできるようにする
	 * 
	 * @param	activity	アクティビティ
	 * @param	json	データ
	 * @param	isDialog	ダイアログ表示フラグ
	 */
	public int facebookFeedMe(Activity activity, String json, int isDialog);
	
	/*
	 * フォーカスが代わった時処理
	 * 
	 * @param	hasFocus	フォーカス
	 */
	public void focusChange(boolean hasFocus);
	
	/*
	 * onActivityResultの処理
	 * 
	 * @param	requestCode	リクエストコード
	 * @param	resultCode	結果コード
	 * @param	data	結果データ
	 */
	void onActivityResult(int requestCode, int resultCode, Intent data);
	
	/*
	 * Facebookのアクティビティを処理する
	 * 
	 * @param	activity	アクティビティ
	 * @param	json	データ
	 * @param	isInstall	フラグ
	 */
	public int socialFacebookActivity(Activity activity, String json, int isInstall);

	/*
	 * 友達をアプリに誘う
	 * 
	 * @param	activity	アクティビティ
	 * @param	json	データ
	 * @param	isInvite	フラグ
	 */
	public int socialFacebookInvite(Activity activity, String json, int isInvite);
	
	/*
	 * ストップ
	 */
	public void stop();
}
