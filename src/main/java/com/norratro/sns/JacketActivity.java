/*
 * Shows the social jacket menu through a JacketActivityHost and decides how to leave it when a
 * game is chosen. onCreate reads the app id, title, cookie URL, post data and an optional start
 * URL from the launching intent, picks a layout from the service id and loader mode, and starts
 * the host; lifecycle calls, menu events and the back key are then passed on to that host. The
 * launch methods either hand a result code and extras back to the calling activity and finish,
 * start another activity directly, or fall back from one path to the next when starting fails.
 * Pending host parameters are sent once as the "arguments" extra and then cleared.
 */
package com.norratro.sns;

import android.content.ComponentName;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.Window;

import com.galsanix.vividruntime.launcher.LayoutIds;
import com.norratro.config.ResourceLookup;
import com.norratro.config.ServiceFacade;
import com.norratro.config.ServiceUrls;
import com.norratro.utils.ActivityBase;
import com.norratro.utils.android.PackageUtils;
import com.norratro.utils.android.RuntimeLog;
import com.norratro.utils.service.TrackerFacade;

public class JacketActivity extends ActivityBase {

	/**
	 * Created in onCreate and null before then, which is why most lifecycle callbacks check it;
	 * onCreateOptionsMenu, onOptionsItemSelected and onKeyDown use it without a check.
	 */
	JacketActivityHost jacketMenu = null;
	
    /**
     * Replaced in onCreate by the intent's appid extra; launchGame compares requested ids against
     * it.
     */
    String appId = "";
    private int layoutId;
    private String title = "";

    /**
     * Starts InstallActivity in this package by explicit component name and hands over pending
     * host parameters once; onActivityResult matches request code 65545.
     */
    void launchInstallActivity(){
    	try{
    		Intent intent = new Intent(Intent.ACTION_MAIN);
    		intent.setComponent(new ComponentName(getPackageName(), "com.norratro.ticket.avatar.InstallActivity"));
    		if( jacketMenu != null && jacketMenu.getParameters() != null ){
    			intent.putExtra("arguments", jacketMenu.getParameters());
    			jacketMenu.clearParameters();
    		}
    		startActivityForResult(intent, 65545);
    	}catch( Exception e ){
    		RuntimeLog.logException(e);
    	}
    }

    final void launchMarket(String appid){
    	try{

        	int loaderMode = PackageUtils.getLoaderMode(this,null);
        	// In loader mode 2 the store search URL for the ticket loader package base plus the
        	// app id opens in a new task; CLEAR_TASK is added only above GINGERBREAD_MR1 because
        	// that flag exists from API 11.
        	if( loaderMode == 2 ){

        		try{
        			RuntimeLog.logDebug("launchDirectRuntime appid:" + appid );

            		if( appid != null && appid.length() != 0 ){

            			String ticketLoaderPackage = PackageUtils.getTicketLoaderPackageBase(this);
            		
            			Uri u = Uri.parse(ServiceFacade.getInstance().getMarketSearchBase() 
            					+ ticketLoaderPackage + appid );

            			Intent intent = new Intent(Intent.ACTION_VIEW,u);
            			intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            			if ( Build.VERSION.SDK_INT > Build.VERSION_CODES.GINGERBREAD_MR1) {
            				intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
            			}
            			startActivity(intent);

            			// Returning here skips the result path below; a null or empty appid, or an
            			// exception while starting, falls through to it.
            			return;
            		}
        		}
    			catch(Exception e){
    				RuntimeLog.logErrorWithThrowable("launch Market error:" + e.toString(), e);
    			}
        	}
        	
			// Otherwise the caller gets result 131075 with the appid, when one is given, and this
			// activity finishes.
			Intent	intent = new Intent(Intent.ACTION_MAIN);
			if( appid != null ){
				intent.putExtra("appid", appid); 
			}
			setResult(131075,intent);
			finish();
			
		}catch( Exception e ){
			RuntimeLog.logException(e);
		}
    	
    }

