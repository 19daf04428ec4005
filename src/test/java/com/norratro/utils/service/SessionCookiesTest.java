/*
 * Sets the shared key and the WebView cookies by hand and checks how SessionCookies moves the
 * store session between them. The assertions in the first test run in order, and later ones may
 * rely on cookies set by earlier calls, so reordering them can change the results.
 */
package com.norratro.utils.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import android.app.Application;
import android.webkit.CookieManager;

import com.norratro.config.RegionUrls;
import com.norratro.config.ServiceUrls;
import com.norratro.utils.android.PrefsUtil;

/**
 * The store session moves between the WebView's cookies and the key shared with the other
 * process, as the launcher does when a game starts.
 */
@RunWith(RobolectricTestRunner.class)
public class SessionCookiesTest {
	/**
	 * The store session cookie in name=value form, the same form the shared setting local_lsik
	 * holds.
	 */
	private static final String SESSION = "ryoma_app_store_session_key=s1";
	private Application app;

	@Before
	public void setUp() {
		app = RuntimeEnvironment.getApplication();
		SessionCookies.initCookieSync(app);
	}

	@Test
	public void theSharedKeyBecomesTheStoreCookieAndFollowsItsChanges() {
		final String api = ServiceUrls.getApiBaseUrl();
		PrefsUtil.putString(app, "local_lsik", SESSION, "nvme0oda4tyu3gjs");

		// With only the shared setting present and no cookie yet for the API address, these flags
		// give an empty key, while the next call's flags give the shared one.
		assertEquals("", SessionCookies.getKey(app, api, true, false));
		assertEquals(SESSION, SessionCookies.getKey(app, api, true, true));
		assertTrue(SessionCookies.getKey(app, api, false, false).contains(SESSION));

		// The old store address gets the same session.
		final String old = RegionUrls.getInstance().getOldMarketUrl(2) + "app/1.0.0/view/";
		// copyKey is expected to return the session it copied from the API address to the old
		// address.
		assertEquals(SESSION, SessionCookies.copyKey(old, api));
		assertEquals(SESSION, SessionCookies.getKey(app, old, true, false));

		// A new session in the WebView goes back to the shared key.
		SessionCookies.setCookieValue(api, "ryoma_app_store_session_key = s2");
		SessionCookies.setCookieFromShared(app, api);
		assertEquals("ryoma_app_store_session_key=s2", PrefsUtil.getString(app, "local_lsik", "nvme0oda4tyu3gjs"));
	}

	@Test
	public void theJacketSessionIsSeenOnTheJacketHost() {
		assertFalse(SessionCookies.hasJacketSession());
		// A bare name=value cookie, set on a path under the jacket host, is enough for
		// hasJacketSession to answer true.
		CookieManager.getInstance().setCookie(RegionUrls.getInstance().getJacketUrl(2) + "jacket",
				"jacket_session_key=j1");
		assertTrue(SessionCookies.hasJacketSession());
	}
}
