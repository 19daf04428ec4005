/*
 * Starts and binds the download service with the given root directory and cookie URL, then hands
 * those values to the parent class through the overridden getters. The fields are assigned before
 * the try block because the calls inside it read them back through getContext.
 */
package com.norratro.ticket.rpkdata;

import android.content.Context;
import android.content.Intent;

import com.galsanix.vividruntime.launcher.DownloadService;
import com.galsanix.vividruntime.launcher.extension.MyDeviceUtil;
import com.norratro.config.ClientConstants;
import com.norratro.utils.android.RuntimeLog;

import java.io.File;

public final class DownloadServiceUtil extends MyDeviceUtil {

	private Context context;
	private String cookieUrl;
	private String rootDir;

	public DownloadServiceUtil(Context context, String rootDir, String cookieUrl) {
		this.context = context;
		this.rootDir = rootDir;
		this.cookieUrl = cookieUrl;
		// A failure while starting or binding the service is only logged, so the constructor does
		// not throw for it and no download directory is created.
		try {
			RuntimeLog.logDebug("start bind service");
			Intent intent = new Intent(getContext(), DownloadService.class);
			intent.putExtra("rootdirectory", rootDir);
			intent.putExtra("cookie_url", cookieUrl);
			getContext().startService(intent);
			getContext().bindService(intent, getConnection(),
					Context.BIND_AUTO_CREATE);
			setServiceIt(intent);
			(new File(ClientConstants.runtimeDownloadDir)).mkdirs();
		} catch (Exception exception) {
			RuntimeLog.logErrorWithThrowable(exception.getMessage(), exception);
		}
	}

	@Override
	protected final Context getContext() {
		return context;
	}

	@Override
	protected final String getCookieURL() {
		return cookieUrl;
	}

	@Override
	protected final String getRootDir() {
		return rootDir;
	}
}
