package com.galsanix.vividruntime.stubserver;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Stand-in for the platform's push registration report (api/gcm.registNotification): the app
 * posts status 1 with its registration id when push is registered, status 0 when it is not; the
 * server keeps the registration of each signed-in user and app, and answers stat "ok", or "ng"
 * for a request without a session or with missing values.
 */
public final class PushEndpoints {

	/** The registration id kept for each "session/appId"; absent when push is off. */
	private static final Map<String, String> registrations = new ConcurrentHashMap<String, String>();

	private PushEndpoints() {
	}

	public static void register() {
		StubServer.register("/api/gcm.registNotification", new StubServer.Endpoint() {
			public StubServer.Response handle(StubServer.Request request) {
				final String session = request.cookie("ryoma_app_store_session_key");
				final String status = request.param("status");
				final String appId = request.param("appId");
				final String registrationId = request.param("registrationId");
				if (session.length() == 0 || appId.length() == 0) {
					return StubServer.Response.json("{\"stat\":\"ng\"}");
				}
				if (status.equals("1") && registrationId.length() > 0) {
					registrations.put(session + "/" + appId, registrationId);
				} else if (status.equals("0")) {
					registrations.remove(session + "/" + appId);
				} else {
					return StubServer.Response.json("{\"stat\":\"ng\"}");
				}
				return StubServer.Response.json("{\"stat\":\"ok\"}");
			}
		});
	}

	/** The registration id that the user of the session has reported for the app, or "". */
	public static String registrationOf(String session, String appId) {
		final String id = registrations.get(session + "/" + appId);
		return id == null ? "" : id;
	}
}
