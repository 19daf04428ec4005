/*
 * GLSurfaceView whose only role is to run GlInfoRenderer and capture GL device strings.
 */
package com.norratro.sns;

import android.content.Context;
import android.opengl.GLSurfaceView;

public final class GlSurface extends GLSurfaceView {

	public GlSurface(Context context) {
		super(context);
		setRenderer(new GlInfoRenderer(this));
	}

}
