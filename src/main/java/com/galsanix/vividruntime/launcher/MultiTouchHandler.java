/*
 * Converts MotionEvents into one Runtime.touchEvent call per pointer. It maps screen pixels to the
 * engine surface's pixels by subtracting the offset and dividing by ratio. setRatio and setOffset
 * can change the mapping between events.
 */
package com.galsanix.vividruntime.launcher;

import android.view.MotionEvent;
import android.view.View;

/**
 * Hands the screen's touches to the engine, each pointer in the surface's own pixels: the
 * surface is drawn scaled by ratio and placed at (startX, startY) on the screen.
 */
public final class MultiTouchHandler extends NoopTouchListener {

	private int startX;
	private int startY;
	private double ratio;

	public MultiTouchHandler() {
		// The default mapping is one to one, with no offset and a ratio of 1.0.
		this(0, 0, 1.0);
	}

	public MultiTouchHandler(int startX, int startY, double ratio) {
		this.startX = startX;
		this.startY = startY;
		this.ratio = ratio;
	}

	@Override
	public void setRatio(double ratio) {
		this.ratio = ratio;
	}

	@Override
	public void setOffset(int x, int y) {
		startX = x;
		startY = y;
	}

	/** A touch on the surface itself, in the surface view's coordinates. */
	@Override
	public boolean onTouch(View v, MotionEvent event) {
		send(event, 0, 0);
		// Always consumes the touch, so the view's own touch handling never sees it.
		return true;
	}

	/** A touch on the full-screen cover, in screen coordinates. */
	@Override
	public void onMotion(MotionEvent event) {
		send(event, startX, startY);
	}

	private void send(MotionEvent event, int offsetX, int offsetY) {
		int action = event.getActionMasked();
		for (int i = 0; i < event.getPointerCount(); i++) {
			// Only the pointer that went down or up changes; the others move.
			int pointerAction = action;
			if ((action == MotionEvent.ACTION_POINTER_DOWN || action == MotionEvent.ACTION_POINTER_UP)
					&& i != event.getActionIndex()) {
				pointerAction = MotionEvent.ACTION_MOVE;
			}
			// Example: with startX 100 and ratio 2.0, a touch at screen x 500 becomes (500 - 100)
			// / 2.0 = 200. The int cast truncates any fraction.
			Runtime.touchEvent(pointerAction, event.getPointerId(i), (int) ((event.getX(i) - offsetX) / ratio),
					(int) ((event.getY(i) - offsetY) / ratio));
		}
	}
}
