/*
 * Shows a web purchase page for coins in a WebView. onCreate checks the launch and the network and
 * reads the intent extras. It then builds a form body from the access token, the locale language,
 * six IMSI characters, the service id, the coin id and the settlement type, and posts it to the
 * store's purchaseTop page. The page reports back through JsObj, registered as vividruntime: "1"
 * finishes a coin-only charge or starts a PurchasePostProcessTask, "2" finishes, and anything else
 * shows dialog 1206.
 */
package com.norratro.purchase;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.telephony.TelephonyManager;
import android.view.KeyEvent;
import android.webkit.WebView;

import com.galsanix.vividruntime.launcher.LayoutIds;
import com.galsanix.vividruntime.launcher.StringIds;
import com.galsanix.vividruntime.launcher.ViewIds;
import com.norratro.config.RegionUrls;
import com.norratro.config.ServiceFacade;
import com.norratro.utils.android.RuntimeLog;
import com.norratro.utils.noProguardInterface;
import com.norratro.utils.service.DeviceId;
import com.norratro.utils.service.ServiceConstants;
import com.norratro.utils.service.TrackingParams;

public class WebPurchaseActivity extends PurchaseActivityBase {


	private int coinId;
	private String settlementType;
	/**
	 * Set on the first back-key down and cleared on its matching up, so only a full press whose
	 * down reached this activity can ask to abort.
	 */
	private boolean backKeyPressed = false;

	String itemCode;
	String itemCoinQuantity;
	String coinQuantity;
	int itemId;
	/**
	 * Built once when the class loads, from the region's store URL.
	 */
	private static final String purchaseTopUrl = RegionUrls.getInstance().getStoreUrl(2) + "game/1.0.0/view/coin/purchaseTop.html";
	WebView webView;
	Handler handler = new Handler();
	PurchasePostProcessTask infoTask;
	boolean inProgress = false;
	/**
	 * Set by JsObj.result; while true, the page's close() call leaves the activity open.
	 */
	boolean purchaseSucceeded = false;
	boolean chargeCoinOnly = false;
	
	/**
	 * Consumes every back-key event, so the back key never finishes the activity directly; all
	 * other keys get the default handling.
	 */
	@Override
	public boolean dispatchKeyEvent(KeyEvent event) {
		boolean captured = true;
		if (KeyEvent.KEYCODE_BACK == event.getKeyCode()){
			if ( event.getAction() == KeyEvent.ACTION_DOWN && event.getRepeatCount() == 0 ) {
				backKeyPressed = true;
			} else if (KeyEvent.ACTION_UP == event.getAction() && true == backKeyPressed){
				backKeyPressed =false;
				
				if(inProgress){
					showDialog(0);
					
				} else if(null != infoTask && AsyncTask.Status.RUNNING != infoTask.getStatus()) {
					showDialog(0);
					
				}

			}

		} else {
			captured = super.dispatchKeyEvent(event);
		}

		return captured;
	}
	

