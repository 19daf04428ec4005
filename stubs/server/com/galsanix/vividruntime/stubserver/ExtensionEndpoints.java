package com.galsanix.vividruntime.stubserver;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONObject;

/**
 * Stand-in for the market API as the engine's extensions meet it: the user number of the
 * store session that a request carries (each session gets its own), or "ng" without one.
 */
public final class ExtensionEndpoints {

	/** The user number given to each store session. */
	private static final Map<String, String> users = new ConcurrentHashMap<String, String>();

	private ExtensionEndpoints() {
	}

	public static void register() {
		StubServer.register("/app/1.0.0/api/user.getUserNo", new StubServer.Endpoint() {
			public StubServer.Response handle(StubServer.Request request) throws Exception {
				final String session = request.cookie("ryoma_app_store_session_key");
				if (session.length() == 0) {
					return StubServer.Response.json(new JSONObject().put("stat", "ng").put("userNo", "").toString());
				}
				String user = users.get(session);
				if (user == null) {
					user = String.valueOf(100000 + users.size());
					users.put(session, user);
				}
				return StubServer.Response.json(new JSONObject().put("stat", "ok").put("userNo", user).toString());
			}
		});
	}
}
