/*
 * Opens the offer walls as a game does through AdWallLauncher. It checks what the wall lists from
 * the stub offer server and what accepting an offer sends. setUp puts a store session cookie under
 * the server's app path and sets a fixed Android ID before any wall opens. Each test starts the
 * wall through the launcher and builds AdWallActivity from the intent the game started. It then
 * waits for the list to fill, taps a row and checks the opened page's query, recomputing the
 * HMAC-SHA1 signature over the same fields.
 */
package com.norratro.adview.adwall;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.util.concurrent.Callable;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.net.Uri;
import android.os.Looper;
import android.provider.Settings;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.CookieManager;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.b.a.util.request.ApiRequest;
import com.b.a.util.request.RequestStatus;
import com.b.a.util.request.offer.OfferCallback;
import com.b.a.util.request.offer.OfferManager;
import com.b.a.util.request.offer.OfferResponse;
import com.galsanix.vividruntime.launcher.ViewIds;
import com.galsanix.vividruntime.stubserver.StubServer;
import com.norratro.config.ServiceFacade;

/**
 * The offer walls as the game opens them through MyGgee's AdWallLauncher: the offers listed from
 * the offer server, and a tapped offer accepted with its signed parameters.
 */
@RunWith(RobolectricTestRunner.class)
public class AdWallLauncherTest {

	private String cookieUrl;
	private Activity game;

	@Before
	public void setUp() throws Exception {
		StubServer.start();
		// The same URL is passed to the launcher, so the wall finds the session cookie under it.
		cookieUrl = ServiceFacade.getInstance().getServerAddress() + "app/";
		CookieManager.getInstance().setCookie(cookieUrl, "ryoma_app_store_session_key=sess42");
		game = Robolectric.buildActivity(Activity.class).setup().get();
		Settings.Secure.putString(game.getContentResolver(), Settings.Secure.ANDROID_ID, "device1");
	}

	/**
	 * Polls up to 500 times, 20 ms apart, about ten seconds, running the looper each time; the
	 * final assert fails the test if the condition never held.
	 */
	static void waitFor(Callable<Boolean> done) throws Exception {
		for (int i = 0; i < 500 && !done.call(); i++) {
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(20);
		}
		assertTrue(done.call());
	}

	static String hmacSha1(String data, String key) throws Exception {
		Mac mac = Mac.getInstance("HmacSHA1");
		mac.init(new SecretKeySpec(key.getBytes("UTF-8"), "HmacSHA1"));
		StringBuilder hex = new StringBuilder();
		for (byte b : mac.doFinal(data.getBytes("UTF-8"))) {
			// Two lower-case hex digits per byte, the form in which pub4 is compared.
			hex.append(String.format("%02x", b));
		}
		return hex.toString();
	}

	private ActivityController<AdWallActivity> open(int type) throws Exception {
		// start only has the game start AdWallActivity; the test builds that activity from the
		// recorded intent.
		new AdWallLauncher(game, game).start("game1", cookieUrl, type);
		Intent started = shadowOf(game).getNextStartedActivity();
		assertEquals(AdWallActivity.class.getName(), started.getComponent().getClassName());
		return Robolectric.buildActivity(AdWallActivity.class, started).setup();
	}

