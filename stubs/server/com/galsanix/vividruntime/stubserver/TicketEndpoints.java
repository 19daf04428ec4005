package com.galsanix.vividruntime.stubserver;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.file.Files;
import java.security.SecureRandom;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.json.JSONObject;

/**
 * Stand-in for the platform's ticket servers as the ticket app meets them: the info of each game
 * (stubs/server/data/ticket/games/&lt;appId&gt;, whose package is the folder as the zip the
 * engine installs) and its update check, the settlement report, the login and account pages, the
 * jacket's version information and invite report; and two outside services the app names, which
 * its settings point here: Facebook's graph server (friends, posts, dialogs, pictures) and the
 * install-referrer report. The package's licence request (download.ro) is the launcher's
 * licence server stand-in, which refuses every request.
 */
public final class TicketEndpoints {

	private static final File DATA = new File("stubs/server/data/ticket");
	private static final SecureRandom random = new SecureRandom();
	/** The build each game is published at (3 unless a test's own call publishes another). */
	private static final Map<String, Integer> builds = new ConcurrentHashMap<String, Integer>();
	private static volatile int serviceMode = 0;
	private static volatile String appVersion = "1";

	private TicketEndpoints() {
	}

	/** Publishes a game's data at another build. */
	public static void publish(String appId, int build) {
		builds.put(appId, build);
	}

	/** Sets what the version information answers: the app version needed, and maintenance (not 0). */
	public static void setVersionInfo(String version, int mode) {
		appVersion = version;
		serviceMode = mode;
	}

	private static int build(String appId) {
		final Integer build = builds.get(appId);
		return build == null ? 3 : build;
	}

	private static File game(String appId) throws Exception {
		final File dir = new File(DATA, "games/" + appId);
		return appId.length() > 0 && dir.isDirectory() && dir.getCanonicalPath().startsWith(DATA.getCanonicalPath()) ? dir : null;
	}

	/** The game's package: its folder as a zip under the folder's name, at the published build. */
	private static byte[] pack(String appId) throws Exception {
		final ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		final ZipOutputStream zip = new ZipOutputStream(bytes);
		for (File file : game(appId).listFiles()) {
			zip.putNextEntry(new ZipEntry(appId + "/" + file.getName()));
			zip.write(new String(Files.readAllBytes(file.toPath()), "UTF-8")
					.replace("%build%", String.valueOf(build(appId))).getBytes("UTF-8"));
			zip.closeEntry();
		}
		zip.close();
		return bytes.toByteArray();
	}

	static StubServer.Response page(String title, String body) {
		return StubServer.Response.text(200, "text/html", "<!DOCTYPE html><html><head><meta charset=\"utf-8\"><title>"
				+ title + "</title></head><body><h1>" + title + "</h1>" + body + "</body></html>");
	}

