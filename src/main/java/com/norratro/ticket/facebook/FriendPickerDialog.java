/*
 * Shows a list dialog of friends with pictures that the back key cannot close, and chooses an
 * external cache directory for those pictures. The constructor computes cacheAvailable and
 * cacheDir once; show passes both to the FriendListAdapter, and clearCache uses them. Tapping a
 * row marks that FriendItem selected, sets selected, calls listener with true and closes the
 * dialog. Cancel calls listener with false.
 */
package com.norratro.ticket.facebook;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Environment;

import com.norratro.config.ResourceLookup;
import com.norratro.ticket.support.LocaleUrlResolver;
import com.norratro.utils.FileUtils;
import com.norratro.utils.android.ErrorDialogs;
import com.norratro.utils.android.RuntimeLog;

import java.io.File;
import java.util.ArrayList;

public final class FriendPickerDialog implements DialogController {
	
	AlertDialog dialog;
	private Activity activity;
	private String cacheDir = null;   // directory that stores cache image
	private boolean cacheAvailable = false;
	
	DialogCallback listener;
	boolean selected=false;
	ArrayList friends;
	
	FriendPickerDialog(Activity act, ArrayList array){
		activity = act;
		friends = array;
		
		// Initialize cache directory
		cacheAvailable = LocaleUrlResolver.checkSdCardStatus(null,activity.getApplicationContext());
		
		Context context = activity.getApplicationContext();
		cacheDir = "";
		int sdk_version = android.os.Build.VERSION.SDK_INT;
		
		// getExternalCacheDir exists from API 8. Below that the equivalent path is built by hand.
		// It can return null when storage is unavailable, and the cache is then not used.
		if(sdk_version >= 8) {
			File extCache = context.getExternalCacheDir();
			if(extCache != null) {
				cacheDir += extCache.getPath()+"/";
			}
			else {
				// cacheDir then ends up as just "/fb/" and the adapter does no disk caching.
				cacheAvailable = false;
			}
		}
		else {
			cacheDir += Environment.getExternalStorageDirectory().getAbsolutePath() + "/Android/data/" + context.getPackageName() + "/cache/";
		}
		
		// Both branches already end in "/", giving <cache>//fb/; File collapses the repeated
		// separator.
		cacheDir+="/fb/";
		
		File file = new File(cacheDir);
		if (file.isDirectory() == false) {
			// Created ahead of use because saveBitmap writes files directly into this directory.
			file.mkdirs();
		}
	}
	
	public final void dismiss(){
		if(dialog!=null && dialog.isShowing()==true){
			dialog.dismiss();
			dialog=null;
		}
	}
	
	public final void show(DialogCallback callback){
		listener = callback;		
		AlertDialog.Builder builder = new AlertDialog.Builder(activity);
		ErrorDialogs.applyKeyBlock(builder);
		builder.setCancelable(false);
		builder.setTitle(activity.getString(ResourceLookup.getInstance().getResourceId("string", "ggee_frined_list_title")));						
		builder.setNegativeButton(activity.getString(ResourceLookup.getInstance().getResourceId(
				"string", "ggee_cancel")), new DialogInterface.OnClickListener() {
			public final void onClick(DialogInterface dialog, int which) {
				listener.onResult(false);
			}
		});

		builder.setAdapter(new FriendListAdapter(activity, friends, cacheAvailable, cacheDir), new DialogInterface.OnClickListener() {
			public final void onClick(DialogInterface dialog, int which) {
				// which is the row position; it indexes friends directly because the adapter wraps
				// that same list.
				FriendItem f = (FriendItem)friends.get(which);
				f.selected=true;
				
				selected=true;
				listener.onResult(true);
				// The selection is recorded and reported first, then the dialog is closed.
				FriendPickerDialog.this.dialog.dismiss();
			}
		});
		dialog = builder.create();
		dialog.show();
	}
	public final boolean isSelected(){
		return selected;
	}
	/**
	 * Removes only the files inside the directory, and does nothing when caching was unavailable.
	 */
	public final void clearCache() {
        RuntimeLog.logDebug("deleteCacheDir");
        
        if(cacheAvailable==true){
	        File cache = new File(cacheDir);
	        
	    	if(cache.isDirectory()){
	    		FileUtils.deleteFilesInDir(cache);
	    	}
        }
    }
}
