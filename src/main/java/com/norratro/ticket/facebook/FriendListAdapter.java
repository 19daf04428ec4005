/*
 * List adapter for the friend picker rows. getView binds a friend's name, then fills the icon from
 * the disk cache or by a background download. Two weak maps record which friend id each row's
 * ImageView and ProgressBar currently belong to. The picture tasks compare against that record, so
 * a recycled row never receives another friend's picture. Disk reads and writes are synchronized
 * on the adapter and happen only when caching is enabled.
 */
package com.norratro.ticket.facebook;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.norratro.config.ResourceLookup;
import com.norratro.config.impl.DefaultServiceProvider;
import com.norratro.utils.android.RuntimeLog;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedList;
import java.util.Map;
import java.util.WeakHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public final class FriendListAdapter extends ArrayAdapter {
	
	private boolean cacheEnabled = false;
	private String cacheDir;
	
	Activity activity=null;
	private ArrayList friends = null;
	
	private LinkedList queue=null;
	private ExecutorService executor=null;
	
	/**
	 * Weak keys let views the list drops be collected. The map is synchronized because pool
	 * threads read it while the UI thread writes.
	 */
	private Map pictureOwners = null;
	private Map progressOwners = null;
	
	public FriendListAdapter(Activity act, ArrayList array, boolean enableCache, String cacheDir){
		super(act.getApplicationContext(), ResourceLookup.getInstance().getResourceId(
				"layout", "ggee_dialog_friend_check"), array);
        this.activity=act;
        this.friends = array;
        this.cacheEnabled = enableCache;
        this.cacheDir = cacheDir;
        
        //download picture related variables
        pictureOwners = Collections.synchronizedMap(new WeakHashMap());
        progressOwners = Collections.synchronizedMap(new WeakHashMap());
        queue = new LinkedList();
		queue.clear();
		// Three worker threads cap how many pictures download at once.
		executor = Executors.newFixedThreadPool(3);
    }
	
	public static Bitmap downloadPicture(String fid) throws IOException{
		// A base URL ending in "/" and id "42" give <base>42/picture, so the configured base must
		// end with a separator.
		String picUrl = DefaultServiceProvider.getOutsideUrl("facebookGraphUrl")+fid+"/picture";
        return BitmapFactory.decodeStream((new URL(picUrl)).openStream());
	}
	
    /**
     * Writes a JPEG at quality 100 to cacheDir + fid only if no file exists yet, so the first
     * saved image for an id is kept. cacheDir must end with "/".
     */
    final synchronized void saveBitmap(String fid, Bitmap bitmap) throws IOException{
        if(this.cacheEnabled == true){
        	File file = new File(this.cacheDir + fid);
        	if(file.exists()==false){
	        	FileOutputStream fos = new FileOutputStream(file, true);
	        	bitmap.compress(Bitmap.CompressFormat.JPEG, 100, fos);
	        	fos.flush();
        	}
        }
    }
    /**
     * Returns null when caching is off or no file exists. When called from getView it decodes on
     * the UI thread.
     */
    final synchronized Bitmap loadCachedBitmap(String fid) throws FileNotFoundException{
    	Bitmap bmp = null;
    	if(this.cacheEnabled==true){
    		File file = new File(this.cacheDir + fid);
    		if(file.exists()==true) bmp = BitmapFactory.decodeStream(new FileInputStream(file));
    	}
    	return bmp;
    }
    
    /**
     * A request is stale when its ImageView is now recorded for no id or a different one. For
     * example, a row rebound from friend "A" to "B" makes the pending request for "A" stale.
     */
    final boolean isViewReused(PictureRequest photoToLoad) {
		String tag = (String) pictureOwners.get(photoToLoad.holder.pictureView);
		if (tag == null || !tag.equals(photoToLoad.friendId))
			return true;
		return false;
	}
    
    @Override
    public final View getView(int pos, View convertView, ViewGroup parent) {
    	final RowHolder holder;

    	View v = convertView;
    	if(convertView == null) {
    		LayoutInflater vi = (LayoutInflater)getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    		v = vi.inflate(ResourceLookup.getInstance().getResourceId("layout", "ggee_dialog_friend_check"), null);
    		TextView title = (TextView)v.findViewById(ResourceLookup.getInstance().getResourceId("id", "ggee_friend_dialog_title"));
            ImageView icon = (ImageView)v.findViewById(ResourceLookup.getInstance().getResourceId("id", "ggee_friend_dialog_icon"));
            ProgressBar progress = (ProgressBar)v.findViewById(ResourceLookup.getInstance().getResourceId("id", "ggee_friend_dialog_progress"));
            holder = new RowHolder();
            holder.nameView = title;
            holder.pictureView = icon;
            holder.progressBar = progress;
            v.setTag(holder);
        }
    	else{
    	    // A recycled row reuses the child views found when it was first inflated.
    	    holder=(RowHolder)v.getTag();
        }
    	
    	try{
        	FriendItem fitem = (FriendItem)this.friends.get(pos);
        	TextView title = holder.nameView;
            ImageView icon = holder.pictureView;
            ProgressBar progress = holder.progressBar;
            
            title.setText(fitem.name);
            // Recorded before any picture work is started, so every task created below, and any
            // older task for this view, can tell whether the row still belongs to this friend.
            pictureOwners.put(icon, fitem.id);
            progressOwners.put(progress, fitem.id);
            
            PictureRequest photoToLoad = new PictureRequest(this, fitem.id, new PictureViews(this, icon, progress));
            
            Bitmap bmp = loadCachedBitmap(fitem.id);
            if(bmp != null) {
    			ShowPictureTask showPictureTask = new ShowPictureTask(this, bmp, photoToLoad);
    			// getView runs on the UI thread, where runOnUiThread runs the task immediately.
    			activity.runOnUiThread(showPictureTask);
    		}
    		else {
    		    // The placeholder task also runs immediately on the UI thread, so the spinner is
    		    // always set before a download result can be posted.
    		    executor.submit(new DownloadPictureTask(this, photoToLoad));
    		    ShowPlaceholderTask task = new ShowPlaceholderTask(this, photoToLoad);
    		    activity.runOnUiThread(task);
    		}
        }catch(Exception e){
        	RuntimeLog.logError("FriendListAdapter getView error:"+e);
        }
    	return v;
    }
}
