package com.galsanix.vividruntime.launcher;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import com.norratro.config.ResourceLookup;
import com.norratro.config.ServiceFacade;
import com.norratro.facebook.FacebookApiError;
import com.norratro.facebook.FacebookManager;

/**
 * The app starts: the manifest's application class runs and sets the process-wide state.
 */
@RunWith(RobolectricTestRunner.class)
public class AppStartTest {

	@Test
	public void applicationSetsProcessState() {
		assertTrue(RuntimeEnvironment.getApplication() instanceof GamecenterApplication);
		assertEquals("gamecenter", ServiceFacade.getInstance().getAppId());
		assertEquals(R.string.app_name, ResourceLookup.getInstance().getResourceId("string", "app_name"));
		assertTrue(FacebookManager.getInstance().getCallback() instanceof FacebookApiError);
	}
}
