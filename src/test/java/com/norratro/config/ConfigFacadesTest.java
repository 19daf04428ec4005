package com.norratro.config;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import android.content.Intent;

import com.galsanix.vividruntime.launcher.R;
import com.galsanix.vividruntime.stubserver.StubServer;

/**
 * Every address, action and path that the app builds comes from the shipped settings and the
 * app id that the application set at start.
 */
@RunWith(RobolectricTestRunner.class)
public class ConfigFacadesTest {

	@Test
	public void addressesActionsAndPathsComeFromTheSettings() throws Exception {
		StubServer.start();
		final String https = StubServer.baseUrl(true);
		final String appId = ServiceFacade.getInstance().getAppId();

		assertEquals(https + "app/1.0.0/api/user.getUserNo", ServiceUrls.getUserNoUrl());
		assertEquals(https + "jacket/circle/top?app_id=" + appId, ServiceUrls.getCircleTopUrl());
		assertTrue(ServiceUrls.getSocialGameAppUrl().matches("http://[^/]+:" + StubServer.getPort() + "/" + appId));
		assertEquals("localhost:" + StubServer.getPort(), RegionUrls.getInstance().getJacketUrl(0));
		assertEquals("", RegionUrls.getInstance().getStoreUrl(3));

		assertEquals("android.intent.action.vividruntime.push_2_" + appId, PushActions.getAction());
		assertEquals(ClientConstants.baseDir + "avatar/platformdata/info.data", AvatarInfoPath.getInfoPath());
		assertEquals(R.layout.ggee_notification_banner, ResourceLookup.getInstance().getResourceId("layout", "ggee_notification_banner"));
		assertEquals(0, ResourceLookup.getInstance().getResourceId("layout", "ggee_no_such_layout"));

		final Intent launch = ServiceFacade.getInstance().getLaunchIntent("com.example.game");
		assertEquals("com.galsanix.vividruntime.launcher.IntentReceiverActivity", launch.getComponent().getClassName());
		assertEquals("com.example.game", launch.getStringExtra("appid"));
		assertFalse(ServiceFacade.isNotVividLauncher(RuntimeEnvironment.getApplication()));
	}
}
