/*
 * Runs push registration through the external interface's setStatus, with the stub server standing
 * in for both the push service and the platform's server. It checks that a signed-in user gets an
 * id that is stored and reported once, that nothing starts without a session, and that an error
 * reply clears the id without a report. The session cookie and the stub's request log are the
 * state shared between steps.
 */
package com.norratro.c2dm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.webkit.CookieManager;

import com.galsanix.vividruntime.launcher.StartApp;
import com.galsanix.vividruntime.stubserver.PushEndpoints;
import com.galsanix.vividruntime.stubserver.PushService;
import com.galsanix.vividruntime.stubserver.StubServer;
import com.norratro.config.ServiceFacade;

/**
 * Push registration: the app's external interface asks Google's push service for a registration
 * id, stores the id of the reply and reports it to the platform's server.
 */
@RunWith(RobolectricTestRunner.class)
public class C2DMRegistrationTest {

	/**
	 * The API path the registration id is reported to; the reports are counted by this path.
	 */
	private static final String REPORT = "/api/gcm.registNotification";

	private Application app;

	@Before
	public void setUp() throws Exception {
		StubServer.start();
		// The request log is cleared so that the counts start from zero for each test.
		StubServer.clearRequests();
		app = RuntimeEnvironment.getApplication();
	}

	private void signIn(String session) {
		// The session cookie is what marks the user as signed in; without it no registration
		// starts.
		CookieManager.getInstance().setCookie(ServiceFacade.getInstance().getServerAddress(),
				"ryoma_app_store_session_key=" + session);
	}

	@Test
	public void registersStoresAndReportsTheId() throws Exception {
		signIn("user-a");

		C2DMManager.getInstance().getExternalInterface().setStatus(app, 1);
		// setStatus only starts the registration service, and the service runs here. The push stub
		// answers it with an id that starts with "stub-".
		StartApp.runStartedServices(app);

		final String id = C2DMRegistrationUtil.getRegistrationId(app);
		assertTrue(id, id.startsWith("stub-"));
		final List<StubServer.Request> reports = StubServer.requests(REPORT);
		assertEquals(1, reports.size());
		assertEquals("1", reports.get(0).param("status"));
		assertEquals(id, reports.get(0).param("registrationId"));
		assertEquals("gamecenter", reports.get(0).param("appId"));
		// The push stub now links this user and app id to the same id that was reported.
		assertEquals(id, PushEndpoints.registrationOf("user-a", "gamecenter"));

		// Registered and reported: asking again sends no new request.
		C2DMManager.getInstance().getExternalInterface().setStatus(app, 1);
		// The second call starts no service, because the stored id has already been reported.
		assertNull(shadowOf(app).getNextStartedService());
	}

	@Test
	public void registersOnlyWhenSignedInAndDeclared() {
		// With no session cookie, the call returns before any service is started.
		C2DMManager.getInstance().getExternalInterface().setStatus(app, 1);
		assertNull(shadowOf(app).getNextStartedService());

		// The app declares the push permission and the receiver of the replies.
		assertTrue(new C2DMRegistrationStatus() {}.isCheckRegister(app));
	}

	@Test
	public void errorReplyClearsTheIdAndReportsNothing() throws Exception {
		signIn("user-b");
		C2DMManager.getInstance().getExternalInterface().setStatus(app, 1);
		StartApp.runStartedServices(app);
		assertFalse(C2DMRegistrationUtil.getRegistrationId(app).isEmpty());
		// Clearing the log here means any report found later can only come from the error reply.
		StubServer.clearRequests();

		// A registration reply carrying an error extra, addressed to this app's package as the
		// push service sends it.
		final Intent reply = new Intent("com.google.android.c2dm.intent.REGISTRATION").setPackage(app.getPackageName());
		reply.putExtra("error", "SERVICE_NOT_AVAILABLE");
		app.sendBroadcast(reply);
		shadowOf(Looper.getMainLooper()).idle();
		StartApp.runStartedServices(app);

		// The error leaves an empty string as the id, not null.
		assertEquals("", C2DMRegistrationUtil.getRegistrationId(app));
		assertTrue(StubServer.requests(REPORT).isEmpty());
	}
}