    void launchGame(String appid){
    	try{
    		boolean inApp = false;
    		// When the loader mode is not 2 and the vivid launcher is in use, the caller decides:
    		// asking for this activity's own appId with no pending parameters just finishes, and
    		// any other request returns result 131078 with appid, playtype=direct and any
    		// parameters.
    		if( PackageUtils.getLoaderMode(this,null) != 2 && !ServiceFacade.isNotVividLauncher(this) ){
    			try{
    				if( appId.equals(appid) && (jacketMenu == null || jacketMenu.getParameters() == null) ){
    					finish();
    					return;
    				}
    			}catch( Exception e ){
    				RuntimeLog.logException(e);
    			}
    			Intent intent = new Intent(Intent.ACTION_MAIN);
    			if( appid != null ){
    				intent.putExtra("appid", appid);
    			}
    			intent.putExtra("playtype", "direct");
    			if( jacketMenu != null && jacketMenu.getParameters() != null ){
    				intent.putExtra("arguments", jacketMenu.getParameters());
    				jacketMenu.clearParameters();
    			}
    			setResult(131078, intent);
    			finish();
    		}
    		else if( appId.equals(appid) ){
    			RuntimeLog.logDebug("launchDirectRuntime appid:" + appid);
    			if( jacketMenu != null && jacketMenu.getParameters() != null ){
    				Intent intent = new Intent(Intent.ACTION_MAIN);
    				intent.putExtra("arguments", jacketMenu.getParameters());
    				jacketMenu.clearParameters();
    				setResult(131078, intent);
    				finish();
    			}
    			else{
    				finish();
    			}
    		}
    		else{
    			String ticketLoaderPackage = PackageUtils.getTicketLoaderPackageBase(this);
    			try{
    				Intent intent = new Intent(Intent.ACTION_VIEW);
    				// For another app a launch URI is opened; appid abc gives scheme +
    				// "://launch/abc/".
    				intent.setData(Uri.parse(ServiceFacade.getInstance().getScheme() + "://launch/" + appid + "/"));
    				intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
    				intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
    				intent.putExtra("playtype", "direct");
    				if( jacketMenu != null ){
    					String[] args = jacketMenu.getParameters();
    					String[] launchArgs = args;
    					if( args != null ){
    						// an in-app play request is not passed on to the launched game
    						for( String arg : args ){
    							if( arg.equals("playtype=inapp") ){
    								launchArgs = null;
    								// Remembered for the failure path, which tries an in-app web
    								// game before the store.
    								inApp = true;
    							}
    						}
    					}
    					if( launchArgs != null ){
    						intent.putExtra("arguments", launchArgs);
    						jacketMenu.clearParameters();
    					}
    					jacketMenu.clearParameters();
    				}
    				startActivity(intent);
    			}catch( Exception e ){
    				// Starting fails when nothing handles the URI; an inapp request then tries
    				// launchDirectWebGame first and reaches launchMarket only if that returns
    				// false, while any other request goes straight to launchMarket.
    				RuntimeLog.logDebug("not install start game :" + ticketLoaderPackage + appid);
    				if( !inApp || !launchDirectWebGame(appid) ){
    					launchMarket(appid);
    				}
    			}
    		}
    	}catch( Exception e ){
    		RuntimeLog.logException(e);
    	}
    }
    
    /**
     * Returns true only when the service id is 1, 6, 11 or 12 and TrialActivity starts; the class
     * is found by name at run time, so a lookup or start failure ends in the catch and returns
     * false.
     */
    final boolean launchDirectWebGame(String appid){
    	
		boolean ret = false;
    	try{

        	int serviceId = ServiceFacade.getInstance().getServiceId();
        	if( serviceId == 1
        	|| serviceId == 6
        	|| serviceId == 11
        	|| serviceId == 12){

        		ret = true;
        		String className = "com.norratro.webgame.TrialActivity";
        		Class<?> theCls = Class.forName(className);

				Intent intent = new Intent(this, theCls);
				intent.putExtra("appid", appid); 
				
				String tag ="";
				// For appid abc the tracked tag is "abc/start_inapp_webgame".
				tag = appid + "/" + "start_inapp_webgame";
				
				TrackerFacade.trackPageView(tag);
				
				startActivity(intent);
        		
        	}
		}catch( Exception e ){
			RuntimeLog.logErrorWithThrowable("launchDirectWebGame error",e);
			ret = false;
		}

    	return ret;
    }
    
    public String getPageName(){
    	return "to_sns";
    }
    
