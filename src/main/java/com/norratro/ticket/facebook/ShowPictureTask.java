package com.norratro.ticket.facebook;

import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;

/**
 * Runs on the UI thread and shows the bitmap unless the row now belongs to another friend.
 */
final class ShowPictureTask implements Runnable {
	final FriendListAdapter adapter;
	Bitmap bitmap;
	PictureRequest holder;

	public ShowPictureTask(FriendListAdapter adapter, Bitmap b, PictureRequest p) {
	    this.adapter = adapter;
		bitmap = b;
		holder = p;
	}

	public final void run() {
		if (adapter.isViewReused(holder))
			return;
		BitmapDrawable bmpDrawable = new BitmapDrawable(bitmap);
		holder.holder.progressBar.setVisibility(View.GONE);
	    holder.holder.pictureView.setVisibility(View.VISIBLE);
		holder.holder.pictureView.setBackgroundDrawable(bmpDrawable);
	}
}
