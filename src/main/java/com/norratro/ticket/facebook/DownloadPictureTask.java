/*
 * Background job that fills one list row's picture. It drops stale requests, tries the adapter's
 * disk cache, and otherwise downloads and caches the image. It then posts a ShowPictureTask to the
 * UI thread. Any exception is only logged, so a failed load leaves the row showing its spinner.
 */
package com.norratro.ticket.facebook;

import android.graphics.Bitmap;

import com.norratro.utils.android.RuntimeLog;

final class DownloadPictureTask implements Runnable {
	final FriendListAdapter adapter;
	PictureRequest request = null;
	
	DownloadPictureTask(FriendListAdapter parent, PictureRequest req){
		this.adapter = parent;
		this.request = req;
	}
	public final void run(){
		try{
			// Checked before any I/O, so a row rebound to another friend while queued costs no
			// download.
			if(adapter.isViewReused(request))
				return;
			Bitmap bmp = adapter.loadCachedBitmap(request.friendId);
			if (bmp == null) {
	    		bmp = FriendListAdapter.downloadPicture(request.friendId);
	        	adapter.saveBitmap(request.friendId, bmp);
	        }
			ShowPictureTask showPictureTask = new ShowPictureTask(adapter, bmp, request);
			adapter.activity.runOnUiThread(showPictureTask);
		
		}catch(Exception e){
			RuntimeLog.logError("FriendListAdapter QueueThread id :"+request.friendId+" e: "+e);
		}
	}
}
