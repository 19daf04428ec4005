/*
 * Calls the referrer receiver directly with two install-referrer intents and checks that the stub
 * server logged one report. The stub server is started and its request log cleared first, so only
 * this test's calls are counted.
 */
package com.norratro.ticket;

import static org.junit.Assert.assertEquals;

import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import android.content.Intent;

import com.galsanix.vividruntime.stubserver.StubServer;

/**
 * The install referrer: an ad network's referrer is reported to its server (here the stub
 * server, where the settings point it), any other referrer is not.
 */
@RunWith(RobolectricTestRunner.class)
public class TicketReferrerReceiverTest {

	@Before
	public void setUp() throws Exception {
		StubServer.start();
		StubServer.clearRequests();
	}

	@Test
	public void reportsOnlyTheAdNetworksReferrer() {
		final Intent intent = new Intent("com.android.vending.INSTALL_REFERRER");
		intent.putExtra("referrer", "appia_campaign1");
		new TicketReferrerReceiver().onReceive(RuntimeEnvironment.getApplication(), intent);
		// Reusing the intent replaces the referrer extra; this one is not an ad network's and must
		// send nothing.
		intent.putExtra("referrer", "utm_source=other");
		new TicketReferrerReceiver().onReceive(RuntimeEnvironment.getApplication(), intent);

		final List<StubServer.Request> reports = StubServer.requests("/appia/installAd.jsp");
		// Exactly one report means the second intent added none and the first was not sent twice.
		assertEquals(1, reports.size());
		assertEquals("appia_campaign1", reports.get(0).param("referrer"));
		assertEquals("com.galsanix.vividruntime.launcher", reports.get(0).param("packageName"));
	}
}