	@Override
	public String getPageName() {
		return "purchase/web";
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		if (!isValidLaunch(savedInstanceState)) {
			RuntimeLog.logDebug("onCreate() FATAL ERROR OCCURRED! -> finish()");
			this.finish();
			return;
		}
		
		Intent intent = getIntent();
		
		ComponentName comp = getCallingActivity();
		if (comp != null) {
			// Closable is false only when started by ChargeCoinActivity; with no calling activity
			// the flag is left as it was, and only a closable launch clears ErrorHelper's stored
			// errors.
			setClosable(!ChargeCoinActivity.class.getName().equals(comp.getClassName()));
		}
		
		RuntimeLog.logDebug("onCreate() isDirectStarted():" + isClosable());
		if (isClosable()) {
			ErrorHelper.clear();
		}
		
		setContentView(LayoutIds.webPurchase);
		
		boolean isConnecting = TrackingParams.isNetworkConnected((ConnectivityManager)getSystemService(CONNECTIVITY_SERVICE));

		// With no network, dialog 1001 is shown and the page is never loaded.
		if (!isConnecting) {
			ErrorHelper.report(ErrorHelper.create(ErrorType.NETWORK_CONNECTION));
			showDialog(1001);
			return;
		}
		
		// A failed extract finishes with result code 2 rather than showing a dialog.
		if (!extractData(intent)) {
			ErrorHelper.report(ErrorHelper.create(ErrorType.EXTRA_INVALD));
			finishWithResultCode(2);
			return;
		}
		
		// Takes the first two characters of the locale string, e.g. "en_US" gives "en"; a shorter
		// string makes substring throw.
		String lang = getResources().getConfiguration().locale.toString().substring(0, 2);
		final TelephonyManager telManager = (TelephonyManager)this.getSystemService(Context.TELEPHONY_SERVICE);
		// Keeps the first six characters of the value from DeviceId.getImsi, which must be at
		// least that long.
		String hni = DeviceId.getImsi(telManager).substring(0, 6);
		String ctn = telManager.getLine1Number();
		// A missing line number becomes an empty string, so the ctn value below is never "null".
		if(ctn == null) ctn = "";

		
		StringBuilder builder = new StringBuilder();
		// accessToken carries getItemId() and serviceId carries getErrorType(), the values
		// extractData stored for a closable launch.
		builder.append("accessToken").append("=").append(getItemId());
		builder.append("&lang").append("=").append(lang);
		builder.append("&hni").append("=").append(hni);
		builder.append("&serviceId").append("=").append(getErrorType());
		builder.append("&coinProductId").append("=").append(coinId);
		builder.append("&payment").append("=").append(settlementType);
		
		// The phone number is only sent for settlement type "4".
		if ("4".equals(settlementType)) {
			builder.append("&ctn").append("=").append(ctn);
		}

		
		webView = (WebView) findViewById(ViewIds.webView);

		webView.getSettings().setJavaScriptEnabled(true); 

		// Exposes JsObj's public methods to the page's scripts as the global vividruntime, which
		// relies on JavaScript being enabled just above.
		webView.addJavascriptInterface(new JsObj(this), "vividruntime");

		webView.setWebViewClient(new PurchaseWebViewClient2(this, (byte) 0));
		webView.setScrollBarStyle(WebView.SCROLLBARS_INSIDE_OVERLAY);

		String postData = builder.toString();
		RuntimeLog.logDebug("REQUEST_URL=" + purchaseTopUrl);
		// Sends the form as the body of a POST; getBytes uses the platform default charset.
		webView.postUrl(purchaseTopUrl, postData.getBytes());
	}

	// Reads the launch extras; false when a required value is missing.
	private boolean extractData(Intent intent) {
		// The access token and service id are only read and required for a closable launch;
		// otherwise onCreate uses whatever getItemId and getErrorType already return.
		if (isClosable()) {
			setItemId(intent.getStringExtra("accessToken"));
			setErrorType(intent.getIntExtra("serviceId", -1));
			if (getItemId() == null || getItemId().length() == 0 || -1 == getErrorType()) {
				RuntimeLog.logError("extractData() Some extracted data is empty.");
				return false;
			}
		}

		coinId = intent.getIntExtra("coinId", -1);
		settlementType = intent.getStringExtra("settlementType");
		itemCode = intent.getStringExtra("itemCode");
		chargeCoinOnly = intent.getBooleanExtra("isChaegeCoinOnly", false);
		itemCoinQuantity = intent.getStringExtra("itemCoinQuantity");
		coinQuantity = intent.getStringExtra("coinQuantity");
		itemId = intent.getIntExtra("itemId", -1);
		RuntimeLog.logDebug("extractData() mCoinId:" + coinId + " mSettlementType:" + settlementType + " mItemCode:"
				+ itemCode + " mIsChargeCoinOnly:" + chargeCoinOnly + " mItemCoinQuantity:" + itemCoinQuantity + " mCoinQuantity:" + coinQuantity
				+ " mItemId:" + itemId);

		// -1 is the default when the coinId extra is absent, so a missing coin id, or a missing or
		// empty settlement type, fails the launch.
		if (-1 == coinId || settlementType == null || settlementType.length() == 0) {
			return false;
		}
		// An item code is only optional when just buying coins.
		if (!chargeCoinOnly && (itemCode == null || itemCode.length() == 0)) {
			return false;
		}
		return true;
	}
	

