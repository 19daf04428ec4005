package com.norratro.utils.android;

import android.content.Context;

/**
 * 端末情報取得ユーティリティ
 */
public final class DeviceInfoStore {
	/** デバイス情報Store用Prefsのプレフィクス */
    private static String prefix = "ggee_device_info_";
    
    /**
     * デバイス情報のゲッター
     * @param appContext アプリケーションコンテキスト
     * @param userName ユーザID
     * @return デバイス情報
     */
    public static String getInfo(final Context appContext, final String userName) {
        // Each user name gets its own preference entry, so device info is stored per user.
        return PrefsUtil.getValue(appContext, prefix + userName, "YOUR_DEVICE_INFO_KEY");
    }
    
    /**
     * デバイス情報のセッター
     * @param appContext アプリケーションコンテキスト
     * @param userName ユーザID
     * @param info 書き込むデバイス情報
     */
    public static void putInfo(final Context appContext, final String userName, final String info) {
        // Must use the same prefix and key name as getInfo or the stored value cannot be read
        // back.
        PrefsUtil.putValue(appContext, prefix + userName, info, "YOUR_DEVICE_INFO_KEY");
    }
}
