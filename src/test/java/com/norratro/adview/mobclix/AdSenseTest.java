/*
 * Drives AdSense through the SizeProvider calls a game makes: choose an ad type, set values by
 * key, toggle visibility and read the ad's rectangle. It then checks the MobclixAdView children
 * AdSense adds and their layout. Timed behaviour is driven with idleFor on the main looper, so
 * refresh and hide timers fire as simulated time passes. Expected sizes are derived from the
 * display's scaledDensity.
 */
package com.norratro.adview.mobclix;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import java.time.Duration;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import android.app.Activity;
import android.os.Looper;
import android.util.DisplayMetrics;
import android.view.View;
import android.widget.RelativeLayout;

import com.mobclix.android.sdk.MobclixAdView;
import com.norratro.adview.SizeProvider;
import com.norratro.adview.state.AdHolder;

/**
 * The Mobclix banners as the game drives them through MyGgee's ad calls on the SizeProvider.
 */
@RunWith(RobolectricTestRunner.class)
public class AdSenseTest {

	private AdSense adSense;
	private SizeProvider ad;
	private DisplayMetrics metrics;

	@Before
	public void setUp() {
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		adSense = new AdSense(activity);
		// AdSense is itself a view, set as the content so that its children are laid out and
		// placed.
		activity.setContentView(adSense);
		ad = adSense;
		metrics = activity.getResources().getDisplayMetrics();
	}

	private static void idle(long ms) {
		// idleFor advances the looper's clock and runs whatever falls due; idle(0) runs only what
		// is already due.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
	}

	@Test
	public void bannerShowsWhereTheGameAsksThenHides() {
		assertEquals(0, ad.setAdType(1));
		// For type 1, 0x3100 accepts 40, 10 or 3 but refuses 7 with -5 and 48 with -2; 48 is
		// accepted for type 3.
		assertEquals(0, ad.setAdValue(0x3100, 40));
		assertEquals(0, ad.setAdValue(0x3200, 1));
		assertEquals(0, ad.setAdValue(0x3300, 0));
		assertEquals(0, ad.setAdValue(0x3301, 0));
		assertEquals(0, ad.getAdVisibility());
		assertEquals(0, ad.setAdVisibility(1));
		assertEquals(1, ad.getAdVisibility());
		idle(0);

		// The banner is child 0, and the type-3 ad is child 1.
		MobclixAdView banner = (MobclixAdView) adSense.getChildAt(0);
		// At a scaledDensity of 2, for example, the banner is 640 by 100 pixels.
		int width = (int) (320 * metrics.scaledDensity);
		int height = (int) (50 * metrics.scaledDensity);
		assertEquals(View.VISIBLE, banner.getVisibility());
		assertEquals("Test ad", banner.getText().toString());
		RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) banner.getLayoutParams();
		assertEquals(width, params.width);
		assertEquals(height, params.height);
		assertEquals(RelativeLayout.TRUE, params.getRules()[RelativeLayout.ALIGN_PARENT_BOTTOM]);
		assertEquals(RelativeLayout.TRUE, params.getRules()[RelativeLayout.CENTER_HORIZONTAL]);
		int[] rect = new int[4];
		assertEquals(0, ad.getAdRect(rect));
		// Left, top, width and height: the ad is centred and flush with the bottom; a screen 1080
		// wide with a 640-wide banner gives a left of 220.
		assertArrayEquals(new int[] { metrics.widthPixels / 2 - width / 2, metrics.heightPixels - height, width, height }, rect);
		assertEquals(rect[0], banner.getLeft());
		assertEquals(rect[1], banner.getTop());

		assertEquals(0, ad.setAdVisibility(0));
		// The banner is expected to be invisible only after 500 ms of looper time.
		idle(500);
		assertEquals(View.INVISIBLE, banner.getVisibility());
		assertEquals(0, ad.getAdVisibility());

		AdHolder holder = new AdHolder();
		holder.setAdSense(adSense);
		assertEquals(-8, holder.getStatusCode());
	}

	@Test
	public void refusesWhatTheAdCannotDo() {
		assertEquals(-2, ad.setAdType(2));
		assertEquals(0, ad.setAdType(1));
		// With no ad shown yet, getAdRect returns -1.
		assertEquals(-1, ad.getAdRect(new int[4]));
		assertEquals(-2, ad.setAdValue(0x3100, 48));
		assertEquals(-5, ad.setAdValue(0x3100, 7));
		assertEquals(-5, ad.setAdValue(0x3200, 2));
		// Negative values under 0x3300 and 0x3301 are out of range, while the unknown key 0x3400
		// gets -2.
		assertEquals(-5, ad.setAdValue(0x3300, -1));
		assertEquals(-5, ad.setAdValue(0x3301, -1));
		assertEquals(-2, ad.setAdValue(0x3400, 0));
		assertEquals(-5, ad.setAdVisibility(2));

		assertEquals(0, ad.setAdType(3));
		assertEquals(0, ad.setAdValue(0x3100, 48));
		assertEquals(0, ad.setAdVisibility(1));
		idle(0);
		MobclixAdView rectangle = (MobclixAdView) adSense.getChildAt(1);
		assertEquals(View.VISIBLE, rectangle.getVisibility());
		RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) rectangle.getLayoutParams();
		assertEquals((int) (250 * metrics.scaledDensity), params.height);
		assertEquals(RelativeLayout.TRUE, params.getRules()[RelativeLayout.CENTER_VERTICAL]);
		// Showing type 3 leaves the banner child invisible.
		assertEquals(View.INVISIBLE, adSense.getChildAt(0).getVisibility());
	}

	@Test
	public void refreshesAndFadesOutAtTheirTimes() throws Exception {
		assertEquals(0, ad.setAdType(1));
		assertEquals(0, ad.setAdValue(0x3100, 10));
		// With 5000 under 0x3300, the banner reloads once after 5000 ms of looper time; with 100
		// under 0x3301, it is invisible after the further wait below.
		assertEquals(0, ad.setAdValue(0x3300, 5000));
		assertEquals(0, ad.setAdValue(0x3301, 100));
		assertEquals(0, ad.setAdVisibility(1));
		idle(0);
		MobclixAdView banner = (MobclixAdView) adSense.getChildAt(0);
		final int[] loads = new int[1];
		// The listener is an AdSense subclass only so that onSuccessfulLoad can be overridden to
		// count loads.
		banner.addMobclixAdViewListener(new AdSense(banner.getContext()) {
			@Override
			public void onSuccessfulLoad(MobclixAdView view) {
				loads[0]++;
			}
		});
		idle(5000);
		assertEquals(1, loads[0]);
		assertEquals(View.VISIBLE, banner.getVisibility());

		// Real time as well as looper time passes before the banner is expected to be hidden.
		Thread.sleep(300);
		idle(500);
		assertEquals(View.INVISIBLE, banner.getVisibility());
	}

	@Test
	public void failedLoadsAreRetriedThenTheBannerStops() {
		assertEquals(0, ad.setAdType(1));
		assertEquals(0, ad.setAdValue(0x3100, 3));
		assertEquals(0, ad.setAdVisibility(1));
		idle(0);
		MobclixAdView banner = (MobclixAdView) adSense.getChildAt(0);
		// Four failed loads leave the banner shown, and the fifth hides it.
		for (int i = 0; i < 4; i++) {
			adSense.onFailedLoad(banner, 1);
			assertEquals(View.VISIBLE, banner.getVisibility());
		}
		adSense.onFailedLoad(banner, 1);
		assertEquals(View.INVISIBLE, banner.getVisibility());
	}
}
