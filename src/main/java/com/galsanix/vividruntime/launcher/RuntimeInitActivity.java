/*
 * Makes a RuntimeGlView its whole content, passing this activity twice: as the view's context and
 * as its second argument.
 */
package com.galsanix.vividruntime.launcher;

import android.app.Activity;
import android.os.Bundle;

/**
 * Reads the device's GL vendor and renderer once for the engine: shows a GL view whose renderer
 * stores both in the preferences and finishes this activity with RESULT_OK.
 */
public class RuntimeInitActivity extends Activity {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(new RuntimeGlView(this, this));
	}
}
