package com.galsanix.vividruntime.stubserver;

import java.io.File;
import java.nio.file.Files;
import java.security.SecureRandom;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONObject;

/**
 * Stand-in for the platform's web server as the shared HTTP helpers meet it: static files (the
 * banner images of notifications, from stubs/server/data/utils), the store session that the
 * cookie helpers carry, an echo of what a request sent, and a slow answer that a client's
 * retry gets past.
 */
public final class UtilsEndpoints {

	private static final File DATA = new File("stubs/server/data/utils");
	private static final SecureRandom random = new SecureRandom();
	/** How many times each key of /utils/slow was asked. */
	private static final Map<String, Integer> slowCalls = new ConcurrentHashMap<String, Integer>();

	private UtilsEndpoints() {
	}

	public static void register() {
		StubServer.register("/utils/data/*", new StubServer.Endpoint() {
			public StubServer.Response handle(StubServer.Request request) throws Exception {
				final File file = new File(DATA, request.path.substring("/utils/data/".length()));
				if (!file.isFile() || !file.getCanonicalPath().startsWith(DATA.getCanonicalPath())) {
					return StubServer.Response.text(404, "text/plain", "no such file");
				}
				final String type = file.getName().endsWith(".png") ? "image/png" : "text/plain; charset=UTF-8";
				return new StubServer.Response(200, type, Files.readAllBytes(file.toPath()));
			}
		});
		// The store session: a request without one gets a new session cookie.
		StubServer.register("/utils/session", new StubServer.Endpoint() {
			public StubServer.Response handle(StubServer.Request request) throws Exception {
				String session = request.cookie("ryoma_app_store_session_key");
				final boolean issued = session.length() == 0;
				if (issued) {
					session = Long.toHexString(random.nextLong() & Long.MAX_VALUE);
				}
				final StubServer.Response response = StubServer.Response.json(
						new JSONObject().put("session", session).put("issued", issued).toString());
				return issued ? response.header("Set-Cookie", "ryoma_app_store_session_key=" + session + "; Path=/")
						: response;
			}
		});
		StubServer.register("/utils/echo", new StubServer.Endpoint() {
			public StubServer.Response handle(StubServer.Request request) throws Exception {
				return StubServer.Response.json(new JSONObject().put("method", request.method)
						.put("params", new JSONObject(request.params)).put("headers", new JSONObject(request.headers))
						.put("body", request.bodyText()).toString());
			}
		});
		// The first request of each key is answered after two seconds, the later ones at once.
		StubServer.register("/utils/slow", new StubServer.Endpoint() {
			public StubServer.Response handle(StubServer.Request request) throws Exception {
				final String key = request.param("key");
				final Integer calls = slowCalls.get(key);
				slowCalls.put(key, calls == null ? 1 : calls + 1);
				if (calls == null) {
					Thread.sleep(2000);
				}
				return StubServer.Response.json(new JSONObject().put("key", key).put("call", slowCalls.get(key)).toString());
			}
		});
	}
}
