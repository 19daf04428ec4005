/*
 * Starts JacketActivity with an app id, a cookie URL, an orientation and a title, then finds the
 * GameMenuWebView as the last child of the web body layout. Pages are checked through the
 * PostingWebView shadow's last post. The page's side is played by calling the JacketView.JI bridge
 * registered as vividruntime. Many bridge calls hand their work to the main thread, so tests idle
 * the main looper before asserting. Each request that goes back to the caller finishes the screen
 * with its own result code and the app id in the result intent.
 */
package com.norratro.sns;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.io.File;

import org.json.JSONArray;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;

import android.app.Activity;
import android.app.AlarmManager;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.ViewGroup;
import android.webkit.WebViewClient;
import android.webkit.CookieManager;

import com.galsanix.vividruntime.launcher.ViewIds;
import com.norratro.config.RegionUrls;
import com.norratro.config.ServiceUrls;
import com.norratro.utils.android.PrefsUtil;
import com.norratro.utils.service.DeviceId;

/**
 * The jacket screen as the game screen's banner opens it (JacketView2.goSocial): its start page,
 * the requests its page makes through the vividruntime bridge, and the results it returns.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = PostingWebView.class)
public class JacketActivityTest {

	/**
	 * The region 2 market URL where the session cookie is stored; the activity must copy the
	 * cookie to the jacket URL.
	 */
	private final String cookieUrl = RegionUrls.getInstance().getMarketUrl(2) + "app/1.0.0/view/";
	private JacketActivity activity;
	private GameMenuWebView web;

	/**
	 * Every test starts with this default app id; pageSetsAlarmBanner opens a second activity over
	 * it with a numeric one.
	 */
	@Before
	public void open() {
		open("com.example.game");
	}

	private void open(String appId) {
		CookieManager.getInstance().setCookie(cookieUrl, "ryoma_app_store_session_key=abc123");
		final Intent intent = new Intent(Intent.ACTION_MAIN).putExtra("appid", appId)
				.putExtra("cookie_url", cookieUrl).putExtra("orientation", "portrait").putExtra("title", "Example");
		activity = Robolectric.buildActivity(JacketActivity.class, intent).setup().get();
		final ViewGroup body = (ViewGroup) activity.findViewById(ViewIds.webBodyLayout);
		// The web view is taken as the layout's last child, so any view added after it would break
		// this cast.
		web = (GameMenuWebView) body.getChildAt(body.getChildCount() - 1);
	}

	private JacketView.JI page() {
		return (JacketView.JI) shadowOf(web).getJavascriptInterface("vividruntime");
	}

	@Test
	public void loadsStartPageWithSessionCookie() {
		final PostingWebView shadow = Shadow.extract(web);
		assertEquals(ServiceUrls.getRedirectToSocialUrl(), shadow.postedUrl);
		// Only both ends of the body are fixed; the middle is not checked.
		assertTrue(shadow.postedData, shadow.postedData.startsWith("applicationId=com.example.game&vh=1&"));
		assertTrue(shadow.postedData, shadow.postedData.endsWith("&refererPageCode=1&targetPageCode=MYPAGE"));
		assertEquals("ryoma_app_store_session_key=abc123",
				CookieManager.getInstance().getCookie(RegionUrls.getInstance().getJacketUrl(2) + "jacket/1.0.0/view/"));
	}

	@Test
	public void optionsMenuOpensPagesAndRestarts() {
		final RoboMenu menu = new RoboMenu(activity);
		activity.onCreateOptionsMenu(menu);
		// The menu item ids the screen must add; each is clicked below except 6.
		for (int id : new int[] {4, 1, 11, 7, 6, 8}) {
			assertTrue("item " + id, menu.findItem(id) != null);
		}
		final PostingWebView shadow = Shadow.extract(web);

		shadowOf(activity).clickMenuItem(7);
		assertEquals(ServiceUrls.getRedirectToSocialUrl(), shadow.postedUrl);
		assertTrue(shadow.postedData, shadow.postedData.endsWith("&targetPageCode=SETTING&refererPageCode=1"));
		shadowOf(activity).clickMenuItem(1);
		assertTrue(shadow.postedData, shadow.postedData.endsWith("&targetPageCode=HELP&refererPageCode=1"));
		shadowOf(activity).clickMenuItem(11);
		// The mail setting page is posted only after a pass of the main looper, unlike the
		// settings and help pages.
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(ServiceUrls.getMailSettingUrl(), shadow.postedUrl);
		shadowOf(activity).clickMenuItem(4);
		// Item 4 reloads the current page instead of posting a new one.
		assertEquals(1, shadow.getReloadInvocations());
		shadowOf(activity).clickMenuItem(8);
		// Item 8 finishes the screen.
		assertTrue(activity.isFinishing());
	}

	@Test
	public void bridgeAnswersPage() {
		// The page is given gamecenter as the app id, not the one in the intent.
		assertEquals("gamecenter", page().jacket_getAppId());
		// The hhid is the device id hashed with the intent's app id.
		assertEquals(DeviceId.getHashedDeviceId(activity, "com.example.game"), page().jacket_getHhid());
		page().jacket_showToast("Saved");
		page().jacket_setClipboardText("invite code");
		page().jacket_browserLaunch("https://example.com/news");
		page().jacket_launchApp("com.example.other/com.example.other.Main", "https://example.com/other");
		shadowOf(Looper.getMainLooper()).idle();

		assertEquals("Saved", ShadowToast.getTextOfLatestToast());
		final ClipboardManager clipboard = (ClipboardManager) activity.getSystemService(Context.CLIPBOARD_SERVICE);
		assertEquals("invite code", clipboard.getText().toString());
		// The app launch comes out of the queue before the browser, although browserLaunch was
		// called first, so the two are not started in call order.
		final Intent other = shadowOf(activity).getNextStartedActivity();
		assertEquals("com.example.other.Main", other.getComponent().getClassName());
		final Intent browser = shadowOf(activity).getNextStartedActivity();
		assertEquals(Uri.parse("https://example.com/news"), browser.getData());
		// The launched app is told the playtype direct.
		assertEquals("direct", other.getStringExtra("playtype"));

		// Removing the menu view closes the whole screen.
		page().jacket_viewRemove("menu");
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(activity.isFinishing());
	}

	@Test
	public void failedPageShowsErrorAndBackCloses() {
		final String page = RegionUrls.getInstance().getJacketUrl(2) + "jacket/mypage/";
		// Two history entries give the web view somewhere to go back to, so the test shows that
		// back finishes the screen instead of going back.
		shadowOf(web).pushEntryToHistory(ServiceUrls.getRedirectToSocialUrl());
		shadowOf(web).pushEntryToHistory(page);
		// A host lookup error on the menu page replaces it with the bundled error page.
		shadowOf(web).getWebViewClient().onReceivedError(web, WebViewClient.ERROR_HOST_LOOKUP, "host lookup", page);
		final ShadowWebView.LoadDataWithBaseURL error = shadowOf(web).getLastLoadDataWithBaseURL();
		assertEquals("file:///android_asset/ggee/jacket/en/view/error_nojacket.html", error.baseUrl);
		assertTrue(error.data, error.data.contains("The menu could not be loaded."));

		// Both halves of the key press are sent to the activity.
		activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
		assertEquals(0, shadowOf(web).getGoBackInvocations());
		assertTrue(activity.isFinishing());
	}

	@Test
	public void pageSetsAlarmBanner() throws Exception {
		// Reopens the screen with the numeric app id 1234 before the alarm command is sent.
		open("1234");
		// Times are in epoch seconds; one minute ahead keeps the alarm in the future.
		final long at = System.currentTimeMillis() / 1000 + 60;
		// The command array holds the frame and request id, the JSON request and a final "s"; the
		// frame part here is empty, with request id 1.
		page()._command(new JSONArray().put(",1").put("{\"cmd\":\"alarmNotification\",\"id\":3,\"time\":" + at
				+ ",\"message\":\"Stamina full\",\"title\":\"Example\",\"banner\":\"\"}").put("s").toString());
		final AlarmManager alarms = (AlarmManager) activity.getSystemService(Context.ALARM_SERVICE);
		// The alarm is set asynchronously, so the test polls up to 400 times at 10 ms, idling the
		// looper on each pass.
		for (int wait = 0; shadowOf(alarms).peekNextScheduledAlarm() == null && wait < 400; wait++) {
			Thread.sleep(10);
			shadowOf(Looper.getMainLooper()).idle();
		}
		// The seconds sent become milliseconds in the scheduled trigger time.
		assertEquals(at * 1000, shadowOf(alarms).getNextScheduledAlarm().triggerAtTime);
	}

	@Test
	public void gamePickedOnPageGoesBackToCaller() {
		// The launch parameter string is split on spaces into the arguments array of the result.
		page().jacket_setLaunchParameter("startpage=3 event=1");
		page().jacket_launchGameByID("com.example.game");
		shadowOf(Looper.getMainLooper()).idle();

		final ShadowActivity shadow = shadowOf(activity);
		assertTrue(activity.isFinishing());
		// A game picked on the page ends the screen with 131078; store, install and wipe requests
		// each end it with their own code.
		assertEquals(131078, shadow.getResultCode());
		assertEquals("com.example.game", shadow.getResultIntent().getStringExtra("appid"));
		assertEquals("direct", shadow.getResultIntent().getStringExtra("playtype"));
		assertArrayEquals(new String[] {"startpage=3", "event=1"}, shadow.getResultIntent().getStringArrayExtra("arguments"));
	}

	@Test
	public void storeRequestGoesBackToCaller() {
		page().jacket_storeLaunch("com.example.other");
		shadowOf(Looper.getMainLooper()).idle();

		assertEquals(131075, shadowOf(activity).getResultCode());
		assertEquals("com.example.other", shadowOf(activity).getResultIntent().getStringExtra("appid"));
	}

	@Test
	public void installResultIsPassedOn() {
		// Starts the install screen for a result; the activity relays the app id of the returned
		// intent to its own caller.
		activity.launchInstallActivity();
		final Intent install = shadowOf(activity).getNextStartedActivity();
		assertEquals("com.norratro.ticket.avatar.InstallActivity", install.getComponent().getClassName());
		shadowOf(activity).receiveResult(install, Activity.RESULT_OK, new Intent().putExtra("appid", "com.example.avatar"));

		assertEquals(131079, shadowOf(activity).getResultCode());
		assertEquals("com.example.avatar", shadowOf(activity).getResultIntent().getStringExtra("appid"));
	}

	@Test
	public void pageWipesAccount() throws Exception {
		// Seeds each kind of stored data the wipe must remove: a preference, the apps database
		// file, a cached file, and the session cookie set in open().
		PrefsUtil.putString(activity, "local_lsik", "session", "key");
		final File db = activity.getDatabasePath("apps.db");
		db.getParentFile().mkdirs();
		db.createNewFile();
		final File cached = new File(activity.getCacheDir(), "page.html");
		cached.createNewFile();

		page().jacket_initializeApp();
		shadowOf(Looper.getMainLooper()).idle();

		assertEquals(131080, shadowOf(activity).getResultCode());
		assertFalse(db.exists());
		assertFalse(cached.exists());
		assertEquals("", PrefsUtil.getString(activity, "local_lsik", "key"));
		assertNull(CookieManager.getInstance().getCookie(cookieUrl));
		// The wipe confirms itself with an alert dialog.
		assertEquals("The app data was deleted.", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
	}
}
