/*
 * Decides whether push registration may proceed. It checks, in order, the receive permission
 * string, an OS level of at least FROYO, a login against the server address, and the presence of
 * the C2DMBroadcastReceiver class. It returns true only when all four pass.
 */
package com.norratro.ticket.gcm;

import android.content.Context;
import android.os.Build;

import com.norratro.c2dm.C2DMRegistrationStatus;
import com.norratro.config.ServiceFacade;
import com.norratro.ticket.support.LocaleUrlResolver;
import com.norratro.utils.android.PackageUtils;
import com.norratro.utils.android.RuntimeLog;

public final class RegistrationChecker extends C2DMRegistrationStatus {
	@Override
	public final boolean isCheckRegister(Context context) {
		// The first failing check logs and returns false, so later checks do not run.
		if ( ! PackageUtils.hasPermission(context, context.getPackageName(), "com.google.android.c2dm.permission.RECEIV")) {
			RuntimeLog.logDebug("c2dm isCheckRegister: permission error");
			return false;
		} else if (Build.VERSION_CODES.FROYO > Build.VERSION.SDK_INT) {
			RuntimeLog.logDebug("c2dm isCheckRegister: adnrdoid version error");
			return false;
		} else if (! LocaleUrlResolver.isLogin(context, ServiceFacade.getInstance().getServerAddress())) {
			RuntimeLog.logDebug("c2dm isCheckRegister: not login error");
			return false;
		} else if (! PackageUtils.checkReceiver(context, "com.norratro.c2dm.C2DMBroadcastReceiver")) {
			RuntimeLog.logDebug("c2dm isCheckRegister: receiver class error");
			return false;
		}
		return true;
	}

}
