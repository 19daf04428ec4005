/*
 * Takes the "referrer" extra from an incoming broadcast and, when its value starts with "appia" in
 * any letter case, sends it in a GET-style query to the configured appiaUrl with the package name
 * and the Android ID. The response body is read in chunks and logged, and the connection is closed
 * in finally.
 */
package com.norratro.ticket;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.provider.Settings;

import com.norratro.config.impl.DefaultServiceProvider;
import com.norratro.utils.android.RuntimeLog;
import com.norratro.utils.service.HttpConnection;

public class TicketReferrerReceiver extends BroadcastReceiver {
	/**
	 * The query string is appended straight after this value, with no separator added.
	 */
	String referrerUrl = DefaultServiceProvider.getOutsideUrl("appiaUrl");

	private void sendReferrer(Context context, String ref) {
		String packageName = context.getPackageName();
		String deviceId = Settings.Secure.getString(context.getContentResolver(),
				Settings.Secure.ANDROID_ID);   
		String params = "packageName="+packageName
		+ "&androidId="+deviceId
		+ "&referrer=" + ref;		
		// Only referrers starting with "appia", ignoring case, go on; any others return before a
		// connection is made.
		if (!ref.toLowerCase().startsWith("appia")) {
			String msg = ref + " is not appia referrer.";
			return;
		}
		
		String url = referrerUrl + params;		
		HttpConnection conn = new HttpConnection(context);
		conn.connect(url, 0, 0);
		
		conn.execute();
		int rc = conn.getResponseCode();
		// Any status outside 200–299 stops before the body is read; for example, 404 / 100 gives
		// 4.
		if (rc / 100 != 2) {
			String msg = "Http connection failed:" + rc;
			return;
		}

		String response = "";
		// Read data from server.
		try {
			while (conn.getReadSize() > 0) {
				byte[] resData = conn.getBody();
				String dataLine = new String(resData, "UTF-8");
				response += dataLine;
				conn.readChunk();
			}
			RuntimeLog.logDebug("response:" + response);
		} catch (Exception e) {
			String msg = "http error:" + e.toString();
			RuntimeLog.logError(msg);
		} finally {
			conn.close();
		}
	}

	@Override
	public void onReceive(Context arg0, Intent arg1) {
		String ref = arg1.getExtras().getString("referrer");
		String log = "onReceive: referrer["+ref+"]";

		// An exception from sendReferrer, such as a network failure, is logged and not rethrown.
		try {
			if (ref != "") {
				sendReferrer(arg0, ref);
			}
		} catch (Exception e) {
			String msg = "sendReferrer failed. ref=" + ref + " e=" + e;
			RuntimeLog.logDebug(msg);
		}
	}
}
