/*
 * Checks the GL probe step of RuntimeInitActivity: a GlInfoRenderer built on that activity is
 * handed a fake GL10 when its surface is created. The test expects the renderer to store the
 * vendor and renderer strings in preferences and to finish the activity with RESULT_OK.
 */
package com.galsanix.vividruntime.launcher;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;

import javax.microedition.khronos.opengles.GL10;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import android.app.Activity;

import com.norratro.utils.android.PrefsUtil;

/**
 * The GL probe: once its GL surface is made, the driver's vendor and renderer are kept in the
 * preferences and the probe ends with RESULT_OK.
 */
@RunWith(RobolectricTestRunner.class)
public class GlProbeTest {

	@Test
	public void surfaceCreationStoresDriverNamesAndFinishes() {
		RuntimeInitActivity activity = Robolectric.buildActivity(RuntimeInitActivity.class).setup().get();
		// Every GL10 call on this proxy lands in invoke, so only calls whose first argument is an
		// Integer are expected; a call with no arguments or another argument type would throw.
		GL10 gl = (GL10) Proxy.newProxyInstance(GL10.class.getClassLoader(), new Class<?>[] { GL10.class },
				new InvocationHandler() {
					public Object invoke(Object proxy, Method method, Object[] args) {
						// GL_VENDOR answers the vendor name; every other constant, GL_RENDERER
						// among them, answers the renderer name.
						return ((Integer) args[0]) == GL10.GL_VENDOR ? "Example Vendor" : "Example Renderer";
					}
				});

		// Called directly, with no surface view or render thread, so the asserts below rely on the
		// stores and the finish being done when this returns.
		new GlInfoRenderer(activity).onSurfaceCreated(gl, null);

		// The default comes back only when the key is absent, so a missing store fails the
		// assertion instead of matching.
		assertEquals("Example Vendor", PrefsUtil.getString(activity, "gl_vendor", "djw4tbvadgt42nve"));
		assertEquals("Example Renderer", PrefsUtil.getString(activity, "gl_renderer", "djw4tbvadgt42nve"));
		assertTrue(activity.isFinishing());
		assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
	}
}
