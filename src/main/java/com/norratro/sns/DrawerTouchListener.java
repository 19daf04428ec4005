/*
 * Turns flicks on the drawer's handle views into drawer messages. onTouch passes every event to a
 * GestureDetector. The detector's onFling posts 327682 or 327683 to SnsGameMenu.handler, and
 * SnsGameMenu.dispatchMessage treats these codes as open-if-closed and close-if-open. All other
 * gestures are ignored.
 */
package com.norratro.sns;

import android.os.Message;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;

final class DrawerTouchListener implements View.OnTouchListener {

	private final GestureDetector detector;

	final SnsGameMenu outer;

	DrawerTouchListener(SnsGameMenu menu) {
		this.outer = menu;
		detector = new GestureDetector(outer.getContext(), new GestureDetector.OnGestureListener() {

			@Override
			public boolean onDown(MotionEvent event) {
				/* false */
				return false;
			}

			@Override
			public boolean onFling(MotionEvent event1, MotionEvent event2, float vX, float vY) {
				// Only the vertical velocity decides and horizontal velocity is ignored; a vY of
				// exactly 0 falls into the else branch, so it sends the close code.
				if (vY > 0) {
					// タブで上から下だったらOPENとする
					Message msg = outer.handler.obtainMessage(327682);
					outer.handler.sendMessage(msg);
				} else {
					// タブで下から上だったらCLOSEとする
					Message msg = outer.handler.obtainMessage(327683);
					outer.handler.sendMessage(msg);
				}
				/* false */
				return false;
			}

			@Override
			public void onLongPress(MotionEvent event) {
			}

			@Override
			public boolean onScroll(MotionEvent event1, MotionEvent event2, float dX, float dY) {
				/* false */
				return false;
			}

			@Override
			public void onShowPress(MotionEvent event) {
			}

			@Override
			public boolean onSingleTapUp(MotionEvent event) {
				/* false */
				return false;
			}
		});
	}

	@Override
	public boolean onTouch(View v, MotionEvent event) {
		detector.onTouchEvent(event);
		// Returning true claims the whole touch stream, so the view keeps receiving the move and
		// up events the detector needs to recognise a fling, even though onDown returns false.
		return true;
	}
}
