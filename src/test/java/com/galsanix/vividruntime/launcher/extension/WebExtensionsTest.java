/*
 * Exercises the engine's web extensions under Robolectric against a local stub server. Each test
 * fetches an extension with ext, or builds one, and calls it as game code would. It then runs the
 * main looper and checks the views, started intents or Runtime.events entries that result. Work
 * that finishes later is awaited with idleUntil, and calls that block until the UI answers run
 * through call and are read back with result. setUp clears the stub's request log before
 * Engine.start, so any request count seen in a test comes from that test alone.
 */
package com.galsanix.vividruntime.launcher.extension;

import static com.galsanix.vividruntime.launcher.extension.Engine.call;
import static com.galsanix.vividruntime.launcher.extension.Engine.ext;
import static com.galsanix.vividruntime.launcher.extension.Engine.idleUntil;
import static com.galsanix.vividruntime.launcher.extension.Engine.result;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.lang.reflect.Method;
import java.util.concurrent.FutureTask;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowWebView;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.webkit.CookieManager;
import android.webkit.WebView;

import com.galsanix.vividruntime.launcher.BillingActivity;
import com.galsanix.vividruntime.launcher.Launcher;
import com.galsanix.vividruntime.launcher.Runtime;
import com.galsanix.vividruntime.stubserver.StubServer;
import com.norratro.config.ServiceUrls;

/**
 * The engine's web calls: the avatar panels and their page bridge, URL launches, HTTP against
 * the stub server and the web coin purchase.
 */
@RunWith(RobolectricTestRunner.class)
public class WebExtensionsTest {

	/**
	 * The Launcher that Engine.start returns; the billing test uses it as the activity that starts
	 * the purchase page and receives its result.
	 */
	private Launcher activity;

	@Before
	public void setUp() throws Exception {
		StubServer.start();
		StubServer.clearRequests();
		activity = Engine.start();
	}

	@After
	public void tearDown() throws Exception {
		Engine.stop();
	}

	@Test
	public void avatarPanelLoadsItsPageAndBridgesItToTheEngine() throws Exception {
		final MyAvatar avatar = ext("MyAvatar");
		assertEquals(0, avatar.webviewCreate(0, 0, 40, -1, 400));
		avatar.webViewLoadUrl(0, "http://localhost/avatar/top.html");
		avatar.webViewAddJavascriptInterface(0, "avatar");
		// The WebView is read only after the main looper has run, so any view work the calls above
		// posted is done by then.
		shadowOf(Looper.getMainLooper()).idle();
		// The panel's WebView is expected as the second child of the extension's view.
		final WebView web = (WebView) avatar.view.getChildAt(1);
		assertEquals("http://localhost/avatar/top.html", shadowOf(web).getLastLoadedUrl());

		// The object registered under the name given to webViewAddJavascriptInterface is what the
		// page's script would call.
		final AvatarJSObj page = (AvatarJSObj) shadowOf(web).getJavascriptInterface("avatar");
		// Of two tabTouched calls in a row, only the first is expected to reach Runtime.events,
		// tagged with panel 0.
		page.proxy("tabTouched", "1");
		page.proxy("tabTouched", "2");
		// A launch from the page goes to the launcher as a launchRuntime event, not through the
		// AvatarJavaScript path.
		page.avatar_launchGameByID("com.example.other");
		assertTrue(Runtime.events.contains("AvatarJavaScript 0 tabTouched 1"));
		assertFalse(Runtime.events.contains("AvatarJavaScript 0 tabTouched 2"));
		assertTrue(Runtime.events.contains("launchRuntime com.example.other"));

		// After webViewSetVisibility(0, 0), calls from the page are expected to be dropped, as the
		// save below shows.
		assertEquals(0, avatar.webViewSetVisibility(0, 0));
		shadowOf(Looper.getMainLooper()).idle();
		page.proxy("save", "x");
		assertFalse(Runtime.events.contains("AvatarJavaScript 0 save x"));
	}

	@Test
	public void avatarPanelShowsItsErrorPageAndReportsTheErrorOnce() throws Exception {
		final MyAvatar avatar = ext("MyAvatar");
		// Panel 2 was never created, so its error page is refused with -1; the same call for the
		// created panel 1 returns 0.
		assertEquals(-1, avatar.webViewErrorPage(2, "/error.html", "<p>offline</p>"));
		avatar.webviewCreate(1);
		assertEquals(0, avatar.webViewErrorPage(1, "/error.html", "<p>offline</p>"));
		shadowOf(Looper.getMainLooper()).idle();
		final WebView web = (WebView) avatar.view.getChildAt(1);
		// Simulates a failed load with code -2; the client should then load the stored HTML with a
		// base URL under the game's directory.
		shadowOf(web).getWebViewClient().onReceivedError(web, -2, "host lookup", "http://localhost/x");
		final ShadowWebView.LoadDataWithBaseURL page = shadowOf(web).getLastLoadDataWithBaseURL();
		assertEquals("<p>offline</p>", page.data);
		assertTrue(page.baseUrl.endsWith("/com.example.game/error.html"));
		// The error is read once: the first call returns -2 and the next returns 0.
		assertEquals(-2, avatar.webViewGetError(1));
		assertEquals(0, avatar.webViewGetError(1));
	}

