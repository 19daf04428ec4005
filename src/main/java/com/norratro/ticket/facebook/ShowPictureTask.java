/*
 * UI-thread step that puts a loaded bitmap into a row. It gives up if the row now belongs to
 * another friend; otherwise it hides the spinner and sets the picture as the ImageView's
 * background.
 */
package com.norratro.ticket.facebook;

import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;

final class ShowPictureTask implements Runnable {
	final FriendListAdapter adapter;
	Bitmap bitmap;
	PictureRequest request;

	public ShowPictureTask(FriendListAdapter adapter, Bitmap b, PictureRequest p) {
	    this.adapter = adapter;
		bitmap = b;
		request = p;
	}

	public final void run() {
		if (adapter.isViewReused(request))
			return;
		BitmapDrawable bmpDrawable = new BitmapDrawable(bitmap);
		request.holder.progressBar.setVisibility(View.GONE);
	    request.holder.pictureView.setVisibility(View.VISIBLE);
		request.holder.pictureView.setBackgroundDrawable(bmpDrawable);
	}
}
