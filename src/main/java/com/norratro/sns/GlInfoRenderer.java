/*
 * Renderer that draws nothing and only records the GL vendor and renderer strings into
 * DeviceInfoStore when the surface is created. GlSurface installs it in its constructor, so
 * creating that view is what triggers the capture.
 */
package com.norratro.sns;

import android.opengl.GLSurfaceView;

import com.norratro.utils.android.DeviceInfoStore;
import com.norratro.utils.android.RuntimeLog;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

public final class GlInfoRenderer implements GLSurfaceView.Renderer {

	final GlSurface surfaceView;

	public GlInfoRenderer(GlSurface surfaceView) {
		this.surfaceView = surfaceView;
	}

	@Override
	public void onDrawFrame(GL10 gl) {
	}

	@Override
	public void onSurfaceChanged(GL10 gl, int width, int height) {
	}

	@Override
	public void onSurfaceCreated(GL10 gl, EGLConfig config) {
		// Every exception, including any from DeviceInfoStore, is swallowed so nothing propagates
		// out of the GL callback; debug lines already logged remain.
		try {
			RuntimeLog.logDebug("onSurfaceCreated");
			RuntimeLog.logDebug("vendor:" + gl.glGetString(GL10.GL_VENDOR));
			RuntimeLog.logDebug("renderer:" + gl.glGetString(GL10.GL_RENDERER));

			// GL情報を保存します。
			DeviceInfoStore.putInfo(surfaceView.getContext(), "gl_vendor", gl.glGetString(GL10.GL_VENDOR));
			DeviceInfoStore.putInfo(surfaceView.getContext(), "gl_renderer", gl.glGetString(GL10.GL_RENDERER));
		} catch (Exception e) {
		}
	}
}
