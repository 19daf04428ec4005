/*
 * Hosts the SNS menu in a plain Robolectric activity. Setup starts the stub server, gives the
 * window focus, inflates the ggee_outer layout, hands it to a RecordingHost through initGame, and
 * then takes the GameMenuWebView from the web view container. Tests play the pages' scripts by
 * calling the bridge objects each web view registers as vividruntime. They then advance the main
 * looper's clock so animations and delayed posts complete. The footer data arrives from the server
 * asynchronously, so showFooter polls until a button has its URL before it marks the menu page
 * finished.
 */
package com.norratro.sns;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.time.Duration;
import java.util.Arrays;

import org.json.JSONArray;
import org.json.JSONObject;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Looper;
import android.view.KeyEvent;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import com.galsanix.vividruntime.launcher.StartApp;
import com.galsanix.vividruntime.launcher.ViewIds;
import com.galsanix.vividruntime.stubserver.StubServer;
import com.norratro.config.RegionUrls;
import com.norratro.config.ServiceFacade;
import com.norratro.config.ServiceUrls;
import com.norratro.utils.service.DeviceId;

/**
 * The SNS menu (SNSMenuController) as the ticket app's menu opens it with the "ggee_outer"
 * layout: its start page, the footer built from the jacket server's footer data, and the slide
 * between the menu and the social game's page.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = PostingWebView.class)
public class SNSMenuControllerTest {

	private Activity activity;
	private RecordingHost host;
	private GameMenuWebView menu;

	@Before
	public void open() throws Exception {
		StubServer.start();
		// As the ticket app shows it: in a window that already has the focus.
		final ActivityController<Activity> controller = Robolectric.buildActivity(Activity.class).setup();
		controller.windowFocusChanged(true);
		activity = controller.get();
		// The layout is looked up by name at run time, so the resource must exist in the app's
		// package.
		final int layout = activity.getResources().getIdentifier("ggee_outer", "layout", activity.getPackageName());
		activity.setContentView(layout);
		host = new RecordingHost();
		host.initGame(activity, "1234", RegionUrls.getInstance().getMarketUrl(2) + "app/1.0.0/view/",
				"Example", "1.0", true, layout, false);
		// initGame hands work to the main thread; idling it lets the web view be added before it
		// is read.
		shadowOf(Looper.getMainLooper()).idle();
		menu = (GameMenuWebView) ((ViewGroup) activity.findViewById(ViewIds.webview_container)).getChildAt(0);
	}

	private String posted() {
		return ((PostingWebView) Shadow.extract(menu)).postedUrl;
	}

	/** The footer's data comes from the server and the menu's page, my page, finishes. */
	private void showFooter() throws Exception {
		final FooterButton second = (FooterButton) activity.findViewById(ViewIds.footer_button02);
		// Polls up to 200 times at 50 ms for the second footer button to get its URL from the
		// server's footer data.
		for (int wait = 0; second.getUrl() == null && wait < 200; wait++) {
			Thread.sleep(50);
			shadowOf(Looper.getMainLooper()).idle();
		}
		final String myPage = StubServer.baseUrl(true) + "jacket/mypage/";
		// The test marks my page as finished and highlights it as the page script would, which
		// makes the first footer button the highlighted one.
		shadowOf(menu).getWebViewClient().onPageFinished(menu, myPage);
		((GameMenuWebView.GameMenuJI) shadowOf(menu).getJavascriptInterface("vividruntime")).footerHighlight(myPage);
		// One second of looper time lets the footer finish appearing, so the area counts as shown.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
	}

	@Test
	public void footerComesFromServerAndOpensPages() throws Exception {
		assertEquals(ServiceUrls.getRedirectToSocialUrl(), posted());
		showFooter();
		final FooterButton second = (FooterButton) activity.findViewById(ViewIds.footer_button02);
		final FooterButton first = (FooterButton) activity.findViewById(ViewIds.footer_button01);
		assertTrue(first.isStateHighlight());
		final View area = activity.findViewById(ViewIds.footer_button_area);
		assertTrue(area.isShown());
		assertEquals(StubServer.baseUrl(true) + "jacket/circle/top", second.getUrl());

		// x is the horizontal middle of the second button, measured from its left edge; y 10 lies
		// inside the row.
		final float x = second.getLeft() + second.getWidth() / 2f;
		final long now = SystemClock.uptimeMillis();
		area.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, 10, 0));
		area.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, x, 10, 0));
		assertEquals(StubServer.baseUrl(true) + "jacket/circle/top", posted());
		// The footer items stored in the apps database are plain FooterResItem objects.
		assertSame(AppsDatabaseHelper.getInstance(activity).getFooterResItems().get(1).getClass(), FooterResItem.class);
	}

	@Test
	public void footerMenuOpensAboveTheFooterAndItsButtonsOpenTheirPages() throws Exception {
		showFooter();
		// The splash over the menu goes.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
		// Footer button 5 opens the footer menu; the last button of its last row opens the
		// settings page.
		StartApp.touch(activity.findViewById(ViewIds.footer_button05));
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		final ViewGroup footerMenu = (ViewGroup) activity.findViewById(ViewIds.footer_menu_bg);
		final ViewGroup lowerRow = (ViewGroup) footerMenu.getChildAt(footerMenu.getChildCount() - 1);
		StartApp.touch(lowerRow.getChildAt(lowerRow.getChildCount() - 1));
		assertEquals(StubServer.baseUrl(true) + "jacket/settings/", posted());
	}

	@Test
	public void socialGameLinkSlidesToGameAndBackKeyReturns() throws Exception {
		ServiceFacade.getInstance().setAppId("1234");
		final Bundle meta = new Bundle();
		meta.putString("ggee_loader_type", "ops");
		shadowOf(activity.getPackageManager()).getInternalMutablePackageInfo(activity.getPackageName()).applicationInfo.metaData = meta;
		final String game = RegionUrls.getInstance().getSocialGameUrl(1) + "1234?from=menu";
		// True means the menu keeps the game link from loading in itself; the social view then
		// loads the URL without its query.
		assertTrue(shadowOf(menu).getWebViewClient().shouldOverrideUrlLoading(menu, game));
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		final SocialGameWebView social = (SocialGameWebView) activity.findViewById(ViewIds.socialGameWebView);
		final View sns = activity.findViewById(ViewIds.snsView);
		assertTrue(social.isShown());
		assertFalse(sns.isShown());
		assertEquals(RegionUrls.getInstance().getSocialGameUrl(1) + "1234", shadowOf(social).getLastLoadedUrl());

		// Back on the social game view slides back to the SNS view after a second of looper time.
		social.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		social.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		assertFalse(social.isShown());
		assertTrue(sns.isShown());
	}
	@Test
	public void tutorialOverlayOpensAndClosesIntoMenu() {
		final String tutorial = StubServer.baseUrl(true) + "jacket/tutorial/1";
		((GameMenuWebView.GameMenuJI) shadowOf(menu).getJavascriptInterface("vividruntime")).openTransparentView(tutorial);
		shadowOf(Looper.getMainLooper()).idle();
		final ViewGroup overlay = (ViewGroup) activity.findViewById(ViewIds.transparentViewContainer);
		assertTrue(overlay.isShown());
		final SNSTutorialWebView view = (SNSTutorialWebView) overlay.getChildAt(0);
		assertEquals(tutorial, shadowOf(view).getLastLoadedUrl());

		final String next = StubServer.baseUrl(true) + "jacket/mypage/";
		((SNSTutorialWebView.TutorialJI) shadowOf(view).getJavascriptInterface("vividruntime")).closeTransparentView(next);
		shadowOf(Looper.getMainLooper()).idle();
		assertFalse(overlay.isShown());
		assertEquals(next, posted());
	}

	/**
	 * Posts a command as the game's page in frame "game" does with request id 7, and gives the
	 * result that the answering script posts back to that frame.
	 */
	private JSONObject command(SocialGameWebView game, String request) throws Exception {
		// Loading about:blank first means the last loaded URL can no longer hold an earlier
		// command's answer script.
		game.loadUrl("about:blank");
		((JacketView.JI) shadowOf(game).getJavascriptInterface("vividruntime")).
				_command(new JSONArray().put("game,7").put(request).put("s").toString());
		// Polls up to 400 times at 10 ms. Commands that ask the user show a dialog, and its
		// positive button is clicked so the answer can be posted.
		for (int wait = 0; wait < 400; wait++) {
			Thread.sleep(10);
			shadowOf(Looper.getMainLooper()).idle();
			final Dialog dialog = ShadowDialog.getLatestDialog();
			if (dialog != null && dialog.isShowing()) {
				((AlertDialog) dialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
			}
			final String script = shadowOf(game).getLastLoadedUrl();
			final String head = "javascript:window.frames[\"game\"].postMessage(";
			if (script.startsWith(head)) {
				// The script's argument, up to ", '*');", is a JSON string literal; wrapping it in
				// brackets lets JSONArray parse it. The message is "res:" followed by a JSON array
				// of the request id and the result object.
				final String message = new JSONArray("[" + script.substring(head.length(), script.lastIndexOf(", '*');")) + "]").getString(0);
				final JSONArray answer = new JSONArray(message.substring("res:".length()));
				assertEquals("7", answer.getString(0));
				return new JSONObject(answer.getString(1));
			}
		}
		// Null when no answer came in time; the caller's getInt then throws a
		// NullPointerException.
		return null;
	}

	@Test
	public void gameCommandsAnswerPage() throws Exception {
		ServiceFacade.getInstance().setAppId("1234");
		final SocialGameWebView game = (SocialGameWebView) activity.findViewById(ViewIds.socialGameWebView);

		final JSONObject info = command(game, "{\"cmd\":\"getInfo\"}");
		assertEquals(0, info.getInt("result"));
		assertEquals(DeviceId.getHashedDeviceId(activity, "1234"), info.getString("deviceID"));

		// facebookFeedMe answers 0 and leaves a dialog titled with the command name.
		assertEquals(0, command(game, "{\"cmd\":\"facebookFeedMe\",\"json\":\"{}\"}").getInt("result"));
		assertEquals("facebookFeedMe", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());

		assertEquals(0, command(game, "{\"cmd\":\"linePost\",\"text\":\"Join me\"}").getInt("result"));
		// linePost starts an intent whose data carries the text URL-encoded, with the space as a
		// plus.
		assertEquals("line://msg/text/Join+me", shadowOf(activity).getNextStartedActivity().getDataString());

		final long at = System.currentTimeMillis() / 1000 + 60;
		assertEquals(0, command(game, "{\"cmd\":\"alarmNotification\",\"id\":3,\"time\":" + at + ","
				+ "\"message\":\"Stamina full\",\"title\":\"Example\",\"banner\":\"\"}").getInt("result"));
		final AlarmManager alarms = (AlarmManager) activity.getSystemService(Context.ALARM_SERVICE);
		// The alarm is already scheduled when the answer arrives, so no further polling is needed.
		assertEquals(at * 1000, shadowOf(alarms).getNextScheduledAlarm().triggerAtTime);
	}

	@Test
	public void purchaseRequestReachesHostOnce() {
		final SocialGameWebView game = (SocialGameWebView) activity.findViewById(ViewIds.socialGameWebView);
		final SocialGameWebView.SocialGameJI page = (SocialGameWebView.SocialGameJI) shadowOf(game).getJavascriptInterface("vividruntime");
		// Both requests are made before the looper runs; the second is dropped, and only pay-1
		// reaches the host.
		page.openPurchaseView("pay-1", "1234", 300);
		page.openPurchaseView("pay-2", "1234", 500);
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(Arrays.asList("purchase pay-1 1234 300"), host.events);
	}
}
