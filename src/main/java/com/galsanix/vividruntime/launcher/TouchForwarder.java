/*
 * A touch listener that hands every motion event to the target's onMotion, ignores any exception
 * it throws, and always returns true so the event counts as consumed.
 */
package com.galsanix.vividruntime.launcher;

import android.view.MotionEvent;
import android.view.View;

final class TouchForwarder extends NoopTouchListener {

	//---------------------------------------------------------------------
	// Constructors
	TouchForwarder(final NoopTouchListener target) {
		this.target = target;
	}

	//---------------------------------------------------------------------
	@Override
	public final boolean onTouch(final View v, final MotionEvent e) {
		try {
			this.target.onMotion(e);
		} catch (final Exception ex) {
		}
		return true;
	}
	
	//---------------------------------------------------------------------
	NoopTouchListener target;
}
