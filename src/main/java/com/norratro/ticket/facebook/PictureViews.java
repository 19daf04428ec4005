/*
 * Pairs a row's ImageView and ProgressBar, the two views the picture tasks switch between.
 */
package com.norratro.ticket.facebook;

import android.widget.ImageView;
import android.widget.ProgressBar;

public final class PictureViews {
	final FriendListAdapter adapter;
	public ImageView pictureView;
	public ProgressBar progressBar;
	
	public PictureViews(FriendListAdapter adapter, ImageView image, ProgressBar bar){
	    this.adapter = adapter;
		pictureView = image;
		progressBar = bar;
	}
}
