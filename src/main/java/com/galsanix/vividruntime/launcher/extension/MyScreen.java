/*
 * Reads the default display's metrics once, when the extension is created, and exposes each value
 * through a getter. If reading fails, every getter returns 0 instead of throwing. The values are
 * not re-read later, for example after a rotation.
 */
package com.galsanix.vividruntime.launcher.extension;

import android.util.DisplayMetrics;
import android.view.Display;

import com.norratro.utils.android.RuntimeLog;

public class MyScreen extends AbstractMyExtension {
	/**
	 * This is null when the display could not be queried. The getters test it and fall back to 0.
	 */
	DisplayMetrics met;

	public MyScreen(ExtensionManager manager) {
		super(manager);

		RuntimeLog.logVerbose("MyScreen create");

		this.met = null;

		try {
			Display display = this.getActivity().getWindowManager()
					.getDefaultDisplay();
			this.met = new DisplayMetrics();
			display.getMetrics(this.met);
		} catch (Exception e) {
			this.met = null;
		}
	}

	/**
	 * This is the scale factor relative to a 160 dpi screen, for example 1.5 on a 240 dpi display.
	 */
	public float getDensity() {
		float ret = 0;

		if (this.met != null) {
			ret = this.met.density;
		}

		return ret;
	}

	public int getDensityDpi() {
		int ret = 0;

		if (this.met != null) {
			ret = this.met.densityDpi;
		}

		return ret;
	}

	public int getHeightPixels() {
		int ret = 0;

		if (this.met != null) {
			ret = this.met.heightPixels;
		}

		return ret;
	}

	public int getWidthPixels() {
		int ret = 0;

		if (this.met != null) {
			ret = this.met.widthPixels;
		}

		return ret;
	}

	public float getXDensityDpi() {
		float ret = 0;

		if (this.met != null) {
			ret = this.met.xdpi;
		}

		return ret;
	}

	public float getYDensityDpi() {
		float ret = 0;

		if (this.met != null) {
			ret = this.met.ydpi;
		}

		return ret;
	}

	/**
	 * There is nothing to release, so this only logs.
	 */
	@Override
	public void stop() {
		RuntimeLog.logVerbose("MyScreen stop");
		return;
	}
}
