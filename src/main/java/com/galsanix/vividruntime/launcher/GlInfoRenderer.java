/*
 * Reads the GL vendor and renderer strings once a GL surface exists, logs them, and stores them in
 * preferences under gl_vendor and gl_renderer. It then ends the owning activity with RESULT_OK.
 * onSurfaceChanged and onDrawFrame do nothing, because the activity finishes as soon as the
 * strings are saved.
 */
package com.galsanix.vividruntime.launcher;

import static com.norratro.utils.android.RuntimeLog.logDebug;

import android.app.Activity;
import android.opengl.GLSurfaceView;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

import com.norratro.utils.android.PrefsUtil;

public final class GlInfoRenderer implements GLSurfaceView.Renderer {

	//---------------------------------------------------------------------
	// Constructors
	public GlInfoRenderer(final RuntimeInitActivity activity) {
		this.activity = activity;
	}

	//---------------------------------------------------------------------
	@Override
	public final void onSurfaceCreated(final GL10 gl, final EGLConfig config) {
		logDebug("onSurfaceCreated");

		// glGetString is called here because onSurfaceCreated runs with the GL context current.
		final String strVendor = gl.glGetString(GL10.GL_VENDOR);
		final String strRenderer = gl.glGetString(GL10.GL_RENDERER);
		
		logDebug("vendor:" + strVendor); 
		logDebug("renderer:" + strRenderer);
		
		// A failed preference write is swallowed, so the activity still returns RESULT_OK and
		// finishes even if nothing was stored.
		try {
			PrefsUtil.writeString(this.activity, "gl_vendor", strVendor,
					"djw4tbvadgt42nve");
			PrefsUtil.writeString(this.activity, "gl_renderer", strRenderer,
	        		"djw4tbvadgt42nve");
		} catch (final Exception e) {
		}
		
		// finish
		this.activity.setResult(Activity.RESULT_OK, null);
		this.activity.finish();
	}

	//---------------------------------------------------------------------
	@Override
	public final void onSurfaceChanged(final GL10 gl, final int width, final int height) {
	}

	//---------------------------------------------------------------------
	@Override
	public final void onDrawFrame(final GL10 gl) {
	}
	
	//---------------------------------------------------------------------
	private final RuntimeInitActivity activity;
}