	public static void register() {
		StubServer.register("/api/application.getInfo", new StubServer.Endpoint() {
			public StubServer.Response handle(StubServer.Request request) throws Exception {
				final String appId = request.param("applicationId");
				if (game(appId) == null) {
					return StubServer.Response.json(new JSONObject().put("stat", "ng").toString());
				}
				return StubServer.Response.json(new JSONObject().put("stat", "ok").put("application", new JSONObject()
						.put("applicationId", appId).put("versionCode", String.valueOf(build(appId)))
						.put("availableDevice", 1).put("size", (pack(appId).length + 1023) / 1024)).toString());
			}
		});
		StubServer.register("/api/application.updateCheck", new StubServer.Endpoint() {
			public StubServer.Response handle(StubServer.Request request) throws Exception {
				final String appId = request.param("applicationId");
				if (game(appId) == null) {
					return StubServer.Response.json(new JSONObject().put("stat", "ng").toString());
				}
				final boolean updated = !request.param("versionCode").equals(String.valueOf(build(appId)));
				return StubServer.Response.json(new JSONObject().put("stat", "ok")
						.put("application", new JSONObject().put("updated", String.valueOf(updated)))
						.put("apk", new JSONObject().put("updated", "false").put("updateUrl", "")).toString());
			}
		});
		StubServer.register("/api/ticket/application.settlement", new StubServer.Endpoint() {
			public StubServer.Response handle(StubServer.Request request) throws Exception {
				return StubServer.Response.json(new JSONObject().put("stat", game(request.param("applicationId")) == null ? "ng" : "ok").toString());
			}
		});
		// Signing in is not rebuilt: the login page opens a session for whoever asks.
		StubServer.register("/view/ticket/login.html", new StubServer.Endpoint() {
			public StubServer.Response handle(StubServer.Request request) throws Exception {
				String session = request.cookie("ryoma_app_store_session_key");
				if (session.length() == 0) {
					session = Long.toHexString(random.nextLong() & Long.MAX_VALUE);
				}
				return page("Log in", "<p>Signed in.</p><p><button onclick=\"vividruntime.ticket_downloadRpk()\">Play</button></p>")
						.header("Set-Cookie", "ryoma_app_store_session_key=" + session + "; Path=/");
			}
		});
		StubServer.register("/view/ticket/account.html", new StubServer.Endpoint() {
			public StubServer.Response handle(StubServer.Request request) throws Exception {
				return page("Account", "<p>Session: " + request.cookie("ryoma_app_store_session_key") + "</p>"
						+ "<p><button onclick=\"vividruntime.ticket_showGameMenu()\">Back</button></p>");
			}
		});
		StubServer.register("/jacket/1.0.0/rest/versionInfo/*", new StubServer.Endpoint() {
			public StubServer.Response handle(StubServer.Request request) throws Exception {
				return StubServer.Response.json(new JSONObject().put("app", new JSONObject().put("appVersion", appVersion)
						.put("sdkVersion", 0).put("serviceMode", serviceMode)
						.put("message", serviceMode == 0 ? "" : "The service is under maintenance.")).toString());
			}
		});
		StubServer.register("/jacket/1.0.0/rest/extinvitenotice/*", new StubServer.Endpoint() {
			public StubServer.Response handle(StubServer.Request request) throws Exception {
				return StubServer.Response.json(new JSONObject().put("stat", "ok").toString());
			}
		});
		// Facebook's graph server.
		StubServer.register("/graph/me/friends", new StubServer.Endpoint() {
			public StubServer.Response handle(StubServer.Request request) throws Exception {
				// Every request gets the same friends file, whatever its user, fields or paging;
				// Facebook's graph server answers a request without a valid access token with an
				// error.
				return StubServer.Response.json(new String(Files.readAllBytes(new File(DATA, "friends.json").toPath()), "UTF-8"));
			}
		});
		final StubServer.Endpoint post = new StubServer.Endpoint() {
			public StubServer.Response handle(StubServer.Request request) throws Exception {
				// Any method but POST gets this error here, while Facebook's graph server answers
				// a GET of me/feed or me/photos by listing the user's posts or photos.
				if (!request.method.equals("POST")) {
					return StubServer.Response.text(400, "application/json",
							new JSONObject().put("error", new JSONObject().put("code", 100).put("message", "POST only")).toString());
				}
				// The id is random, can repeat, and needs no access token; Facebook's graph server
				// gives a new id for each post and, for an uploaded photo, a post_id beside the
				// id.
				return StubServer.Response.json(new JSONObject().put("id", "1000_" + random.nextInt(100000)).toString());
			}
		};
		StubServer.register("/graph/me/feed", post);
		StubServer.register("/graph/me/photos", post);
		StubServer.register("/graph/dialog/*", new StubServer.Endpoint() {
			public StubServer.Response handle(StubServer.Request request) throws Exception {
				return page("Facebook", "<p>To: " + request.param("to") + "</p>"
						+ "<p><a href=\"fbconnect://success?request=" + random.nextInt(100000) + "&amp;to=" + request.param("to")
						+ "\">Send</a> <a href=\"fbconnect://cancel\">Cancel</a></p>");
			}
		});
		StubServer.register("/graph/*", new StubServer.Endpoint() {
			public StubServer.Response handle(StubServer.Request request) throws Exception {
				if (!request.path.endsWith("/picture")) {
					return StubServer.Response.text(404, "text/plain", "not found: " + request.path);
				}
				// The same image is sent for every id and size; Facebook's graph server answers a
				// picture request with a redirect to the image unless told not to redirect, and
				// sizes it by type, width and height.
				return new StubServer.Response(200, "image/png", Files.readAllBytes(new File(DATA, "picture.png").toPath()));
			}
		});
		// The install-referrer report of the ad network.
		StubServer.register("/appia/installAd.jsp", new StubServer.Endpoint() {
			public StubServer.Response handle(StubServer.Request request) throws Exception {
				return StubServer.Response.text(request.param("referrer").length() > 0 ? 200 : 400, "text/plain", "OK");
			}
		});
	}
}
