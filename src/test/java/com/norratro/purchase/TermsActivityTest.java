/*
 * Opens the terms screen through the manager's showTerms, reads the URL its web view loaded, and
 * closes it through the vividruntime bridge as the page would.
 */
package com.norratro.purchase;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import android.webkit.WebView;

import com.galsanix.vividruntime.launcher.ViewIds;
import com.norratro.config.RegionUrls;

/**
 * The terms of use: the store's terms page with the service, the language and the network, closed
 * by the page's script.
 */
@RunWith(RobolectricTestRunner.class)
public class TermsActivityTest {

	@Test
	public void showsTheTermsPageUntilItCloses() throws Exception {
		final GameHost game = new GameHost();
		// showTerms returns nothing, so the lambda returns 0 to fit game.call.
		game.call(() -> {
			game.manager.showTerms();
			return 0;
		});
		final TermsActivity terms = GameHost.open(game.activity, TermsActivity.class);
		final WebView web = terms.findViewById(ViewIds.termsWebView);
		assertEquals(RegionUrls.getInstance().getStoreUrl(2) + "game/1.0.0/view/coin/redirectToTos.html?serviceId=2&lang=en&hni=000000",
				shadowOf(web).getLastLoadedUrl());

		((TermsActivity$JsObj) shadowOf(web).getJavascriptInterface("vividruntime")).close();
		// A close from the script hands the game 0.
		assertEquals(0, game.result(terms));
	}
}