    /**
     * Only the install request is handled: on RESULT_OK its data is passed up as result 131079 and
     * this activity finishes, while any other result leaves the menu open.
     */
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        RuntimeLog.logDebug("onActivityResult requestCode:" + requestCode + " resultCode:" + resultCode +" data:" + data );
        switch( requestCode){
		case 65545:
        	if( resultCode == RESULT_OK ){
	            setResult(131079,data);
	            finish();
        	}
        	break;
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        RuntimeLog.logDebug("JacketActivity onCreate");

        // requestWindowFeature must come before setContentView, which runs later in this method.
        if ( ServiceFacade.getInstance().getServiceId() == 0 ){
        	requestWindowFeature(Window.FEATURE_NO_TITLE);
        }
        
        final Intent intent = getIntent();
        
        this.appId = intent.getStringExtra("appid");
        String cookieUrl = intent.getStringExtra("cookie_url");
        String addPost = intent.getStringExtra("jacket_add_post");

        this.title = intent.getStringExtra("title");

        // Service ids 0, 1, 6, 11 and 12 use the jacket layout; other ids choose by loader mode.
        if( ServiceFacade.getInstance().getServiceId() == 0
        || ServiceFacade.getInstance().getServiceId() == 1
        || ServiceFacade.getInstance().getServiceId() == 6
        || ServiceFacade.getInstance().getServiceId() == 11
        || ServiceFacade.getInstance().getServiceId() == 12
        ){

        	this.layoutId = LayoutIds.jacketLayout;
        }
        else{
        	
	        int loaderMode = PackageUtils.getLoaderMode(this.getApplication(),null);

	        int serviceId = ServiceFacade.getInstance().getServiceId();
	        if( loaderMode == 2 ){
	            // In loader mode 2 only ids 2, 3 and 10 set a layout here, looked up by resource
	            // name.
	            if( serviceId == 2
	            	|| serviceId == 3 ){
	            		this.layoutId = ResourceLookup.getInstance().getResourceId("layout", "ggee_layout_game_menu_gg");
	            }
	            else if( serviceId == 10 ){
	            		this.layoutId = ResourceLookup.getInstance().getResourceId("layout", "ggee_layout_game_menu_kg");
	            }
	        }
	        else{
	        	this.layoutId = LayoutIds.loaderLayout;
	        }
        }
	
	String urlStr = ServiceUrls.getRedirectToSocialUrl();
	
	// A start_url extra replaces the default redirect-to-social URL.
	if( intent.hasExtra("start_url") ){
		urlStr = intent.getStringExtra("start_url");
	}
	
	
	// Without jacket_add_post, the post data asks for the MYPAGE target page.
	if( addPost == null ){
		addPost = "targetPageCode=MYPAGE";
	}

	
	setContentView(layoutId);
	
	jacketMenu = new JacketActivityHost(this);
	// If startGame throws, the error is logged and the activity stays open with its layout.
	try{
		jacketMenu.startGame(this,appId,cookieUrl,title,addPost,layoutId,urlStr);
	}catch( Exception e ){
		RuntimeLog.logErrorWithThrowable("JacketMenu init error e:" + e, e);
	}

    }

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		this.jacketMenu.createOptionsMenu(this,menu,false,true,false);
		return true;
	}
	
	@Override
	public void onDestroy() {
		super.onDestroy();
		RuntimeLog.logVerbose("onDestroy()");
		
		if ( jacketMenu != null ){
			jacketMenu.onDestroy();
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
        RuntimeLog.logDebug("onKeyDown:"+ keyCode + " " + event);
		// A back key down goes to the host, and the event still continues to the default handling
		// afterwards.
		switch (keyCode) {
			case KeyEvent.KEYCODE_BACK:
			{
				jacketMenu.dispatchKeyDown(event);
				break;
			}
			default:
				break;
		}
		return super.onKeyDown(keyCode, event);
	}

	@Override
	public boolean onKeyUp(int keyCode, KeyEvent event) {
		boolean	ret	= true;
        RuntimeLog.logDebug("onKeyUp:"+ keyCode + " " + event);
		switch(keyCode)
		{
			case KeyEvent.KEYCODE_BACK:
			{
				// With a host, the back key up goes only to it and true is returned; with no host
				// the case falls through to the default handling.
				if ( jacketMenu != null ){
					jacketMenu.dispatchKeyUp(event);
					break;
				}
			}
			default:
				ret = super.onKeyUp(keyCode,event);
				break;
		}
		return ret;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Returning false lets normal menu processing continue after the host has handled the
		// item.
		this.jacketMenu.onOptionsItemSelected(this,item,title);
		return false;
	}

    public void onPause()
    {
    	super.onPause();
    	RuntimeLog.logVerbose("onPause");
    	if ( jacketMenu != null ){
    		jacketMenu.onPause();
    	}
    }
    
    public void onResume(){

    	// The tracker root tag is set from the service app id before the base class resumes.
    	TrackerFacade.setRootTag(ServiceFacade.getInstance().getAppId());

    	super.onResume();
    	RuntimeLog.logVerbose("onResume");
    	if ( jacketMenu != null ){
    		jacketMenu.onResume();
    	}
    }

    @Override
    public void onStart() {

    	super.onStart();
    	
    	RuntimeLog.logVerbose("onStart()");
		if ( jacketMenu != null ){
    		jacketMenu.onStart();
    	}
    }
    
    public void onStop(){
    	super.onStop();
    	RuntimeLog.logVerbose("onStop()");
		// Each lifecycle step reaches the host after the base class has run its own.
		if ( jacketMenu != null ){
    		jacketMenu.onStop();
    	}
    }
}
