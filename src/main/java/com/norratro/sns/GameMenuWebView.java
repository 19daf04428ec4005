/*
 * Hosts the game-menu web page in a JacketView and turns page and key events into messages on a
 * Handler owned by the caller. initialize must run before the view is used: it hands the start
 * data to the base class, keeps the handler, installs GameMenuWebViewClient and exposes a
 * GameMenuJI object to page script as vividruntime. The back key is handled here instead of by the
 * WebView: it reports the previous URL and steps back in history, or asks the user before sending
 * message 6. A touch gives the view focus so that key events reach it.
 */
package com.norratro.sns;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.webkit.WebBackForwardList;
import android.widget.ProgressBar;

import com.galsanix.vividruntime.launcher.StringIds;
import com.norratro.config.RegionUrls;
import com.norratro.utils.android.ErrorDialogs;
import com.norratro.utils.android.RuntimeLog;
import com.norratro.utils.service.TrackingParams;

public class GameMenuWebView extends JacketView {

	/**
	 * Null until initialize runs; every message sent from key handling and from the script bridge
	 * goes through it.
	 */
	Handler messageHandler;
	private String dialogTitle;
	
	public GameMenuWebView(Context context) {
		super(context);
	}
	
    /**
     * Both prefixes are static final, so they are read from the RegionUrls singleton once, when
     * the class loads.
     */
    final static String socialGameUrlPrefix1    = RegionUrls.getInstance().getSocialGameUrl(1);
    final static String socialGameUrlPrefix2    = RegionUrls.getInstance().getSocialGameUrl(2); 
    /**
     * Loads a bundled asset page; replaceLocale fills the %locale% segment for the current context
     * before loading.
     */
    final public void loadErrorPage(){
		String url = "file:///android_asset/ggee/jacket/%locale%/view/error_social.html";
		url = TrackingParams.replaceLocale(getContext(),url);
    	this.loadUrl(url);
    }
    
	public final void initialize(Handler messageHandler,String appid,
			String urlStr, String postData,ProgressBar progressBar,String dTitle) {
		super.set(messageHandler, appid, urlStr, postData, progressBar);
		
		this.messageHandler = messageHandler;
		
		this.dialogTitle = dTitle;
		
		GameMenuWebViewClient webviewclient = new GameMenuWebViewClient(this,getContext());
		this.setWebViewClient(webviewclient);
		
		// Page script calls these methods as vividruntime.footerHighlight(...) and
		// vividruntime.openTransparentView(...).
		GameMenuJI objGameMenuJI = new GameMenuJI();
        this.addJavascriptInterface(objGameMenuJI,"vividruntime");  
	}
	
    /**
     * When true, dispatchKeyEvent passes every key straight to the WebView, which turns off the
     * back-key handling below.
     */
    private boolean defaultKeyDispatch = false;
    final public void enableDefaultKeyDispatch(boolean enable){
    	defaultKeyDispatch = enable;
    }

