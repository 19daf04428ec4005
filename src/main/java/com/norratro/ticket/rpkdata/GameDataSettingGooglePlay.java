/*
 * Download policy tied to the expansion file version in the app's manifest meta-data. The build
 * number comes from that value, messages omit the size, and partial downloads are refused. An
 * update is reported when the installed build is older than the meta-data value.
 */
package com.norratro.ticket.rpkdata;

import android.content.Context;

import com.norratro.config.ResourceLookup;
import com.norratro.utils.android.PackageUtils;
import com.norratro.utils.android.RuntimeLog;

public class GameDataSettingGooglePlay extends GameDataSetting {

	GameDataSettingGooglePlay() {
		RuntimeLog.logDebug("GameDataSettingGooglePlay コンストラクタ");
	}

	@Override
	final String formatBuildNo(Context context, String s, boolean flag) {
		String s1 = s;
		// When flag is false, the meta-data version replaces s. If reading it fails, s is kept, so
		// the caller still gets a value.
		if (!flag) {
			try {
				s1 = String.valueOf(PackageUtils.getMetaDataInt(context,
						"ggee_expansion_file_version"));
			} catch (Exception exception) {
				RuntimeLog.logErrorWithThrowable("updateDownloadBuildNo error",
						exception);
				s1 = s;
			}
		}
		RuntimeLog.logDebug((new StringBuilder("updateDownloadBuildNo ret:"))
				.append(s1).toString());
		return s1;
	}

	@Override
	final String getDownloadMessage(Context context, String s, int i) {
		String s1;
		if (s.equals("update") || s.equals("roupdate")) {
			s1 = context
					.getString(ResourceLookup
							.getInstance()
							.getResourceId("string",
									"ggee_ticket_rpk_update_message_nodispsize"));
		} else {
			s1 = context
					.getString(ResourceLookup
							.getInstance()
							.getResourceId("string",
									"ggee_ticket_rpk_download_message_nodispsize"));
		}
		return s1;
	}

	@Override
	final boolean isPartialDownloadAllowed() {
		return false;
	}

	@Override
	final boolean isUpdateRequired(Context context, String s) {
		boolean flag = false;

		// A non-numeric s makes parseInt throw, which is logged and returns false. Example: s "12"
		// with meta-data 13 returns true, while 13 or above returns false.
		try {
			int installBuildNo = Integer.parseInt(s);
			int i = PackageUtils.getMetaDataInt(context,
					"ggee_expansion_file_version");
			RuntimeLog.logDebug((new StringBuilder("installBuildNo:"))
					.append(installBuildNo).append(" apkMetaBuildNo:")
					.append(i).toString());
			if (installBuildNo < i) {
				RuntimeLog.logDebug("updateRpk true");
				// flag is still false at this point, so enabled becomes false just before true is
				// returned.
				super.enabled = flag;
				flag = true;
			}

		} catch (Exception exception) {
			RuntimeLog.logErrorWithThrowable("updateDownloadBuildNo error",
					exception);
		}
		return flag;
	}
}
