/*
 * Default download policy for game data. The build number passes through unchanged. The prompt
 * text depends on whether the request is an update, a first download or a repeat download. Partial
 * downloads are allowed and no update is ever required. Subclasses override these hooks, and
 * enabled starts true.
 */
package com.norratro.ticket.rpkdata;

import android.content.Context;

import com.norratro.config.ResourceLookup;
import com.norratro.utils.android.PrefsUtil;
import com.norratro.utils.android.RuntimeLog;

public class GameDataSetting {

	protected boolean enabled;

	GameDataSetting() {
		enabled = true;
		RuntimeLog.logDebug("GameDataSetting コンストラクタ");
	}

	/**
	 * Returns s unchanged and ignores context and flag; only the Google Play subclass derives a
	 * different value.
	 */
	String formatBuildNo(Context context, String s, boolean flag) {
		RuntimeLog.logDebug((new StringBuilder("updateDownloadBuildNo ret:"))
				.append(s).toString());
		return s;
	}

	String getDownloadMessage(Context context, String s, int i) {
		String s1;
		if (s.equals("update") || s.equals("roupdate")) {
			s1 = context.getString(
					ResourceLookup.getInstance().getResourceId("string",
							"ggee_ticket_rpk_update_message"), new Object[] {
						Integer.valueOf(i)
					});
		} else {
			// An empty stored value marks the first download. The marker is written before the
			// message is picked, so every later non-update call gets the redownload text.
			String s2 = PrefsUtil.readString(context, "first_dl", "uowi3ujlsadf43fj");
			if (s2.length() == 0) {
				PrefsUtil.writeString(context, "first_dl", "1", "uowi3ujlsadf43fj");
				s1 = context
						.getString(
								ResourceLookup
										.getInstance()
										.getResourceId("string",
												"ggee_ticket_rpk_download_message"),
								new Object[] {
									Integer.valueOf(i)
								});
			} else {
				s1 = context
						.getString(
								ResourceLookup
										.getInstance()
										.getResourceId("string",
												"ggee_ticket_rpk_redownload_message"),
								new Object[] {
									Integer.valueOf(i)
								});
			}
		}
		return s1;
	}

	final boolean isEnabled() {
		return enabled;
	}

	boolean isPartialDownloadAllowed() {
		return true;
	}

	boolean isUpdateRequired(Context context, String s) {
		return false;
	}

}
