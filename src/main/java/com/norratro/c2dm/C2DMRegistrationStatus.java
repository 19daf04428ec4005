/*
 * Implements the registration side of C2DMExternalInterface: it checks that the app can receive
 * C2DM, triggers registration when the stored state calls for it, and builds the query string for
 * pages opened from a notification. Registration state lives in preferences under "gcm_status",
 * together with the retry flag kept by C2DMRegistrationUtil. buildTargetPageQuery reads the extras
 * that C2DMNotificationAbstract puts on the launch intent.
 */
package com.norratro.c2dm;

import android.content.Context;
import android.content.Intent;
import android.os.Build;

import com.norratro.utils.android.PackageUtils;
import com.norratro.utils.android.PrefsUtil;
import com.norratro.utils.android.RuntimeLog;

/**
 * C2DM初期化.<br>
 * 外部モジュールによる、C2DM登録処理を実行します。
 * C2DMExternalInterfaceを実装します。<br>
 */
public abstract class C2DMRegistrationStatus implements C2DMExternalInterface {

	/**
	 * 状態取得処理.
	 * @param context コンテキスト
	 * @return 取得結果を返す. 0:無効、1:有効、2:不明
	 */
	private int getStatus(final Context context) {
		// 2 (unknown) is returned when the app cannot register, when the stored value is neither
		// "true" nor "false", or when reading fails.
		int ret = 2;
		if (this.isCheckRegister(context)) {
			try {
				RuntimeLog.logDebug("getStatus:");
				final String status = PrefsUtil.getString(context, "gcm_status", "YOUR_PREFS_SALT");
				if (status.equals("true")) {
					ret = 1;
				}
				else if (status.equals("false")) {
					ret = 0;
				}
			} catch (Exception e) {
				RuntimeLog.logError("getStatus e:" + e.toString());
			}
		}
		return ret;
	}
	
	/**
	 * 状態設定処理. 有効状態として登録を行います。
	 * @param context コンテキスト
	 * @param status 未使用
	 * @return 常に0
	 */
	@Override
	public final int setStatus(final Context context, final int status) {
		// The status argument is ignored and callers always get 0; the registration request itself
		// completes asynchronously.
		int ret = 0;
		if (this.isCheckRegister(context)) {
			RuntimeLog.logDebug("setStatus:" + 1);
			try {
				final int now_status = this.getStatus(context);
				final String retry_status = C2DMRegistrationUtil.getRetryStatus(context);
				// Registers when the state is not yet marked valid or when a retry is pending;
				// getRetryStatus also reports "true" after the app's versionCode has changed. For
				// example, status "true" with a retry flag of "" on an unchanged versionCode skips
				// the request.
				if (now_status != 1 || retry_status.equals("true")) {
			    	// GCM登録。「register」メッセージをGoogleサーバーの方に送信
					final String sender_id = C2DMRegistrationUtil.getSenderId();
					C2DMRegistrationUtil.requestRegistration(context, sender_id);
					// gcm_status becomes "true" when the request is sent, before any REGISTRATION
					// reply arrives; the retry flag stays "true" until a server update succeeds
					// and C2DMServiceAbstract calls clearRetry.
					PrefsUtil.putString(context, "gcm_status", "true", "YOUR_PREFS_SALT");
					C2DMRegistrationUtil.setRetryStatus(context, "true");
				}
			} catch (Exception e) {
				RuntimeLog.logError("setStatus e:" + e.toString());
			}
		}
		return ret;
	}
	
	/**
	 * 登録確認.
	 * @param context コンテキスト
	 * @return 登録確認結果
	 */
	@Override
	public boolean isCheckRegister(final Context context) {
		boolean ret = false;
		// All three must hold: the permission, an SDK of at least FROYO, and the broadcast receiver
		// declared.
		if (PackageUtils.hasPermission(context, context.getPackageName(), "com.google.android.c2dm.permission.RECEIV")) {
			// FROYO is API level 8.
			if (Build.VERSION_CODES.FROYO <= Build.VERSION.SDK_INT) {
				if (PackageUtils.checkReceiver(context, "com.norratro.c2dm.C2DMBroadcastReceiver")) {
			    	ret = true;
				}
				else {
           			RuntimeLog.logDebug("c2dm isCheckRegister: receiver class error");
				}
			}
			else {
   			    RuntimeLog.logDebug("c2dm isCheckRegister: adnrdoid version error");
			}
		} else {
      	    RuntimeLog.logDebug("c2dm isCheckRegister: permission error");
		}
		return ret;
	}
	
	/**
	 * Intentにc2dm情報が含まれているかの判定.
	 * @param intent Intent
	 * @return 判定結果
	 */
	@Override
	public final boolean isC2dmIntent(final Intent intent) {
		// Only the presence of the "c2dm" extra matters, and C2DMNotificationAbstract sets it on
		// every launch intent.
		return intent.hasExtra("c2dm");
	}
	
	/**
	 * インテントからクエリ文字列を生成する.
	 * @param intent インテント
	 * @return クエリ文字列
	 */
	@Override
	public final String buildTargetPageQuery(final Intent intent) {
		// For example, extras user_notification "12" and playtype "direct" give
		// targetPageCode=NOTIFICATION&userNotificationId=12&bootType=1.
		final StringBuilder sb = new StringBuilder();
		sb.append("targetPageCode=NOTIFICATION");
		if (intent.hasExtra("user_notification")) {
			sb.append("&userNotificationId=");
			sb.append(intent.getStringExtra("user_notification"));
		}
		if (intent.hasExtra("game_notification")) {
			sb.append("&gameNotificationId=");
			sb.append(intent.getStringExtra("game_notification"));
		}
		if (intent.hasExtra("playtype") && intent.getStringExtra("playtype").equals("direct")) {
			sb.append("&bootType=1");
		}
		else {
			sb.append("&bootType=0");
		}
		return sb.toString();
	}
}
