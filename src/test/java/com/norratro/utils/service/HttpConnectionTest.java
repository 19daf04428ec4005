/*
 * Drives HttpConnection against the local stub server, whose echo, session and slow endpoints
 * answer with JSON about the request they got. setUp repeats the launcher's start so that cookies
 * and tracking parameters are ready, and makes the device report this app as its only running
 * process. A response is read in one of two ways: asynchronously, chunk by chunk through a
 * ResultListener, or synchronously with execute followed by getBody and readChunk, as the get
 * helper does.
 */
package com.norratro.utils.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.util.Collections;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import android.app.ActivityManager;
import android.app.Application;
import android.content.Context;
import android.webkit.CookieManager;

import com.galsanix.vividruntime.stubserver.StubServer;
import com.norratro.config.RegionUrls;
import com.norratro.utils.android.PrefsUtil;

/**
 * The HTTP client of the runtime's bridge and the ticket app, driven as they drive it, against
 * the platform's server of the settings.
 */
@RunWith(RobolectricTestRunner.class)
public class HttpConnectionTest {
	private Application app;
	/**
	 * The market address for 2 from RegionUrls, which the stub server answers on.
	 */
	private String base;

	@Before
	public void setUp() throws Exception {
		StubServer.start();
		app = RuntimeEnvironment.getApplication();
		// The device lists the app's own process, as the main one.
		processes(app.getPackageName());
		// As the launcher's start does.
		SessionCookies.initCookieSync(app);
		TrackingParams.initQuery(app);
		base = RegionUrls.getInstance().getMarketUrl(2);
	}