	/** The wall's list, once it lists the given number of offers. */
	private static ListView listed(Activity wall, final int count) throws Exception {
		// The offer list is the first child of the content view.
		final ListView list = (ListView) ((ViewGroup) wall.findViewById(android.R.id.content)).getChildAt(0);
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return list.getAdapter().getCount() == count;
			}
		});
		return list;
	}

	/** Taps the offer and returns the page that accepting it opens. */
	private static Uri accept(Activity wall, ListView list, View row, int position) {
		list.performItemClick(row, position, position);
		Uri page = shadowOf(wall).getNextStartedActivity().getData();
		// pub0 and pub1 carry the session key and the game id given in setUp.
		assertEquals("sess42", page.getQueryParameter("pub0"));
		assertEquals("game1", page.getQueryParameter("pub1"));
		return page;
	}

	private static String text(View row, int id) {
		return ((TextView) row.findViewById(id)).getText().toString();
	}

	@Test
	public void coinWallListsBothNetworksAndAcceptsAnAppCircleOfferSigned() throws Exception {
		// Set before the wall opens, since the wall applies it when created: portrait here,
		// landscape in the unlock test.
		AdWallLauncher.setOrientation("portrait");
		ActivityController<AdWallActivity> controller = open(1);
		AdWallActivity wall = controller.get();
		assertEquals(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT, wall.getRequestedOrientation());
		// Three offers from two networks; the first and the last rows are checked below.
		ListView list = listed(wall, 3);
		View appCircle = list.getAdapter().getView(0, null, list);
		assertEquals("Tower Runner\nA running game.", text(appCircle, ViewIds.adText));
		assertEquals("Get 120 G-Coins!", text(appCircle, ViewIds.adPayout));
		assertNotNull(((ImageView) appCircle.findViewById(ViewIds.adIcon)).getDrawable());
		View sponsorPay = list.getAdapter().getView(2, null, list);
		assertEquals("Daily Quiz\nSign up for the newsletter.", text(sponsorPay, ViewIds.adText));
		assertEquals("Get 100 G-Coins!", text(sponsorPay, ViewIds.adPayout));
		assertNotNull(((ImageView) sponsorPay.findViewById(ViewIds.adIcon)).getDrawable());

		Uri page = accept(wall, list, appCircle, 0);
		assertEquals("/offers/go/ac101", page.getPath());
		assertEquals("120", page.getQueryParameter("amount"));
		assertEquals("1", page.getQueryParameter("pub2"));
		// Example: amount 120, session sess42, game game1 and pub2 value 1 run together as
		// "120sess42game11", followed by pub3, with no separators.
		String signed = "120sess42game11" + page.getQueryParameter("pub3");
		assertEquals(hmacSha1(signed, "YOUR_APPCIRCLE_SECRET"), page.getQueryParameter("pub4"));
		controller.destroy();
	}

	@Test
	public void unlockWallAcceptsAnOfferSignedWithTheItemName() throws Exception {
		AdWallLauncher.setOrientation("landscape");
		ActivityController<AdWallActivity> controller = open(2);
		AdWallActivity wall = controller.get();
		assertEquals(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE, wall.getRequestedOrientation());
		ListView list = listed(wall, 1);
		View row = list.getAdapter().getView(0, null, list);
		assertEquals("Unlock Stage 2", text(row, ViewIds.adPayout));

		Uri page = accept(wall, list, row, 0);
		assertEquals("/offers/go/un1", page.getPath());
		assertEquals("3", page.getQueryParameter("pub2"));
		// On the unlock wall the item name takes the amount's place: "Stage 2" + "sess42" +
		// "game1" + "3" + pub3.
		String signed = "Stage 2sess42game13" + page.getQueryParameter("pub3");
		assertEquals(hmacSha1(signed, "YOUR_SECRET_KEY"), page.getQueryParameter("pub4"));
		controller.destroy();
	}

	@Test
	public void aRequestSignedWithAnotherSecretIsRefusedAndListsNothing() throws Exception {
		// A wall given the wrong key; the offer server should refuse its signed request.
		SponsorPayWall wall = new SponsorPayWall(game, AdWallActivity.SPONSORPAY_APP_ID, "not the secret");
		// preload sends the request and whenLoaded reports the outcome; only onError is expected
		// here.
		SponsorPayWall.preload(game);
		final ApiRequest[] failed = new ApiRequest[1];
		OfferManager.whenLoaded(new OfferCallback() {
			public void onResponse(OfferResponse r) {
			}

			public void onError(ApiRequest r) {
				failed[0] = r;
			}
		});
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return failed[0] != null;
			}
		});
		assertEquals(RequestStatus.SERVER_RETURNED_ERROR, failed[0].getError());
		assertEquals("ERROR_INVALID_HASHKEY", failed[0].getErrorCode());
		// A refused request leaves the wall with no offers.
		assertTrue(wall.getOffers().isEmpty());
	}
}
