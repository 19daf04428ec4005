/*
 * Declares the callbacks an extension implements so the hosting activity can pass on its view,
 * configuration and focus changes, activity results, pause, resume and stop, and find the
 * extension by name.
 */
package com.galsanix.vividruntime.launcher.extension;

import android.content.Intent;
import android.view.View;

/**
 * What ExtensionManager hands on to each extension: the activity's lifecycle, results and views,
 * and the name the engine finds it by.
 */
public interface MyExtensionInterface {

	void SetLocalView(View view);

	void configurationChanged();

	void extActivityResult(int requestCode, int resultCode, Intent data);

	void focusChange(boolean hasFocus);

	void focusChanged(boolean hasFocus);

	String getExtensionName();

	void pause();

	void resume();

	void runtime_stop();

	void setOrientation(String orientation);

	void stop();
}
