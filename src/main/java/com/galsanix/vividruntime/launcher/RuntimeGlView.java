/*
 * A GL surface view whose only job is to install a GlInfoRenderer bound to the given activity, so
 * creating its surface records the GL strings and finishes that activity.
 */
package com.galsanix.vividruntime.launcher;

import android.content.Context;
import android.opengl.GLSurfaceView;

public final class RuntimeGlView extends GLSurfaceView {

	//---------------------------------------------------------------------
	// Constructors
	public RuntimeGlView(final RuntimeInitActivity activity, final Context context) {
		super(context);
		
		this.activity = activity;

		this.setRenderer(new GlInfoRenderer(this.activity));
	}

	//---------------------------------------------------------------------
	final RuntimeInitActivity activity;
}