	@Override
	protected Dialog onCreateDialog(int id) {
		
		// No dialog is created once the activity is finished.
		if (isActivityFinished2()) {
			return null;
		}
		
		// Ids other than 0 keep the dialog from the base class.
		Dialog dialog = super.onCreateDialog(id);

		switch (id) {
			case 0: {
					// Abort confirmation that can't be cancelled: the positive button finishes the
					// activity, and the negative button only closes the dialog.
					final AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);
					alertDialogBuilder.setMessage(StringIds.abortConfirmMessage);
					alertDialogBuilder.setCancelable(false);
					alertDialogBuilder.setOnKeyListener(new DialogInterface.OnKeyListener() {
	        			@Override
	        			public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
	        				boolean consumed = false;
	        				// Camera and search keys are swallowed while the dialog is shown;
	        				// every other key gets the default handling.
	        				switch (keyCode) {
	        					case KeyEvent.KEYCODE_CAMERA:
	        					case KeyEvent.KEYCODE_SEARCH:
	        						consumed = true;
	        						break;
	        				}
	        				
	        				return consumed;
	        			}

	        		});
					
					alertDialogBuilder.setPositiveButton(getString(StringIds.positiveButton), new DialogInterface.OnClickListener() {
	    				@Override
	    				public void onClick(DialogInterface dialog, int which) {
	    					finish();
	    				}
	    			});

					alertDialogBuilder.setNegativeButton(getString(StringIds.negativeButton), null);
					
					dialog = alertDialogBuilder.create();
				}
				break;
		}
		
		return dialog;
	}


	/**
	 * Bridge object the page calls. It holds the activity passed in, which onCreate sets to the
	 * enclosing one, and it also reads the outer instance's fields directly.
	 */
	class JsObj implements noProguardInterface {
		final WebPurchaseActivity activity;
		JsObj(final WebPurchaseActivity activity) {
			this.activity = activity;
		}
		
		public void close() {
			RuntimeLog.logDebug("JsObj:close()");
			
			// After a successful or unexpected result, the page's close request is ignored, so
			// post-processing or the error dialog stays in charge.
			if (!this.activity.purchaseSucceeded) {
				this.activity.finish();
			}
		}
		
		public void result(String result) {
			RuntimeLog.logDebug("JsObj:result()=" + result);
			
			// "1" is success: stored purchase state is cleared, then a coin-only charge finishes
			// with an empty request id, while an item purchase runs PurchasePostProcessTask.
			if ("1".equals(result)) {
				purchaseSucceeded = true;
				RuntimeLog.logDebug("mIsPurchaseSucceeded=" + purchaseSucceeded);
				
				CoinQuantityParser.clearPurchaseState(getApplicationContext());

				if (chargeCoinOnly) {
					finishWithRequestId(new Intent(), "");
				} else {
					// The task is created and started on the handler's thread through post, not on
					// the bridge thread that calls result.
					new Thread(new Runnable() {
						@Override
						public void run() {
							handler.post(new Runnable() {
								@Override
								public void run() {
									infoTask = new PurchasePostProcessTask(WebPurchaseActivity.this, (byte) 0);
									infoTask.executeTask(new Void[0]);
								}
							});
						}
					}).start();
				}
			} else if ("2".equals(result)) {
				// "2" clears the success flag and closes the activity without a result intent.
				purchaseSucceeded = false;
				RuntimeLog.logDebug("mIsPurchaseSucceeded=" + purchaseSucceeded);
				
				activity.finish();
			} else {
				// Any other value is reported as FAILED but still sets purchaseSucceeded, so
				// close() will not finish the activity while dialog 1206 is up.
				purchaseSucceeded = true;
				RuntimeLog.logDebug("JsObj:result other");
				ErrorHelper.report(ErrorHelper.create(ErrorType.FAILED));
				showDialog(1206);
			}
		}
		
		/**
		 * Always returns an empty string; any exception from the PayPal check is only logged.
		 */
		public String getDeviceTokenForPayPal() {
			RuntimeLog.logDebug("JsObj:getDeviceTokenForPayPal()");
			try {
				if (ServiceFacade.getInstance().isPaypal()) {
					final ServiceConstants constants = new ServiceConstants();
					final Handler paypalHandler = activity.handler;
					activity.getApplicationContext();
					activity.getString(StringIds.paypalAppId);
				}
			} catch (Exception e) {
				RuntimeLog.logDebug("getDeviceTokenForPayPal error:" + e.toString());
			}
			return "";
		}
	}
}
