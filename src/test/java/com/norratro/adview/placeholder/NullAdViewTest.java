package com.norratro.adview.placeholder;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import com.norratro.adview.SizeProvider;

/**
 * The AdMob banner, which this build lacks, answers each of MyGgee's ad calls with -2, not supported.
 */
@RunWith(RobolectricTestRunner.class)
public class NullAdViewTest {

	@Test
	public void everyAdCallIsNotSupported() {
		SizeProvider ad = new NullAdView(RuntimeEnvironment.getApplication());
		assertEquals(-2, ad.getSizeAt(1));
		assertEquals(-2, ad.getSizeBetween(0x3100, 10));
		assertEquals(-2, ad.getSize());
		assertEquals(-2, ad.getOffset(1));
		assertEquals(-2, ad.getBestSize(new int[4]));
	}
}
