/*
 * UI-thread step that puts a row into its loading state. It clears the old background, so a
 * recycled row does not briefly show the previous friend's picture.
 */
package com.norratro.ticket.facebook;

import android.view.View;

final class ShowPlaceholderTask implements Runnable {
	final FriendListAdapter adapter;
	PictureRequest request;

	public ShowPlaceholderTask(FriendListAdapter adapter, PictureRequest p) {
        this.adapter = adapter;
	    request = p;
	}

	public final void run() {
	    request.holder.progressBar.setVisibility(View.VISIBLE);
	    request.holder.pictureView.setVisibility(View.GONE);
		request.holder.pictureView.setBackgroundDrawable(null);
	}
}
