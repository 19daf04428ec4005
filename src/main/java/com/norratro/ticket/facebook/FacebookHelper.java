/*
 * Turns a JSON string of feed-post parameters into an Android Bundle, and turns the data array of
 * a friends JSON object into FriendItem lists. Each bundle builder keeps only keys listed in
 * ALLOWED_KEYS, wraps privacy in a JSON object and requires version "1". Each returns 0 on success
 * or -5 on any failure; keys already put stay in the bundle when it fails. The builders differ in
 * how they treat picture: setActivityBundle keeps it as a string, setActivityBundleV3 accepts only
 * an http URL, and setActivityBundleWithPicture loads it into a Bitmap. isPhotoMode reports
 * picture-without-link input, and the list parsers return 0 or -1.
 */
package com.norratro.ticket.facebook;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;

import com.norratro.config.ServiceFacade;
import com.norratro.ticket.support.LocaleUrlResolver;
import com.norratro.utils.android.RuntimeLog;

import java.io.File;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class FacebookHelper {

	/**
	 * Whitelist of accepted parameter keys; any other key in the input JSON is skipped without
	 * error.
	 */
	private final static String[] ALLOWED_KEYS = {
		"version", "privacy", "message", "link", "name", "caption", "picture", "description"
	};

    /**
     * Copies allowed keys as strings and then validates the result. For example,
     * {"version":"1","message":"hi","name":"x"} returns 0 with only message left, because name is
     * removed when link is absent.
     */
    public static int setActivityBundle(Bundle bundle, String parameters) {
		String version = null;

    	try {
    		JSONObject object = new JSONObject(parameters);
    		Iterator<?> keys = object.keys();
    		while( keys.hasNext()){
    			String key = (String)keys.next();
    			String value = object.getString(key);

    			boolean bFind=false;
    			for (String ak : ALLOWED_KEYS) {
    				if (ak.equals(key)) {
    					bFind = true;
    					break;
    				}
    			}

    			if(bFind==true){
    				if (key.equals("version")) {
    					version = value;
    				} else if(key.equals("privacy")){
    					// A privacy value "x" is stored as the string {"value":"x"}.
    					JSONObject ps = new JSONObject();
    					ps.put("value", value);
    					bundle.putString("privacy", ps.toString());
    				} else {
		    			bundle.putString(key, value);
    				}
    			}
    		}
    	}catch(Exception e){
    		RuntimeLog.logError("setActivityBundle error:"+e);
    		// Any parse error or non-readable value aborts here with -5.
    		return -5;
    	}

    	// Check if version is specified and valid
    	if (version == null || version.equals("1") == false) {
    		// Version must be exactly the string "1"; a missing version fails even when every
    		// other key is valid.
    		RuntimeLog.logError("setActivityBundle not version key error");
    		return -5;
    	}
    	// Check if "message" or "link" exists
    	if (!bundle.containsKey("message") && !bundle.containsKey("link")) {
    		RuntimeLog.logError("setActivityBundle not mandatory key error");
    		return -5;
    	}

    	// Message must be nonempty string
    	if (bundle.containsKey("message") && bundle.getString("message").length() <= 0) {
    		// Unlike the checks above, an empty message or link fails without logging.
    		return -5;
    	}
    	// Link must be nonempty string
    	if (bundle.containsKey("link") && bundle.getString("link").length() <= 0) {
    		return -5;
    	}

    	//if link is null, delete optional args.
    	if(bundle.containsKey("link")==false){
    		// Only these three depend on link; picture and privacy are kept even without a link.
    		bundle.remove("name");
    		bundle.remove("caption");
    		bundle.remove("description");
    	}

    	return 0;
    }

    /**
     * Picture-post variant. Only version, privacy, picture and message reach the bundle, so link,
     * name, caption and description are read and dropped. There is no message or link check here,
     * so input with just version and picture returns 0.
     */
    public static int setActivityBundleWithPicture(Bundle bundle, String parameters, Activity activity) {
		String version = null;

		try {
    		JSONObject object = new JSONObject(parameters);
    		Iterator<?> keys = object.keys();
    		while(keys.hasNext()){
    			String key = (String)keys.next();
    			String value = object.getString(key);

    			boolean bFind=false;
    			for (String ak : ALLOWED_KEYS) {
    				if (ak.equals(key)) {
    					bFind = true;
    					break;
    				}
    			}

    			if(bFind==true){
    				if(key.equals("version")){
    					version = value;
    				}else if(key.equals("privacy")){
    					JSONObject ps = new JSONObject();
    					ps.put("value", value);
    					bundle.putString("privacy", ps.toString());
    				}else if(key.equals("picture")){
    					if(value.startsWith("http://")){
    						try{
        						// The download blocks the calling thread until the image is
        						// decoded. A stream that does not decode yields null, which is
        						// stored without an error.
        						HttpURLConnection conn = (HttpURLConnection)(new URL(value)).openConnection();
        						conn.setDoInput(true);
        						conn.connect();
        						InputStream is = conn.getInputStream();
        						Bitmap bmp = BitmapFactory.decodeStream(is);
        						bundle.putParcelable("picture", bmp);
        					}catch(Exception e){
        			    		RuntimeLog.logErrorWithThrowable("getImage error", e);
        			    		return -5;
        					}
    					}else{
    						// Unlike the http branch, a null local bitmap is rejected with -5.
    						Bitmap bitmap = createBitmapFromLocal(value, activity);
    						if(bitmap!=null){
    							bundle.putParcelable(key, bitmap);
    						}else{
    							RuntimeLog.logDebug("setActivityBundleV3 picture error");
    							return -5;
    						}
    					}
    				}else{
    					// Of the remaining allowed keys only message is copied; link, name,
    					// caption and description are ignored.
    					if(key.equals("message")){
    						bundle.putString(key, value);
    					}
    				}
    			}
    		}
		}catch(Exception e){
    		RuntimeLog.logError("createParameterBundlePhoto error:"+e);
    		return -5;
    	}

    	if(version==null || version.equals("1")==false){
    		RuntimeLog.logError("setActivityBundle not version key error");
    		return -5;
    	}
    	return 0;
    }

	/**
	 * Appends one FriendItem per entry of json's data array, with name and id required and
	 * installed optional. It returns -1 on the first bad entry or a missing data array, and
	 * entries added before that stay in array.
	 */
	public static int setJsonToList(ArrayList array, JSONObject json){
		try{
			RuntimeLog.logDebug("setJsonToList:"+json.toString());
			JSONArray data = json.getJSONArray("data");
	    	int cnt = (data!=null ? data.length():0);

	    	for(int i=0; i<cnt; i++){
	    		JSONObject item = data.getJSONObject(i);
	    		String name = item.getString("name");
	    		String id = item.getString("id");
	    		boolean installed = false;

	    		try{
	    			// A missing or unreadable installed value counts as not installed.
	    			installed = item.getBoolean("installed");
	    		}catch(JSONException e){
	    			//NOP. means not installed.
	    		}

	        	FriendItem fitem = new FriendItem(id, name, installed);
	        	array.add(fitem);
	    	}
    	}catch(JSONException e){
    		RuntimeLog.logError("FriendListAdapter setJsonToList error:"+e);
    		return -1;
    	}
		return 0;
	}

	/**
	 * Same parsing as setJsonToList, plus a filter. For example, callId "" with requestType 1
	 * keeps only installed friends. callId "42" with requestType -1 keeps only the entry whose id
	 * is "42".
	 */
	public static int setFilteredJsonToList(ArrayList array, JSONObject json, String callId, int requestType){
		try{
			RuntimeLog.logDebug("setJsonToList:"+json.toString());
			JSONArray data = json.getJSONArray("data");
	    	int cnt = (data!=null ? data.length():0);

	    	for(int i=0; i<cnt; i++){
	    		JSONObject item = data.getJSONObject(i);
	    		String name = item.getString("name");
	    		String id = item.getString("id");
	    		boolean installed = false;

	    		try{
	    			installed = item.getBoolean("installed");
	    		}catch(JSONException e){
	    			//NOP. means not installed.
	    		}

	    		// requestType: -1 = all friends, 1 = installed only, 0 = not installed only
	    		if((callId==null || callId.equals("")==true || callId.equals(id)==true) &&
	    				(requestType==-1 ||
	    						(requestType==1 && installed==true) ||
	    						(requestType==0 && installed==false))){
		    		FriendItem fitem = new FriendItem(id, name, installed);
		        	array.add(fitem);
	    		}
	    	}
    	}catch(JSONException e){
    		RuntimeLog.logError("FriendListAdapter setJsonToList error:"+e);
    		return -1;
    	}
		return 0;
	}

	/**
	 * Builds the path as root dir + "/" + app id + url, so url must carry its own leading
	 * separator: "/img/a.png" becomes <root>/<appId>/img/a.png. It returns null when the file is
	 * missing, fails to decode, or any step throws.
	 */
	private static Bitmap createBitmapFromLocal(String url, Activity activity){
		Bitmap bitmap = null;
		try{
			String realPath = LocaleUrlResolver.resolveRootDir(activity) + "/" + ServiceFacade.getInstance().getAppId() + url;
			RuntimeLog.logDebug("createBitmapFromLocal realPath:"+realPath);
			File file = new File(realPath);
			if(file.exists()==false){
				RuntimeLog.logDebug("file not found");
			}else{
				bitmap = BitmapFactory.decodeFile(realPath);
			}
    	}catch(Exception e){
    		RuntimeLog.logError("createBitmapFromLocal error:"+e);
    	}
    	return bitmap;
	}

	/**
	 * Only key names count, not their values: the result is true when picture is present and link
	 * is absent. Unparsable input gives false.
	 */
	static boolean isPhotoMode(String parameters){
		try{
    		JSONObject object = new JSONObject(parameters);
    		Iterator<?> keys = object.keys();
    		boolean hasLink = false;
    		boolean hasPicture = false;
    		while(keys.hasNext()){
    			String key = (String)keys.next();
    			if(key.equals("link")) hasLink = true;
    			if(key.equals("picture")) hasPicture = true;
    		}
    		if(hasLink==false && hasPicture==true){
    			RuntimeLog.logDebug("photo mode");
    			return true;
    		}
    	}catch(Exception e){
    		RuntimeLog.logError("isPhotoMode error:"+e);
    	}
    	return false;
	}

    public static int setActivityBundleV3(Bundle bundle, String parameters) {
		String version = null;

    	try {
    		JSONObject object = new JSONObject(parameters);
    		Iterator<?> keys = object.keys();
    		while( keys.hasNext()){
    			String key = (String)keys.next();
    			String value = object.getString(key);

    			boolean bFind=false;
    			for (String ak : ALLOWED_KEYS) {
    				if (ak.equals(key)) {
    					bFind = true;
    					break;
    				}
    			}

    			if(bFind==true){
    				if (key.equals("version")) {
    					version = value;
    				} else if(key.equals("privacy")){
    					JSONObject ps = new JSONObject();
    					ps.put("value", value);
    					bundle.putString("privacy", ps.toString());
    				} else if(key.equals("picture")){
    					if(value.startsWith("http://")==false){
    						//Not support
    						return -5;
    					}
		    			bundle.putString(key, value);
    				} else {
		    			bundle.putString(key, value);
    				}
    			}
    		}
    	}catch(Exception e){
    		RuntimeLog.logError("setActivityBundleV3 error:"+e);
    		return -5;
    	}

    	// Check if version is specified and valid
    	if (version == null || version.equals("1") == false) {
    		RuntimeLog.logError("setActivityBundle not version key error");
    		return -5;
    	}
    	// Check if "message" or "link" exists
    	if (!bundle.containsKey("message") && !bundle.containsKey("link")) {
    		RuntimeLog.logError("setActivityBundle not mandatory key error");
    		return -5;
    	}

    	// Message must be nonempty string
    	if (bundle.containsKey("message") && bundle.getString("message").length() <= 0) {
    		return -5;
    	}
    	// Link must be nonempty string
    	if (bundle.containsKey("link") && bundle.getString("link").length() <= 0) {
    		return -5;
    	}

    	//if link is null, delete optional args.
    	if(bundle.containsKey("link")==false){
    		bundle.remove("name");
    		bundle.remove("caption");
    		bundle.remove("description");
    	}

    	return 0;
    }
}
