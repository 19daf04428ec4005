/*
 * Adds only a constructor log, so it behaves the same as the Google Play settings.
 */
package com.norratro.ticket.rpkdata;

import com.norratro.utils.android.RuntimeLog;

public final class GameDataSettingApk extends GameDataSettingGooglePlay {

	GameDataSettingApk() {
		RuntimeLog.logDebug("GameDataSettingApk コンストラクタ");
	}
}
