package com.norratro.ticket.facebook;

import android.view.View;

/**
 * Shows the progress bar and hides the old picture while a download is pending. It does not check
 * for view reuse.
 */
final class ShowPlaceholderTask implements Runnable {
	final FriendListAdapter adapter;
	PictureRequest holder;

	public ShowPlaceholderTask(FriendListAdapter adapter, PictureRequest p) {
        this.adapter = adapter;
	    holder = p;
	}

	public final void run() {
	    holder.holder.progressBar.setVisibility(View.VISIBLE);
	    holder.holder.pictureView.setVisibility(View.GONE);
		holder.holder.pictureView.setBackgroundDrawable(null);
	}
}