    /**
     * The back key goes back in the page history, or asks whether to close the view.
     */
    public boolean dispatchKeyEvent(KeyEvent event) {
        if(defaultKeyDispatch){
            return super.dispatchKeyEvent(event);
        }
        RuntimeLog.logDebug("GameMenuWebView dispatchKeyEvent:"+event.getKeyCode() + " " + event);
    	switch (event.getKeyCode()) {
    	case KeyEvent.KEYCODE_BACK:

    		if( event.getAction() == KeyEvent.ACTION_DOWN ){
    			
    	    	// Tracking starts only on the first down event (repeat count 0), so holding the
    	    	// key does not restart it; the action runs on the matching up event.
    	    	if( event.getRepeatCount() == 0 ){
    	    		mBackKeyTracking = true;
    	    	}
    		}
    		
    		if( event.getAction() == KeyEvent.ACTION_UP){
    			// An up event without a tracked down is ignored but still consumed.
    			if( mBackKeyTracking ){
    				mBackKeyTracking = false;
    				
    				// History is used only when there is a previous entry and no load error is
    				// recorded; otherwise the close dialog is shown.
    				if(canGoBack() && ! mReceivedError ){
        				
        				WebBackForwardList backForwardList = copyBackForwardList();
        				// The entry before the current one is the page goBack will show; with
        				// current index 3, the URL at index 2 is sent in message 393219 before
        				// navigating.
        				int lastIndex = backForwardList.getCurrentIndex() - 1;
        				String lastUrl = backForwardList.getItemAtIndex(lastIndex).getUrl();

        				RuntimeLog.logDebug("dispatchKeyEvent() lastUrl:" + lastUrl );
        				
        				Message msg = messageHandler.obtainMessage(393219, lastUrl);
        				messageHandler.sendMessage(msg);
        				
        				RuntimeLog.logDebug("dispatchKeyEvent() goBack()");
        				goBack();
    				}
    				else{

    					AlertDialog.Builder  alert;
    					String posiStr;
    					String negaStr;
    					DialogInterface.OnClickListener listener;
    					try{
    						
    						// Only the positive button sends a message (code 6, no payload); the
    						// negative button has no listener and just closes the dialog.
    						listener=new DialogInterface.OnClickListener() {
    							public final void onClick(DialogInterface dialog,int which) {
    								RuntimeLog.logDebug("onClick:"+ which);

    								switch( which ) {
    								case DialogInterface.BUTTON_POSITIVE:
    								{
    									Message msg = messageHandler.obtainMessage(
    											6,null );
    									messageHandler.sendMessage(msg );
    									break;
    								}
    								default:break;
    								}
    							}
    						};

    						alert = new AlertDialog.Builder(getContext());
    						ErrorDialogs.applyKeyBlock(alert);

    						posiStr = getContext().getString(StringIds.positiveLabel);					
    						negaStr = getContext().getString(StringIds.negativeLabel);

    						// Not cancelable, so the dialog stays until the user picks a button.
    						alert.setCancelable(false);
    						alert.setTitle(dialogTitle);
    						alert.setMessage(getContext().getString(StringIds.confirmMessage));

    						alert.setPositiveButton(posiStr, listener);
    						alert.setNegativeButton(negaStr, null);
    						alert.show();
    					}
    					catch(Exception e){
    					}
    				}
    			}
    		}

    		break;
    	default:
            return super.dispatchKeyEvent(event);
    	}

    	// Back events, both down and up, are always consumed here; other keys go to the WebView.
    	return true;
    }
    
    public boolean onTouchEvent(MotionEvent  event) {

		try{
			// ACTION_MASK strips the pointer-index bits before comparing; taking focus on touch
			// lets this view receive the back key.
			if( (event.getAction() & MotionEvent.ACTION_MASK) == MotionEvent.ACTION_DOWN ){
				
				if( this.isFocused() == false ){
					this.requestFocus();
				}
			}
		}
		catch(Exception e){
			RuntimeLog.logError("onTouchEvent e:" + e.toString());
		}
    	
		// The event always reaches the WebView afterwards, even if the focus step threw.
		return super.onTouchEvent(event);
    }


	/**
	 * Each method only posts a message, so the work it starts runs on the handler's thread and not
	 * on the script's calling thread.
	 */
	public class GameMenuJI extends JacketView.JI{
		public GameMenuJI(){
			super();
		}
		
		//Javascriptの側から呼ばれる、呼んで問題ないもの
		public void footerHighlight(){

			RuntimeLog.logDebug("GameMenuJI footerHighlight()");
			
			// Code 393218 with a null payload; the overload below sends the same code with the URL
			// as its payload.
			Message msg = GameMenuWebView.this.messageHandler.obtainMessage(393218,null);
			GameMenuWebView.this.messageHandler.sendMessage(msg);
		}

		//指定されているURLと一致するタブをハイライト
		public void footerHighlight(String url){

			RuntimeLog.logDebug("GameMenuJI footerHighlight() url:" + url);
			
			Message msg = GameMenuWebView.this.messageHandler.obtainMessage(393218,url);
			GameMenuWebView.this.messageHandler.sendMessage(msg);
		}
		
		//指定されているURLを次のViewで開く
		public void openTransparentView(String url){
			
			RuntimeLog.logDebug("GameMenuJI openTransparentView() url:" + url);
			
			// Code 458754 carries the URL as its payload.
			Message msg = GameMenuWebView.this.messageHandler.obtainMessage(458754,url);
			GameMenuWebView.this.messageHandler.sendMessage(msg);
		}
		
	}    
    
    boolean localMenuOpen = false;
    /**
     * Sets the package-visible localMenuOpen flag and logs it.
     */
    protected void openLocalMenu(){
    	RuntimeLog.logDebug("openLocalMenu ******");
    	this.localMenuOpen = true;
    }
    
    boolean loadFailed = false;
    private boolean contentReady = false;

    /** Set once a page has finished: from then on a new page start closes the drawer. */
    final void setPageLoaded(boolean loaded) {
    	loadFailed = loaded;
    }

    final void setContentReady(boolean ready) {
    	contentReady = ready;
    }
}
