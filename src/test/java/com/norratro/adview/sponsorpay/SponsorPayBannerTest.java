/*
 * Drives a SponsorPayBanner the way the game does through its SizeProvider calls, with a
 * SponsorPayWall preloaded from the stub offer server. The test sets values and visibility, then
 * waits on the main looper until an offer shows. It then checks the banner's size and placement,
 * the signed offer link that a tap opens, the hiding step and the removal from the wall's
 * listeners on destroy.
 */
package com.norratro.adview.sponsorpay;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.Arrays;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import android.app.Activity;
import android.net.Uri;
import android.os.Looper;
import android.provider.Settings;
import android.util.DisplayMetrics;
import android.view.View;
import android.webkit.CookieManager;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.galsanix.vividruntime.launcher.ViewIds;
import com.galsanix.vividruntime.stubserver.StubServer;
import com.norratro.adview.SizeProvider;
import com.norratro.adview.adwall.SponsorPayWall;
import com.norratro.config.ServiceFacade;

/**
 * The SponsorPay banner as the game drives it through MyGgee's ad calls (type 6), with the
 * offers of the SponsorPay wall from the offer server.
 */
@RunWith(RobolectricTestRunner.class)
public class SponsorPayBannerTest {

	@Test
	public void bannerShowsAnOfferWhereTheGameAsksAndAcceptsItSigned() throws Exception {
		// The stub server serves the offers, and the session key in this cookie for the app URL
		// later turns up as the link's pub0.
		StubServer.start();
		String cookieUrl = ServiceFacade.getInstance().getServerAddress() + "app/";
		CookieManager.getInstance().setCookie(cookieUrl, "ryoma_app_store_session_key=sess42");
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		Settings.Secure.putString(activity.getContentResolver(), Settings.Secure.ANDROID_ID, "device1");
		SponsorPayWall wall = new SponsorPayWall(activity, "YOUR_SPONSORPAY_APP_ID", "YOUR_SPONSORPAY_SECRET");
		SponsorPayWall.preload(activity);
		SponsorPayBanner banner = new SponsorPayBanner(activity, wall, "game1", cookieUrl);
		activity.setContentView(banner);
		SizeProvider ad = banner;

		// setAdValue returns -5 or -2 for values it refuses and 0 for those it takes; for the same
		// key, 48 is refused and 10 is taken.
		assertEquals(-5, ad.setAdValue(0x3100, 48));
		assertEquals(0, ad.setAdValue(0x3100, 10));
		assertEquals(-2, ad.setAdValue(0x3200, 1));
		assertEquals(0, ad.setAdValue(0x3300, 60000));
		assertEquals(-5, ad.setAdValue(0x3301, -1));
		// Asked for before any offer is in: shown once the wall has loaded them.
		assertEquals(0, ad.setAdVisibility(1));
		// Visibility reads 1 only once the view is really shown, so it is still 0 while no offer
		// has loaded.
		assertEquals(0, ad.getAdVisibility());
		// Polls the main looper up to 500 times, 20 ms apart (about 10 s in all), until the wall's
		// offers arrive and the banner shows.
		for (int i = 0; i < 500 && banner.adView.getVisibility() != View.VISIBLE; i++) {
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(20);
		}
		assertEquals(View.VISIBLE, banner.adView.getVisibility());
		assertEquals(1, ad.getAdVisibility());
		assertEquals("Get 100 G-Coins!", ((TextView) banner.adView.findViewById(ViewIds.adPayout)).getText().toString());
		String text = ((TextView) banner.adView.findViewById(ViewIds.adText)).getText().toString();
		assertTrue(text, text.endsWith(banner.sponsorItem.getTitle()));
		assertNotNull(((ImageView) banner.adView.findViewById(ViewIds.adIcon)).getDrawable());

		DisplayMetrics metrics = activity.getResources().getDisplayMetrics();
		// The banner is 320 by 50 scaled by scaledDensity and sits at the bottom left; at
		// scaledDensity 2 on a screen 1280 pixels high, the rect is {0, 1180, 640, 100}.
		int width = (int) (320 * metrics.scaledDensity);
		int height = (int) (50 * metrics.scaledDensity);
		RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) banner.adView.getLayoutParams();
		assertEquals(RelativeLayout.TRUE, params.getRules()[RelativeLayout.ALIGN_PARENT_BOTTOM]);
		assertEquals(RelativeLayout.TRUE, params.getRules()[RelativeLayout.ALIGN_PARENT_LEFT]);
		int[] rect = new int[4];
		// getAdRect fills left, top, width and height and returns 0, and the laid-out view matches
		// its top and width.
		assertEquals(0, ad.getAdRect(rect));
		assertArrayEquals(new int[] { 0, metrics.heightPixels - height, width, height }, rect);
		assertEquals(rect[1], banner.adView.getTop());
		assertEquals(rect[2], banner.adView.getWidth());

		banner.adView.performClick();
		// A tap opens the offer link, with pub0 the cookie's session, pub1 the game's app id and
		// pub2 "1".
		Uri page = shadowOf(activity).getNextStartedActivity().getData();
		assertTrue(page.getPath().startsWith("/offers/go/sp"));
		assertEquals("sess42", page.getQueryParameter("pub0"));
		assertEquals("game1", page.getQueryParameter("pub1"));
		assertEquals("1", page.getQueryParameter("pub2"));
		// pub4 is the lowercase hex HMAC-SHA1 of "coins100", the session, the app id, pub2 and
		// pub3 joined in that order; %02x turns each byte, negative ones too, into two digits.
		Mac mac = Mac.getInstance("HmacSHA1");
		mac.init(new SecretKeySpec("YOUR_SECRET_KEY".getBytes("UTF-8"), "HmacSHA1"));
		StringBuilder pub4 = new StringBuilder();
		for (byte b : mac.doFinal(("coins100sess42game11" + page.getQueryParameter("pub3")).getBytes("UTF-8"))) {
			pub4.append(String.format("%02x", b));
		}
		assertEquals(pub4.toString(), page.getQueryParameter("pub4"));

		assertEquals(0, ad.setAdVisibility(0));
		// Hiding takes effect on the main looper, so half a second of it is run before the view is
		// checked.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
		assertEquals(View.INVISIBLE, banner.adView.getVisibility());
		assertEquals(0, ad.getAdVisibility());
		banner.destroy();
		// After destroy the banner must be gone from SponsorPayWall's static listener array, which
		// is read here by reflection.
		Field listeners = SponsorPayWall.class.getDeclaredField("listeners");
		listeners.setAccessible(true);
		assertFalse(Arrays.asList((Object[]) listeners.get(null)).contains(banner));
	}
}
