/*
 * Hosts a JavaScript-enabled WebView page and connects it to the native app. Every constructor
 * runs init(), which installs the view client, the chrome client and the JI bridge under the name
 * vividruntime. set() must follow: it stores the handler, app id, orientation and cookie url, sets
 * the user agent and DOM storage, and builds the POST body that loadUrlAddData() sends. Most
 * bridge calls from page script become Handler messages for whoever owns mHandler. _command
 * instead runs a SocialGameBridgeTask whose callbacks reload the page, report an error or block on
 * a LoginWaiter until the view is shown again.
 */
package com.norratro.sns;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.telephony.TelephonyManager;
import android.text.ClipboardManager;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.CookieSyncManager;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;
import android.widget.Toast;

import java.io.BufferedReader;
import java.io.InputStreamReader;

import org.apache.http.util.EncodingUtils;

import com.norratro.config.RegionUrls;
import com.norratro.config.ServiceFacade;
import com.norratro.utils.SnsProvider;
import com.norratro.utils.WebViewCacheClient;
import com.norratro.utils.android.InviteDialog;
import com.norratro.utils.android.LoadingView;
import com.norratro.utils.android.LoginWaiter;
import com.norratro.utils.android.RuntimeLog;
import com.norratro.utils.noProguardInterface;
import com.norratro.utils.service.DeviceId;
import com.norratro.utils.service.SessionCookies;
import com.norratro.utils.service.TrackingParams;
import com.norratro.utils.service.UrlLauncher;

public class JacketView extends WebView {
	/**
	 * The error page URL still contains the %locale% token of URL_LOCAL_ADDRESS. The forward
	 * reference compiles because both fields are compile-time string constants.
	 */
	private static final String URL_ERROR = JacketView.URL_LOCAL_ADDRESS + "view/error.html";
	
	private JacketWebChromeClient mWebChromeClient;
	Handler mHandler;
	String mAppID;
	private String mOrientation;
	private String mCookieurl;
	private String mPostdata;

    private ProgressBar mProgressBar = null;
    
    private WebViewCacheClient mWebViewClientBase;
    
    LoginWaiter loginWaiter = null;
    private String mUserAgent;

	/**
	 * Set only by a first, non-repeated back-key down, so a back-key up whose down went elsewhere
	 * is ignored.
	 */
	protected boolean mBackKeyTracking = false;
	/**
	 * When true, the back key closes the Activity even if history exists, so the user is not sent
	 * back into a failed page.
	 */
	protected boolean mReceivedError = false;
	public void setReceivedError(boolean b) {
		mReceivedError = b;
	}
	
	protected static final String URL_LOCAL_ADDRESS = "file:///android_asset/ggee/jacket/%locale%/";
	private static final int PROGRESSBAR_VISIBLE_THRESHOLD_DEFAULT = 36;
	private Activity mActivity;
	private String mAddPostdata="";
	
    SnsProvider mJSCommandInterface;
	
    final Activity getActivity() {
    	return mActivity;
    }
    
	public JacketView(Context context) {
		super(context);
		this.init();
	}
	protected void openLocalMenu() {
	}
	public JacketView(Context context, AttributeSet attrs) {
		super(context, attrs);
		this.init();
	}