	@Test
	public void launchOpensStoreGameSmsAndBrowser() {
		final MyLaunch launch = ext("MyLaunch");
		assertEquals(0, launch.launch("store:com.example.other"));
		assertTrue(Runtime.events.contains("launchMarket com.example.other"));
		// A GameCenter:app: URL starts the other game through the launcher, yet the engine gets -1
		// back, unlike the store: case.
		assertEquals(-1, launch.launch("GameCenter:app:com.example.third"));
		assertTrue(Runtime.events.contains("launchRuntime com.example.third"));

		// The number stays in the intent data, and the text after ?body= goes into the sms_body
		// extra.
		assertEquals(0, launch.launch("sms:5550100?body=Join me"));
		Intent started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		assertEquals("sms:5550100", started.getDataString());
		assertEquals("Join me", started.getStringExtra("sms_body"));

		// Any other URL falls through to a plain ACTION_VIEW intent.
		assertEquals(0, launch.launch("http://localhost/news"));
		started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, started.getAction());
		assertEquals("http://localhost/news", started.getDataString());
	}

	@Test
	public void httpAnswersTheEngineAsynchronously() throws Exception {
		final MyHttp http = new MyHttp(1);
		assertEquals(0, http.init(StubServer.baseUrl(false) + "utils/echo?game=1", 0, 5, 5));
		// Headers are passed as whole "Name: value" lines; the echo reports them under lower-cased
		// names.
		http.addHeader("X-Game: puzzle");
		http.addHeader("X-Host: localhost:47080");
		http.connect();
		// connect returns before the answer arrives, so the test waits for the HttpResponse event.
		idleUntil(() -> Runtime.events.stream().anyMatch(e -> e.startsWith("HttpResponse")));
		assertEquals(200, http.getResponseCode());
		final StringBuilder body = new StringBuilder();
		// Reads the body chunk by chunk. getNextBody returning nonzero, or a data size of 0, ends
		// the loop.
		while (http.getBodyDataSize() > 0) {
			body.append(new String(http.getBodyLocal(), "UTF-8"));
			if (http.getNextBody() != 0) {
				break;
			}
		}
		final JSONObject echo = new JSONObject(body.toString());
		assertEquals("1", echo.getJSONObject("params").getString("game"));
		assertEquals("puzzle", echo.getJSONObject("headers").getString("x-game"));
		assertEquals("localhost:47080", echo.getJSONObject("headers").getString("x-host"));
	}

	@Test
	public void httpGivesTheEngineTheStatusAndBodyOfAnErrorAnswer() throws Exception {
		final MyHttp http = new MyHttp(1);
		assertEquals(0, http.init(StubServer.baseUrl(false) + "utils/data/none.png", 0, 5, 5));
		http.connect();
		idleUntil(() -> Runtime.events.stream().anyMatch(e -> e.startsWith("HttpResponse")));
		assertEquals(404, http.getResponseCode());
		// An error status still produces the event, here with the 1 given to the constructor as
		// its last field, and the body stays readable.
		assertTrue(Runtime.events.toString(), Runtime.events.contains("HttpResponse 404 1"));
		assertEquals("no such file", new String(http.getBodyLocal(), "UTF-8"));
	}

	@Test
	public void billingWaitsForThePurchasePageAndMapsItsStatus() throws Exception {
		final MyBilling billing = ext("MyBilling");
		// A first argument of 3 is refused at once with -17, before any page opens.
		assertEquals(-17, billing.start(3, "token", ""));
		// start blocks until the purchase page answers, so it runs on another thread through call.
		final FutureTask<Integer> purchase = call(() -> billing.start(1, "token", "pay-7"));
		final ShadowActivity game = shadowOf(activity);
		idleUntil(() -> game.peekNextStartedActivityForResult() != null);
		final ShadowActivity.IntentForResult started = game.getNextStartedActivityForResult();
		assertTrue(started.intent.getStringExtra("billing_url").endsWith("/game/1.0.0/view/item/purchaseConfirm.html"));
		// Robolectric only records started activities, so the purchase page is built by hand from
		// the recorded intent.
		final BillingActivity page = Robolectric.buildActivity(BillingActivity.class, started.intent).setup().get();
		final WebView web = (WebView) page.findViewById(com.galsanix.vividruntime.launcher.ViewIds.billingWebView);
		final Object bridge = shadowOf(web).getJavascriptInterface("vividruntime");
		// The test knows the bridge's methods only by name and parameter types, so it reaches them
		// by reflection.
		final Method result = bridge.getClass().getMethod("result", String.class, String.class);
		final Method close = bridge.getClass().getMethod("close");
		result.setAccessible(true);
		close.setAccessible(true);
		// Status "0" for the order pay-7, the id passed to start; close then ends the page with
		// its result.
		result.invoke(bridge, "0", "pay-7");
		close.invoke(bridge);
		// Handing the page's result back to the game activity releases the blocked start call, and
		// status 0 comes back as 0.
		shadowOf(activity).receiveResult(started.intent, shadowOf(page).getResultCode(),
				shadowOf(page).getResultIntent());
		assertEquals(0, (int) result(purchase));
	}

	@Test
	public void billingUserIdComesFromTheStoreSession() throws Exception {
		// A store session cookie for the API host lets getUserId look the user up on the server.
		CookieManager.getInstance().setCookie(ServiceUrls.getApiBaseUrl(), "ryoma_app_store_session_key=s1");
		final MyBilling billing = ext("MyBilling");
		final String user = result(call(billing::getUserId));
		assertTrue(user.length() > 0);
		// The second call returns the same id without a new request, as the single user.getUserNo
		// request shows.
		assertEquals(user, billing.getUserId());
		assertEquals(1, StubServer.requests("/app/1.0.0/api/user.getUserNo").size());
	}
}
