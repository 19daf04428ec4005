/*
 * Push service. onMessage hands each incoming intent to its own new VersionTwoMessageHandler.
 * updateServerRegistration posts status, the registration id when present, and the app id to the
 * registration URL. It returns true only when the server answers 2xx with a JSON stat of "ok".
 */
package com.norratro.ticket.gcm;

import android.content.Context;
import android.content.Intent;

import com.norratro.c2dm.C2DMRegistrationUtil;
import com.norratro.c2dm.C2DMServiceAbstract;
import com.norratro.c2dm.handler.VersionTwoMessageHandler;
import com.norratro.config.ResourceLookup;
import com.norratro.utils.android.RuntimeLog;
import com.norratro.utils.service.HttpConnection;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;

import org.json.JSONObject;

public final class TicketC2dmService extends C2DMServiceAbstract {
	@Override
	public final void onMessage(Context context, Intent intent) {
		RuntimeLog.logDebug("********** C2DMServiceTicket onMessage");

		// handler comes from C2DMServiceAbstract; each message gets a fresh message handler.
		VersionTwoMessageHandler messageHandler = new VersionTwoMessageHandler(context, handler);
		messageHandler.putIntent(intent);
	}

	@Override
	public final boolean updateServerRegistration(Context context, String status) {
		// Stays false on every path except a stat of "ok".
		boolean result = false;

		String url = GcmUrls.registrationUrl;

		try {

			String registrationId = C2DMRegistrationUtil.getRegistrationId(context);

			// Status "1" with no id skips the request entirely. Other statuses are still posted,
			// so status "0" with a null id sends only status and appId.
			if (status.equals("1") && (registrationId == null || registrationId.length() <= 0)) {
				RuntimeLog.logDebug("postServer error registrationId write failed");
			} else {
				RuntimeLog.logDebug("postServer url:" + url);
				HttpConnection connection = new HttpConnection(0);
				connection.setTag(-1);
				connection.setContext(context);
				connection.connect(url, 2, 0);
				connection.setPostKey("status");
				connection.setPostValue(status);
				if (registrationId != null && registrationId.length() != 0) {
					connection.setPostKey("registrationId");
					connection.setPostValue(registrationId);
				}
				connection.setPostKey("appId");
				connection.setPostValue(context.getString(ResourceLookup.getInstance().getResourceId("string", "ggee_AppId")));
				connection.execute();
				int responseCode = connection.getResponseCode();
				// A non-2xx code is logged and false is returned.
				if (responseCode / 100 != 2) {
					RuntimeLog.logDebug("responce code:" + responseCode);
				} else {
					try {
						ByteArrayOutputStream buffer = new ByteArrayOutputStream();
						while (connection.getReadSize() > 0) {
							try {
								buffer.write(connection.getBody());
							} catch (IOException e) {
								// A failed chunk read returns false at once.
								return false;
							}
							connection.readChunk();
						}
						String writeStr;
						try {
							writeStr = new String(buffer.toByteArray(), "UTF-8");
						} catch (UnsupportedEncodingException e) {
							return false;
						}

						RuntimeLog.logDebug("response:" + writeStr);

						// A non-JSON body or a missing stat key throws, is logged, and leaves the
						// result false.
						JSONObject jsonObject = new JSONObject(writeStr);
						String stat = jsonObject.getString("stat");
						if (stat.equals("ok")) {
							result = true;
						}
					} catch (Exception e) {
						RuntimeLog.logError("postServer e:" + e.toString());
					}
				}
			}

		} catch (Exception e) {
		}

		// A null status throws at status.equals, the outer catch swallows it, and false is
		// returned.
		return result;
	}
}
