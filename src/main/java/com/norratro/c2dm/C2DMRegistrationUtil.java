package com.norratro.c2dm;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

import com.norratro.config.ServiceFacade;
import com.norratro.utils.android.PrefsUtil;
import com.norratro.utils.service.TrackingParams;

/**
 * C2DM内部ユーティリティクラス.
 */
public final class C2DMRegistrationUtil {
	
	public static String getSenderId() {
		// The configured sender is used only while TrackingParams reports the config as unchanged.
		return TrackingParams.isConfigUnchanged() ? ServiceFacade.getInstance().getC2dmSenderId() : "YOUR_GCM_SENDER_ID";
	}

	/**
	 * 	レジストレーションIDを取得します。
	 * @param context コンテキスト
	 * @return (可能な場合のみ) レジストレーションID
	 */
	public static String getRegistrationId(final Context context) {
		final String result = PrefsUtil.getString(context, "registration_dm", "YOUR_PREFS_SALT");
		return result;
	}

	/**
	 * 	C2DM登録の実行を行います。
	 * @param context コンテキスト
	 * @param senderId 登録時に使用するsender_id
	 */
	public static void requestRegistration(final Context context, final String senderId) {
		Intent registrationIntent = new Intent("com.google.android.c2dm.intent.REGISTER");
		// Service intents must be explicit since Android 5.0: the request goes to Google's services framework.
		registrationIntent.setPackage("com.google.android.gsf");
		// Application instance address that will receive this message.
		registrationIntent.putExtra("app", PendingIntent.getBroadcast(context, 0, new Intent(), 0));
		// Sender-related info that allows GCM server to authenticate the
		// application server sending the message.
		registrationIntent.putExtra("sender", senderId);
		context.startService(registrationIntent);
	}
	
	/**
	 * ID解除
	 * 	C2DM登録ID を解除します。
	 * @param context コンテキスト
	 */
	public static void clearRegistrationId(final Context context) {
		// Stored as empty rather than removed; readers treat an empty ID as absent.
		PrefsUtil.putString(context, "registration_dm", "", "YOUR_PREFS_SALT");
	}

	/*
	 * 	C2DM登録ID再生成フラグ
	 * 	lib内部でのみ使用します。
	 */
	public static void setRetryStatus(final Context context, final String status) {
		PrefsUtil.putString(context, "gcm_retry", status, "YOUR_PREFS_SALT");
		// Only an empty status counts as clearing; the current version is then saved so that
		// getRetryStatus stops forcing "true".
		if (status != null && status.length() == 0) {
			// 再生成フラグを解除する場合は、現在のバージョンを保存する
			saveVersionCode(context);
		}
	}

	/*
	 * 	C2DM登録ID再生成フラグ
	 * 	バージョンが変わっている場合も再生成するようにする
	 * 	lib内部でのみ使用します。
	 */
	public static String getRetryStatus(final Context context) {
		String status = PrefsUtil.getString(context, "gcm_retry", "YOUR_PREFS_SALT");
		final String prev_version_code = PrefsUtil.getString(context, "gcm_version_code", "YOUR_PREFS_SALT");
		try {
			// A missing or empty saved version counts as 0, so the first check after install
			// reports "true" unless versionCode is 0.
			int prev_version = 0;
			if (prev_version_code != null && prev_version_code.length() != 0) {
				prev_version = Integer.parseInt(prev_version_code);
			}
			int current_version = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionCode;
			// Example: saved 12 and installed 13 give "true" whatever gcm_retry holds. Errors
			// leave the stored value as it is.
			if (prev_version != current_version) {
				status = "true";
			}
		} catch (final Exception e) {
		}
		return status;
	}

	/*
	 * 	C2DM登録ID再生成フラグ
	 * 	バージョン関係をクリアする
	 *  lib内部でのみ使用します。
	 */
	public static void clearRetry(final Context context) {
		PrefsUtil.putString(context, "gcm_retry", "", "YOUR_PREFS_SALT");
		// Saving the version here means getRetryStatus returns the cleared flag until the next
		// upgrade.
		saveVersionCode(context);
	}

	private static void saveVersionCode(final Context context) {
		//バージョンが変わっている場合も再生成するようにする
		try {
			// Failures are ignored; the old saved version then stays, and a mismatch keeps forcing
			// a retry.
			int current_version = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionCode;
			PrefsUtil.putString(context, "gcm_version_code", Integer.toString(current_version), "YOUR_PREFS_SALT");
		} catch (final Exception e) {
		}
	}
}
