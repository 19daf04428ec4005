/*
 * Checks that BannerView, used through SizeProvider, answers every ad call with -2.
 */
package com.norratro.adview.banner;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import com.norratro.adview.SizeProvider;

/**
 * The Amazon banner, which this build lacks, answers each of MyGgee's ad calls with -2, not supported.
 */
@RunWith(RobolectricTestRunner.class)
public class BannerViewTest {

	@Test
	public void everyAdCallIsNotSupported() {
		SizeProvider ad = new BannerView(RuntimeEnvironment.getApplication());
		assertEquals(-2, ad.setAdType(1));
		// AdSense accepts this same call with 0, so the -2 here comes from the banner itself, not
		// from the value.
		assertEquals(-2, ad.setAdValue(0x3100, 10));
		assertEquals(-2, ad.getAdVisibility());
		assertEquals(-2, ad.setAdVisibility(1));
		assertEquals(-2, ad.getAdRect(new int[4]));
	}
}
