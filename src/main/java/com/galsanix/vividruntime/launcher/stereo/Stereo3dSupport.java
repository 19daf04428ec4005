/*
 * Reaches optional stereoscopic display support by reflection: a setStereoView(boolean) method on
 * SurfaceView, and a Parallax class loaded by name that supplies a depth value. If either lookup
 * fails the method handle is cleared, so isAvailable returns false. Calls then do nothing, and
 * getDepth returns 1.0.
 */
package com.galsanix.vividruntime.launcher.stereo;

import android.view.SurfaceView;
import android.view.View;

import com.norratro.utils.android.RuntimeLog;

import java.lang.reflect.Method;

public final class Stereo3dSupport
	implements StereoSupport {

    private View view;
    private Method setStereoViewMethod, getDepthMethod;
    private Object parallax;

	Stereo3dSupport(View view) {

		RuntimeLog.logDebug("Stereo new");

        this.view = view;
        try {
            setStereoViewMethod = SurfaceView.class.getMethod("setStereoView",  new Class[] { Boolean.TYPE } );
        } catch (Exception e) {
            setStereoViewMethod = null;

			RuntimeLog.logDebug("Stereo no use");

        }

        try {
            Class<?> cls = Class.forName("jp.co.sharp.android.stereo3d.Parallax");
            getDepthMethod = cls.getMethod("get3dDepthSettingsFl", new Class[] { });
            parallax = cls.newInstance();
        } catch(Exception e) {
            // A missing Parallax class also disables stereo switching, even when SurfaceView has
            // the method.
            setStereoViewMethod = null;
            getDepthMethod = null;
            parallax = null;
            view = null;

			RuntimeLog.logDebug("Stereo no getMethod");

        }
    }

    @Override
    public final void setStereoView(boolean b) {

		RuntimeLog.logDebug("setStereoView enabled:"+b);

    	if (view != null && setStereoViewMethod != null) {
            try {
                // Exceptions from the reflective call are caught and not reported.
                setStereoViewMethod.invoke(view, new Object[]{Boolean.valueOf(b)});
            } catch(Exception e) {
            }
        }
    }

    @Override
    public final boolean isAvailable() {

		RuntimeLog.logDebug("isAvailability");

    	return setStereoViewMethod != null;
    }

    @Override
    final public float getDepth() {
        if (view != null && getDepthMethod != null) {
            try {
                // The result is unboxed from Float, and any failure falls through to the 1.0
                // default.
                return ((Float) getDepthMethod.invoke(parallax, new Object[0])).floatValue();
            } catch(Exception e) {
            }
        }
        return 1.0f;
    }
}