	/**
	 * Replaces the device's process list with one entry under the given name and this process's
	 * pid, so the code under test takes that name as its own process.
	 */
	private void processes(String name) {
		final ActivityManager.RunningAppProcessInfo process = new ActivityManager.RunningAppProcessInfo(
				name, android.os.Process.myPid(), null);
		shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE))
				.setProcesses(Collections.singletonList(process));
	}

	@Test
	public void postsAndReadsTheAnswerInChunksThroughTheListener() throws Exception {
		// The listener is called off the test thread, so results are handed over in a blocking
		// queue.
		final BlockingQueue<int[]> results = new LinkedBlockingQueue<int[]>();
		final HttpConnection connection = new HttpConnection(1);
		connection.setContext(app);
		connection.setListener(new ResultListener() {
			public void onResult(int status, int value, int userdata, int callid, int state) {
				// Only status, value and call id are kept. Value is the size of the chunk ready to
				// read, and 0 or less ends the loop below.
				results.add(new int[] { status, value, callid });
			}
		});
		final StringBuilder note = new StringBuilder();
		// Repeats the 14-character phrase until there are at least 6000 characters, 6006 in all,
		// so the echoed body needs several chunks. The & checks that the post value is encoded
		// rather than split into another parameter.
		while (note.length() < 6000) {
			note.append("a note & more ");
		}
		// As these tests use it, the second argument picks the method (0 for GET, 1 for HEAD, 2
		// for POST), and the 7 comes back as the call id in every result.
		assertEquals(0, connection.connect(base + "utils/echo?from=game", 2, 7));
		connection.setPostKey("note");
		connection.setPostValue(note.toString());
		assertEquals(0, connection.addHeader("X-Game:7"));
		assertEquals(0, connection.startAsync());

		final ByteArrayOutputStream body = new ByteArrayOutputStream();
		int chunks = 0;
		// poll returns null after 10 seconds without a result, so a stalled request fails here
		// with a NullPointerException instead of hanging.
		for (int[] result = results.poll(10, TimeUnit.SECONDS); result[1] > 0; result = results.poll(10, TimeUnit.SECONDS)) {
			assertEquals(200, result[0]);
			assertEquals(7, result[2]);
			assertTrue(result[1] <= 4096);
			chunks++;
			// Each chunk is taken with readBodyAsync and appended in order; the echoed JSON only
			// parses once every chunk is in.
			body.write(connection.readBodyAsync());
		}
		assertTrue(chunks >= 3);
		final JSONObject echo = new JSONObject(body.toString("UTF-8"));
		assertEquals("POST", echo.getString("method"));
		final JSONObject params = echo.getJSONObject("params");
		assertEquals(note.toString(), params.getString("note"));
		assertEquals("game", params.getString("from"));
		// The tracking parameters from initQuery are expected to travel with the post, alongside
		// the game's own parameters.
		assertTrue(params.getString("he").length() > 0);
		assertEquals("2", params.getString("serviceId"));
		assertEquals("7", echo.getJSONObject("headers").getString("x-game"));
		// Header names come back lowercase from the echo, and the user agent is the one
		// TrackingParams built.
		assertTrue(echo.getJSONObject("headers").getString("user-agent").contains("GGEE/"));
	}

	@Test
	public void headGivesTheHeadersOnly() throws Exception {
		final HttpConnection connection = new HttpConnection(app);
		connection.connect(base + "utils/data/banner.png", 1, 0);
		connection.execute();
		assertEquals(200, connection.getResponseCode());
		assertEquals("image/png", connection.getHeader("Content-Type"));
		// The expected size is read from the server's data file relative to the working directory,
		// so the test must run from the project root.
		assertEquals(Long.toString(new File("stubs/server/data/utils/banner.png").length()),
				connection.getHeader("Content-Length"));
		// An empty name gives every header, as "Name: value" lines each ended by CRLF.
		assertTrue(connection.getHeader("").contains("Content-Type: image/png\r\n"));
		// A HEAD answer leaves no body to read.
		assertTrue(connection.getReadSize() <= 0);
	}

	private JSONObject get(HttpConnection connection, String url) throws Exception {
		connection.connect(url, 0, 0);
		connection.execute();
		final ByteArrayOutputStream body = new ByteArrayOutputStream();
		// getBody gives the chunk already read and readChunk fetches the next, so the order of
		// these two calls matters; the loop stops once no bytes are left.
		while (connection.getReadSize() > 0) {
			body.write(connection.getBody());
			connection.readChunk();
		}
		return new JSONObject(body.toString("UTF-8"));
	}

	@Test
	public void theSessionCookieIsKeptAndSentAgain() throws Exception {
		final String url = base + "utils/session";
		final JSONObject first = get(new HttpConnection(app), url);
		assertTrue(first.getBoolean("issued"));
		// The session cookie is expected in the WebView's store for this URL and, in name=value
		// form, in the shared setting local_lsik.
		final String cookie = "ryoma_app_store_session_key=" + first.getString("session");
		assertTrue(CookieManager.getInstance().getCookie(url).contains(cookie));
		assertEquals(cookie, PrefsUtil.getString(app, "local_lsik", "nvme0oda4tyu3gjs"));

		final JSONObject second = get(new HttpConnection(app), url);
		// The second request sends the cookie back, so the server reuses the session instead of
		// issuing a new one.
		assertFalse(second.getBoolean("issued"));
		assertEquals(first.getString("session"), second.getString("session"));

		// Another process of the app has no WebView cookies: it sends the shared key.
		CookieManager.getInstance().removeAllCookies(null);
		processes(app.getPackageName() + ":remote");
		final JSONObject remote = get(new HttpConnection(app), url);
		assertFalse(remote.getBoolean("issued"));
		assertEquals(first.getString("session"), remote.getString("session"));
	}

	@Test
	public void aTimedOutRequestIsRetriedOnlyWhenTagged() throws Exception {
		final HttpConnection tagged = new HttpConnection(app);
		tagged.setTimeouts(0, 500);
		// A call count of 2 in the answer shows that the first attempt was abandoned and the
		// second request's answer was read.
		assertEquals(2, get(tagged, base + "utils/slow?key=tagged").getInt("call"));

		// This connection is built from 0 rather than the context and does not retry, so the
		// timed-out request leaves -1 as its response code and nothing to read.
		final HttpConnection plain = new HttpConnection(0);
		plain.setTimeouts(0, 500);
		plain.connect(base + "utils/slow?key=plain", 0, 0);
		plain.execute();
		assertEquals(-1, plain.getResponseCode());
		assertEquals(0, plain.getReadSize());
	}
}