	public JacketView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		this.init();
	}
	
    /**
     * Appends a fixed path to the region URL and passes that origin and mCookieurl to
     * SessionCookies.copyKey. Any exception is printed and swallowed so that set() carries on.
     */
    private void setJacketCookie(){
            RuntimeLog.logDebug("Jacket setJacketCookie start");
        try{
            String tmpOrigin = RegionUrls.getInstance().getJacketUrl(2);
            tmpOrigin = tmpOrigin + "jacket/1.0.0/view/";
            SessionCookies.copyKey(tmpOrigin, this.mCookieurl);
        }catch(Exception e){
            e.printStackTrace();
        }
    }
	@Override
	public boolean dispatchKeyEvent(KeyEvent event) {
		RuntimeLog.logDebug("JacketWebView dispatchKeyEvent:"+event.getKeyCode()+" "+event);
		switch(event.getKeyCode()) {
		case KeyEvent.KEYCODE_BACK:
			// A long press gives a first down with repeat count 0 and then later downs with counts
			// 1, 2 and so on. Only that first down starts tracking.
			if(event.getAction() == KeyEvent.ACTION_DOWN && event.getRepeatCount() == 0) {
				mBackKeyTracking = true;
			}
			if(event.getAction() == KeyEvent.ACTION_UP && mBackKeyTracking) {
				mBackKeyTracking = false;
				// With no history, or after an error flag, the host context is cast to Activity
				// and finished. A context that is not an Activity throws ClassCastException, which
				// is caught and ignored.
				if(!canGoBack() || mReceivedError){
					try {
						((Activity)getContext()).finish();
					} catch(Exception e) {
					}
				} else {
					RuntimeLog.logDebug("goBack");
	            	goBack();
				}
			}
			// Back-key events are always consumed, so the WebView's own back handling never runs.
			return true;
		default:
			return super.dispatchKeyEvent(event);
		}
	}
	
	@Override
	public void goBack() {
	    // Switches the cache-aware client into cache mode before going back, so the earlier page
	    // can be served from cache. It is skipped when the installed client was not a
	    // WebViewCacheClient.
	    if(mWebViewClientBase!=null)mWebViewClientBase.enableCacheMode(this);
		super.goBack();
	}
	/**
	 * Runs from every constructor. It must finish before set(), because set() uses
	 * mWebChromeClient, which is only created here.
	 */
	public void init() {
		mReceivedError = false;
		{
			JacketWebViewClient jacketWebView = new JacketWebViewClient(this,this.getContext());
			setWebViewClient(jacketWebView);
		}
		setScrollBarStyle(View.SCROLLBARS_INSIDE_OVERLAY);
		WebSettings webSettings = getSettings();
		RuntimeLog.logDebug("JacketWebView setting");
		 //   ③WebViewの設定
    	// Javascriptを許可
    	webSettings.setJavaScriptEnabled(true);
    	// Zoomを許可しない
    	webSettings.setSupportZoom(false);

        webSettings.setAppCacheEnabled(true);
        // -1 is WebSettings.LOAD_DEFAULT.
        webSettings.setCacheMode(-1);
    	
		RuntimeLog.logDebug("JacketWebView setting end");
		
		// The default provider returns a new SocialGameBridgeTask on each call, so every _command
		// gets its own task. setJSCommandInterface can replace this provider.
		mJSCommandInterface = new SnsProvider() {
			public final SocialGameBridgeTask getSnsProfile() {
				return new SocialGameBridgeTask();
			}
		};
		this.addJavascriptInterface(new JI(this), "vividruntime");
		 //   ④WebChormeClientの設定
	    this.mWebChromeClient = new JacketWebChromeClient();
	    // The chrome client starts with a threshold of 36 until setProgressbarVisibleThreshold
	    // changes it.
	    this.mWebChromeClient.setThreshold(PROGRESSBAR_VISIBLE_THRESHOLD_DEFAULT);
	    this.setWebChromeClient(this.mWebChromeClient);
	    this.requestFocus();
	}

	public void loadAssetsErrorPage(String url, String failingUrl) {
		try {
			// 22 = length of "file:///android_asset/", leaving the asset path
			BufferedReader reader = new BufferedReader(new InputStreamReader(this.getResources().getAssets().open(url.substring(22)), "UTF-8"));
			String line;
			StringBuilder source = new StringBuilder();
			while ((line = reader.readLine()) != null) {
				source.append(line).append("\n");
			}
			this.loadDataWithBaseURL(url, source.toString(), "text/html", "UTF-8", failingUrl);
		} catch (Exception e) {
			RuntimeLog.logDebug("onReceivedError() e:" +e.toString() );
		}
	}

	/**
	 * POSTs mPostdata, plus "&" and mAddPostdata when the extra part is non-empty. For example,
	 * mPostdata "applicationId=abc&vh=1…" with extra "x=1" sends "applicationId=abc&vh=1…&x=1".
	 * Any exception, including one from a null extra, is logged and the load is dropped.
	 */
	public void loadUrlAddData(String url) {
		RuntimeLog.logDebug("loadUrl url:"+url);
		try {
			String data = mPostdata;
			if(mAddPostdata.length()>0) {
				data += "&"+mAddPostdata;
			}
			RuntimeLog.logDebug("post data:"+data);
			super.postUrl(url, EncodingUtils.getBytes(data,"BASE64"));
		} catch(Exception e){
			RuntimeLog.logDebug("wrong url: " + e.getMessage());
		}
	}

	@Override
	protected void onVisibilityChanged(View changedView, int visibility) {
		super.onVisibilityChanged(changedView, visibility);
		// Becoming visible releases a thread blocked in onTokenChecked's LoginWaiter.await(),
		// passing it true.
		if (visibility == View.VISIBLE) {
			try {
				if (this.loginWaiter != null) {
					this.loginWaiter.signal(true);
				}
			} catch(Exception e){
			}
		}
	}

	/**
	 * Must run before loadUrlAddData, which posts the mPostdata built here. orientation must not
	 * be null, because equals is called on it.
	 */
	public void set(final Handler handler,final String appId,final String orientation,final String cookieurl, ProgressBar progressbar) {
		this.mHandler = handler;
		this.mAppID = appId;
		this.mOrientation = orientation;
		this.mCookieurl = cookieurl;
		this.mProgressBar = progressbar;
		this.mWebChromeClient.setProgressView(this.mProgressBar);
		TelephonyManager telephonyManager = (TelephonyManager)this.getContext().getSystemService(Context.TELEPHONY_SERVICE);
        mUserAgent = TrackingParams.getUserAgent();
		RuntimeLog.logDebug("userAgent :" + mUserAgent);
        getSettings().setUserAgentString(mUserAgent);
        setJacketCookie();

		//LocalStorage対応
		String localStoragePath = Environment.getExternalStorageDirectory().getPath() 
		            + "/Android/data/" + this.getContext().getPackageName() + "/files/localstorage";
		RuntimeLog.logDebug("LocalStorage: " + localStoragePath);
	    getSettings().setDomStorageEnabled(true);
	    getSettings().setDatabasePath(localStoragePath);
	    String vhValue ="";
	    // Only the exact string "portrait" gives vh=1. Any other value, such as "landscape" or
	    // "PORTRAIT", gives vh=2.
	    if(mOrientation.equals("portrait")) vhValue="1";
	    else vhValue="2";
        // Example with appId "abc", orientation "landscape" and package p.q:
        // "applicationId=abc&vh=2&packageName=p.q&" followed by the tracking query, then the imsi
        // and imei values.
        mPostdata =		
			        "applicationId=" + mAppID +
			        "&vh=" + vhValue +
					"&packageName=" + this.getContext().getPackageName() +
					"&" +TrackingParams.getQuery() +
	                ("&imsi=" + DeviceId.getImsi(telephonyManager)) +
	                ("&imei=" + DeviceId.getDeviceId(getContext()));
	}
	public void setActivity(Activity a) {
		this.mActivity = a;
	}

	public void setAddPostData(String data) {
		mAddPostdata = data;
	}
	
	public void setJSCommandInterface(SnsProvider commander) {
		mJSCommandInterface = commander;
	}

	public void setProgressbarVisibleThreshold(int threshold) {
		RuntimeLog.logDebug("setProgressbarVisibleThreshold() threshold:"+threshold);
		mWebChromeClient.setThreshold(threshold);
	}

	public void setTransmissionBgView(View view) {
		mWebChromeClient.setBackgroundView(view);
	}

	@Override
	public void setWebViewClient(WebViewClient webViewClient){
	    // Remembers the client only when it is cache-aware. Installing any other client leaves the
	    // earlier reference in place for goBack.
	    if(webViewClient instanceof WebViewCacheClient){
	        mWebViewClientBase = (WebViewCacheClient)webViewClient;
	    }
	    super.setWebViewClient(webViewClient);
    }
	public void visibleAnimation() {
		RuntimeLog.logDebug("start visibleAnimation");
		setVisibility(View.VISIBLE);
	}

	/**
	 * Bridge object exposed to page script as vividruntime. Its public methods are called on
	 * WebView's JavaScript thread, not the UI thread, which is why most of them hand work to
	 * mHandler.
	 */
	public class JI implements noProguardInterface {
	        final JacketView jacketView;
		SocialGameCallback mCompleteListener;
		public JI() {
			this(JacketView.this);
		}
		public JI(JacketView view) {
			jacketView = view;
		        // One listener is shared by every _command task created through this bridge.
		        this.mCompleteListener = new SocialGameCallback() {
			        public final void onResult(String msg) {
			        	RuntimeLog.logDebug("onComplete msg:"+msg);
			        	if(msg != null) {
			        			        	// A non-null result is loaded as the next URL in this
			        			        	// view.
			        			        	jacketView.loadUrl(msg);
			        	}
				}
				public final void onError() {
				    // Releases a waiting onTokenChecked thread with false and clears the field, so
				    // onVisibilityChanged will not signal it again.
				    if(jacketView.loginWaiter != null) {
				    	jacketView.loginWaiter.signal(false);
				    	jacketView.loginWaiter = null;
				    }
				}
				public final void onTrialUnsupported() {
					jacketView.mHandler.sendMessage(jacketView.mHandler.obtainMessage(524289));
				}
				public final void onTokenChecked() {
				    // Blocks the calling thread until onVisibilityChanged or onError signals. The
				    // field is cleared afterwards so a later visibility change finds nothing to
				    // signal.
				    jacketView.loginWaiter = new LoginWaiter();
				    jacketView.loginWaiter.await();
				    jacketView.loginWaiter = null;
				}
			};
		}
		public void _command(String msg) {
			RuntimeLog.logDebug("postMessage msg:"+msg);
			// Each command gets a fresh task from the current provider. The task receives the raw
			// message together with the app id, view, handler and Activity.
			SocialGameBridgeTask service = jacketView.mJSCommandInterface.getSnsProfile();
			service.setCallback(this.mCompleteListener);
			service.execute(msg, jacketView.mAppID,jacketView,jacketView.mHandler,jacketView.getActivity());
		}
		public void jacket_browserLaunch(String uri_name) {
			RuntimeLog.logDebug("jacket_browserLaunch uri_name:" + uri_name);
			Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(uri_name));
			try {
				jacketView.getContext().startActivity(intent);
			} catch (Exception e) {
				RuntimeLog.logErrorWithThrowable("jacket_browserLaunch url:"+uri_name,e);
			}
		}
		
		public int jacket_displayHeight() {
			return jacketView.getHeight();
		}
		
		public int jacket_displayWidth() {
			return jacketView.getWidth();
		}
		
		/**
		 * Reads the app id from ServiceFacade, not the mAppID given to set().
		 */
		public String jacket_getAppId() {
		    return ServiceFacade.getInstance().getAppId();
		}
		
		/**
		 * Always returns an empty string. A type that is not a number throws
		 * NumberFormatException, which is caught and logged.
		 */
		public String jacket_getAppInfo(String type) {
			RuntimeLog.logDebug("jacket_getAppInfo:"+type);
			try {
	            switch (Integer.parseInt(type)) {
	            case 1:
	            	jacketView.getContext();
	            	RuntimeLog.logDebug("getAppInfo");
	                break;
	            default:
			    RuntimeLog.logWarning("unknown type:"+type);
	            }
			} catch (Exception e) {
				RuntimeLog.logDebug("jacket_getAppInfo error e:"+e.toString());
			}
			return "";
		}
		
		public String jacket_getHhid() {
			return DeviceId.getHashedDeviceId(jacketView.getContext(),jacketView.mAppID);
		}
		
		public int jacket_getRuntimeVersion() {
			int versionCode = 0;
			try {
				// Returns 0 if the version code cannot be read.
				versionCode = TrackingParams.getVersionCode();
			} catch (Exception e) {
				RuntimeLog.logError("jacket_getRuntimeVersion error:"+ e.toString());
			}
			return versionCode;
		}
		
		public void jacket_initializeApp() {
			RuntimeLog.logDebug("jacket_initializeApp");
			try {
				// Message objects are read on mHandler's thread. The what codes used in this
				// bridge are interpreted by the handler's owner.
				jacketView.mHandler.sendMessage(jacketView.mHandler.obtainMessage(327686, null));
			} catch (Exception e) {
			}
		}
		
		public void jacket_launchApp(String apitype, String url) {
			RuntimeLog.logDebug("jacket_launchApp name:" + apitype + " url:" + url);
			// The api type and url travel together as a two-element String array in the message
			// obj.
			String[] msgobj = {apitype,url};
			Message msg = jacketView.mHandler.obtainMessage(327685, msgobj);
			jacketView.mHandler.sendMessage(msg);
		}
		
		public void jacket_launchGameByID(String appId) {
			RuntimeLog.logDebug("jacket_launchGameByID appid:"+appId);
			
			Message msg = jacketView.mHandler.obtainMessage(2, appId);
			jacketView.mHandler.sendMessage(msg);
		}
		
		public void jacket_launchURL(final String url) {
			// The launch is posted so that it runs on mHandler's thread rather than the bridge
			// thread.
			jacketView.mHandler.post(new Runnable() {
				public void run() {
					new UrlLauncher(jacketView.getContext(),0).launch(url);
				}
			});
		}

		public void jacket_screenshotTake() {
			try {
			}catch(Exception e) {
			}
		}
		
		public void jacket_screenshotUpload() {
			try {
			}catch(Exception e) {
			}
		}
		
		public void jacket_setClipboardText(String text) {
			try{
				// The text is handed to a LoadingView built on mHandler. The clipboard write
				// happens in its onComplete callback, which casts the object it receives back to
				// String.
				LoadingView view = new LoadingView(jacketView.mHandler,text);
				view.setCallback(new InviteDialog() {
					public void onComplete(Object obj) {
						ClipboardManager cm = (ClipboardManager)jacketView.getContext().getSystemService(Context.CLIPBOARD_SERVICE);
						cm.setText((String)obj);
					}
				});
				view.start();
			} catch(Exception e) {
			}
		}
		
		public void jacket_setLaunchParameter(String str) {
			try {
				jacketView.mHandler.sendMessage(jacketView.mHandler.obtainMessage(327684, str));
			} catch (Exception e) {
			}
		}
		public void jacket_setTrialLaunchParameter(String str) {
			try {
				jacketView.mHandler.sendMessage(jacketView.mHandler.obtainMessage(327687, str));
			} catch (Exception e) {
			}
		}
		public void jacket_showToast(String text) {
			try{
				// Shows the toast in the same way as jacket_setClipboardText: through a
				// LoadingView callback that casts its object to String.
				LoadingView view = new LoadingView(jacketView.mHandler,text);
				view.setCallback(new InviteDialog() {
					public void onComplete(Object obj) {
						Toast.makeText(jacketView.getContext(), (String)obj, Toast.LENGTH_LONG).show();
					}
				});
				view.start();
			} catch(Exception e) {
			}
		}
		
		public void jacket_storeLaunch(String appId) {
			RuntimeLog.logDebug("jacket_storeLaunch appid:"+appId);
			
			Message msg = jacketView.mHandler.obtainMessage(3, appId);
			jacketView.mHandler.sendMessage(msg);
		}
		
		public void jacket_syncCookie() {
			try {
				// getInstance throws IllegalStateException until createInstance has been called,
				// so the first sync creates the manager.
				CookieSyncManager.getInstance();
			} catch(IllegalStateException e) {
				CookieSyncManager.createInstance(jacketView.getContext());
			}
			CookieSyncManager.getInstance().sync();
		}

		// viewManager
		public void jacket_viewAdd(String v, int x, int y, int w, int h, boolean vs) {
			// not implement
		}
		

		public void jacket_viewLoadUrl(String v, String u) {
			// not implement
		}


		public void jacket_viewRemove(String v) {
			RuntimeLog.logDebug("jacket_viewRemove");
			Message msg = jacketView.mHandler.obtainMessage(6, null);
			jacketView.mHandler.sendMessage(msg);
		}

		public void jacket_viewSetLayout(String v, int x, int y, int w, int h) {
			// not implement
		}

		public void jacket_viewSetVisibility(String v, boolean vs) {
			// not implement
		}

		
		// ticketManager
		
		public void ticket_openLocalMenu(boolean isLocal) {
			RuntimeLog.logDebug("ticket_openLocalMenu:"+isLocal);
			if(isLocal) {
				jacketView.openLocalMenu();
				jacketView.mHandler.sendMessage(jacketView.mHandler.obtainMessage(327682, null));
			}
		}
	}
}
