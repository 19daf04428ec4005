/*
 * Calls WebApi's two purchase-completion methods against the stub server. It then checks the
 * recorded requests: each must have gone over TLS, and a false sandbox argument must reach the
 * server as "0".
 */
package com.norratro.api;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import com.galsanix.vividruntime.stubserver.StubServer;

/**
 * The Web API's purchase completions go over TLS and tell the server whether the purchase was a
 * sandbox one, as they are told.
 */
@RunWith(RobolectricTestRunner.class)
public class WebApiTest {

	/**
	 * Returns the newest recorded request to the named API method. With none recorded, get(-1)
	 * throws, so the call must be made before the check.
	 */
	private static StubServer.Request last(String name) {
		final List<StubServer.Request> requests = StubServer.requests("/game/1.0.0/api/" + name);
		return requests.get(requests.size() - 1);
	}

	@Test
	public void purchaseCompletionsAreSecureWithTheirSandboxFlag() throws Exception {
		StubServer.start();
		WebApi.completeV3PurchaseCoinPurchase(RuntimeEnvironment.getApplication(), "token-v3", 100, "payload", "order.1",
				"signature", "token.1", "{}", false);
		assertTrue(last("v3.purchase.coinPurchaseComplete").secure);
		// The false passed as the last argument arrives as the parameter "0".
		assertEquals("0", last("v3.purchase.coinPurchaseComplete").param("sandbox"));

		WebApi.completePurchaseItemCoinPurchase(RuntimeEnvironment.getApplication(), "token-v3", "sword", 1, "{}", "order.2",
				"payload", "signature", "token.2", false);
		assertTrue(last("purchase.itemCoinPurchaseComplete").secure);
		assertEquals("0", last("purchase.itemCoinPurchaseComplete").param("sandbox"));
	}
}
