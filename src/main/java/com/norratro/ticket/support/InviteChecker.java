/*
 * Reads the stored invite code and, if it is non-empty and the session check against the service's
 * server address passes, sends it on a new background thread; any exception is only logged.
 */
package com.norratro.ticket.support;

import android.content.Context;

import com.norratro.config.ServiceFacade;
import com.norratro.utils.android.PrefsUtil;
import com.norratro.utils.android.RuntimeLog;

public final class InviteChecker {

	public static void checkInvite(final Context context) {
		try {
			String iv_code = PrefsUtil.getPref(context, "iv_code", "YOUR_PREF_KEY_16");
			if (iv_code != null && iv_code.length() > 0){
				if (LocaleUrlResolver.isLogin(context, ServiceFacade.getInstance().getServerAddress())){
					Thread t = new Thread(new InviteRequestTask(iv_code,context));
					t.start();
				}
			}
		} catch (Exception e) {
			RuntimeLog.logErrorWithThrowable("checkInvite error", e);
		}
	}
	
}
