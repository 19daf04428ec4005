/*
 * Lets the user pick a payment method and a coin package, then hands the purchase to a payment
 * activity chosen by the method id. onCreate checks the launching intent extras, shows a loading
 * layout and starts a PanelView task. initViews builds the real layout from paymentMethods and
 * coinPackages, where coinPackages holds one package list per payment method at the same index.
 * Dialogs 0 and 1 change the selected method and package, and onClick forwards the choice through
 * an intent whose result onActivityResult maps to finishing or to restoring the screen. A
 * PurchaseListener registered with PurchaseManager keeps the shown coin balance current.
 */
package com.norratro.purchase;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.galsanix.vividruntime.launcher.LayoutIds;
import com.galsanix.vividruntime.launcher.ResourceIds;
import com.galsanix.vividruntime.launcher.StringIds;
import com.galsanix.vividruntime.launcher.ViewIds;
import com.norratro.api.CoinPackage;
import com.norratro.api.PaymentMethod;
import com.norratro.config.ServiceFacade;
import com.norratro.utils.android.PackageUtils;
import com.norratro.utils.android.RuntimeLog;
import com.norratro.utils.service.SessionStore;
import com.norratro.utils.service.TrackerFacade;

import java.io.IOException;
import java.util.ArrayList;
import java.util.LinkedList;

public class ChargeCoinActivity extends PurchaseActivityBase	implements View.OnClickListener {
	

	/**
	 * Holds each image view given an item bitmap, so onDestroy can recycle those bitmaps; the raw
	 * list means entries are cast back to ImageView.
	 */
	private LinkedList imageViews = new LinkedList();
    /**
     * Created while the activity is constructed, so runnables posted to it run on that thread and
     * may update views.
     */
    Handler handler = new Handler();   
    /**
     * Read from the isChaegeCoinOnly extra; when true the item data block is hidden and the
     * coins-only title and message are shown instead.
     */
    private boolean isChargeCoinOnly = false;
	private String itemCoinQuantity;	
	private String itemName;
	private String itemDetail;
	
	
	private Button cancelButton;
	private Button purchaseButton;
	private TextView helpView;
	private TextView termsView;	

	/**
	 * Taken from the itemId extra, -1 when absent, and forwarded unchanged to whichever payment
	 * activity is started.
	 */
	private int itemId2;
	
	/**
	 * Precondition: paymentMethods and coinPackages each hold at least one entry, since index 0 of
	 * both is read without checks.
	 */
	protected final void initViews() {
		if (isPortrait()) setContentView(LayoutIds.chargeCoinPortrait); else setContentView(LayoutIds.chargeCoinLandscape);
		
		//add data
		try{
			if(isChargeCoinOnly){
				LinearLayout dataLayout = (LinearLayout) findViewById(ViewIds.itemDataLayout);
				dataLayout.setVisibility(View.GONE);
				findViewById(ViewIds.chargeCoinOnlyTitle).setVisibility(View.VISIBLE);
				findViewById(ViewIds.chargeCoinOnlyMessage).setVisibility(View.VISIBLE);
			}else{
				// A null or empty image path skips decoding and shows the no-image placeholder.
				String imageUrl = resolveImagePath(itemCode);
				if(imageUrl != null && imageUrl.length() != 0){
					imageViews.add((ImageView)findViewById(ViewIds.itemImage));
					Bitmap bitmap = null;
			        String assetPath = PackageUtils.getAssetPath(imageUrl);
			        
			        // Three sources are tried in order: a packaged asset, bytes cached in
			        // SessionStore under the same path, then the path as a local file; each is
			        // tried only while bitmap is still null.
			        if (assetPath != null) {
			        	AssetManager am = getResources().getAssets();
			        	try {
			        		bitmap = BitmapFactory.decodeStream(am.open(assetPath));
			        	} catch (IOException e) {
			        		// A failed asset read leaves bitmap null, so the SessionStore source
			        		// is tried next.
			        		e.printStackTrace();
			        	}
			        }
			        
			        if (bitmap == null) {
			        	byte[] buf = SessionStore.getBytes(imageUrl);
			        	if (buf != null)
			        		bitmap = BitmapFactory.decodeByteArray(buf, 0, buf.length);
			        }
			        
			        if (bitmap == null) {
			        	bitmap = BitmapFactory.decodeFile(imageUrl);
			        }
			        
			        // Exactly one of the item image and the no-image placeholder ends up visible.
			        if (bitmap != null) {
			        	((ImageView)imageViews.getLast()).setImageBitmap(bitmap);
			        	findViewById(ViewIds.itemNoImage).setVisibility(View.GONE);
			        } else {
			        	((ImageView) imageViews.getLast()).setVisibility(View.GONE);
			        	findViewById(ViewIds.itemNoImage).setVisibility(View.VISIBLE);
			        }
				} else {
			        findViewById(ViewIds.itemImage).setVisibility(View.GONE);
			        findViewById(ViewIds.itemNoImage).setVisibility(View.VISIBLE);
			    }				
				((TextView) findViewById(ViewIds.itemName)).setText(itemName);
				((TextView) findViewById(ViewIds.itemDetail)).setText(itemDetail);
				((TextView) findViewById(ViewIds.itemCoinQuantity)).setText(String.format(getString(StringIds.itemCoinQuantityFormat), itemCoinQuantity));
				((TextView) findViewById(ViewIds.coinBalance)).setText(String.format(getString(StringIds.coinBalanceFormat), coinBalance));				
			}
		}catch(Exception e){
			RuntimeLog.logErrorWithThrowable("add item data error", e);
		}

		//init settlements
		settlementAdapter = new ArrayAdapter<String>(this, LayoutIds.selectDialogItem);
		// One adapter entry per method in list order, so an adapter position is also the index
		// into paymentMethods and coinPackages.
		for (PaymentMethod method : (ArrayList<PaymentMethod>) paymentMethods) {
			settlementAdapter.add(method.getName());
		}
		
		settlementButton = (Button) findViewById(ViewIds.settlementButton);  
		
		// The first method is selected by default, matching the item 0 checked when dialog 0 is
		// built.
		String paymentMethodName = (String) settlementAdapter.getItem(0);
    	settlementButton.setText(paymentMethodName);	
    	settlementButton.setOnClickListener(this);
		settlementType = ((PaymentMethod) paymentMethods.get(0)).getId();
		selectedSettlementIndex = 0;
		
		// The method selector row is shown only when there is more than one method to choose from.
		if(settlementAdapter.getCount() > 1){
			((LinearLayout)findViewById(ViewIds.settlementLayout)).setVisibility(View.VISIBLE);
		}
		// Must run after selectedSettlementIndex is set, because it reads the package list at that
		// index.
		initCoinPackages();
		// This local shadows the coinBalance field; it refers to the item info label, which is
		// hidden in coins-only mode.
		TextView coinBalance = (TextView) findViewById(ViewIds.itemInfoLabel);
		if (isChargeCoinOnly) {
			coinBalance.setVisibility(View.GONE);
		}
		
		cancelButton = (Button) findViewById(ViewIds.cancelButton);
		cancelButton.setOnClickListener(this);

		purchaseButton = (Button) findViewById(ViewIds.purchaseButton);
		purchaseButton.setOnClickListener(this);
		
		helpView = (TextView) findViewById(ViewIds.helpLink);
        helpView.setOnClickListener(this);
        // The help link stays visible only on Google Play when getErrorType() is 1 and the device
        // language is Japanese; for example, Google Play with language en hides it.
        if (ServiceFacade.getInstance().getMarketName().equals("Google Play")) {
        	purchaseButton.setText(StringIds.googlePlayPurchase);
        	if (getErrorType() != 1
        			|| !getResources().getConfiguration().locale.getLanguage().equals("ja")) {
	        	helpView.setVisibility(View.GONE);
        	}
        } else {
        	helpView.setVisibility(View.GONE);
        }

		termsView = (TextView) findViewById(ViewIds.termsLink);
		termsView.setOnClickListener(this);
	}
	
	@Override
	public String getPageName() {
		return "purchase/chargecoin";
	}
	
	/**
	 * coinPackages.get(i) is the ArrayList<CoinPackage> offered for paymentMethods.get(i).
	 */
	ArrayList coinPackages;
	ArrayList paymentMethods;
	Button settlementButton;
	Button coinPackageButton;
	ArrayAdapter settlementAdapter;
	private ArrayAdapter coinPackageAdapter;
	int selectedSettlementIndex;
	/**
	 * Id of the selected PaymentMethod; onClick compares it with "8" and "D" to choose the payment
	 * activity.
	 */
	String settlementType;
	int coinId;
	/**
	 * Holds the selected package's name rather than a numeric count, and doubles as the package
	 * button label.
	 */
	String coinQuantity;
	/**
	 * Rebuilds the package adapter for the current method and resets the choice to that method's
	 * first package. Switching methods therefore always discards the earlier package choice. The
	 * method's list must not be empty.
	 */
	final void initCoinPackages() {		
		     	
		coinPackageAdapter = new ArrayAdapter<String>(this, LayoutIds.selectDialogItem);
		
		// coin packages are listed per settlement method
		ArrayList<CoinPackage> coinPackageList = (ArrayList<CoinPackage>) coinPackages.get(selectedSettlementIndex);
		
		for (CoinPackage coinPackage : coinPackageList) {
			coinPackageAdapter.add(coinPackage.getName());
		}
		
		coinPackageButton = (Button) findViewById(ViewIds.coinPackageButton);	    	
		String text = ((ArrayList<CoinPackage>)coinPackages.get(selectedSettlementIndex)).get(0).getName();
    	coinPackageButton.setText(text);	
    	coinPackageButton.setOnClickListener(this);
			
		coinId = ((ArrayList<CoinPackage>)coinPackages.get(selectedSettlementIndex)).get(0).getId();
		coinQuantity = ((ArrayList<CoinPackage>)coinPackages.get(selectedSettlementIndex)).get(0).getName();
		
		return;		
	}
	
	
	@Override
	protected Dialog onCreateDialog(int id) {
		// No dialog is built once isActivityFinished2 reports true; ids other than 0, 1 and 2
		// return whatever the base class built.
		if (isActivityFinished2()) return null;
		
		Dialog dialog = super.onCreateDialog(id);
		AlertDialog.Builder builder;
		switch(id) {
		case 0:
			builder = new AlertDialog.Builder(this);
			builder.setSingleChoiceItems(settlementAdapter, 0 , new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					// A choice updates the type, index and button label, then rebuilds the package
					// list for the new method.
					settlementType = ((PaymentMethod) paymentMethods.get(which)).getId();
					selectedSettlementIndex = which;
					
					String paymentMethodName = (String) settlementAdapter.getItem(which);
			    	settlementButton.setText(paymentMethodName);	
			    	initCoinPackages();
					
					dialog.dismiss();
					// Dialog 1 keeps the adapter it was built with, so it is removed here; the
					// next showDialog(1) then builds it from the new coinPackageAdapter.
					try {
						// dismiss coin package dialog
						removeDialog(1);
					} catch(Exception e) {
						RuntimeLog.logErrorWithThrowable("removeDialog error",e );
					}	
				}
			});
			builder.setOnKeyListener(dialogKeyListener);
			dialog = builder.create();
			break;
			
		case 1:
			builder = new AlertDialog.Builder(this);
			builder.setSingleChoiceItems(coinPackageAdapter, 0 , new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					// which indexes the current method's package list, the same list that
					// coinPackageAdapter was filled from.
					coinId = ((CoinPackage) ((ArrayList) coinPackages.get(selectedSettlementIndex)).get(which)).getId();
					coinQuantity = ((CoinPackage) ((ArrayList) coinPackages.get(selectedSettlementIndex)).get(which)).getName();
					
			    	coinPackageButton.setText(coinQuantity);

					dialog.dismiss();
				}
			});
			builder.setOnKeyListener(dialogKeyListener);

			dialog = builder.create();
			break;
			
		case 2:
			builder = new AlertDialog.Builder(this);
			
			LayoutInflater inflater = (LayoutInflater)this.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			View layout = inflater.inflate(LayoutIds.helpDialog, (ViewGroup)findViewById(ViewIds.helpDialogRoot));

			TextView helpTextView = (TextView)layout.findViewById(ViewIds.helpDialogText);			
			helpTextView.setText(StringIds.helpMessage);
			Button button = (Button)layout.findViewById(ViewIds.helpDialogCloseButton);

			button.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// dismissDialog keeps the built dialog, so showDialog(2) reuses it.
					dismissDialog(2);				
				}
			});

			builder.setView(layout);
			dialog = builder.create();
			break;
		}
		
		
		return dialog;
	}
	
	@Override
	public void onClick(View view) {
		// All clickable views are disabled first to block repeated taps, and are enabled again
		// 1500 ms later by the block at the end.
		setClickableViewsEnabled(false);
		
		if (cancelButton == view) {
			finish();
		} else if (purchaseButton == view) {
			TrackerFacade.trackEvent("purchase_start");
			
			// Type "8" starts InAppBillingV3Activity, "D" starts AmazonPurchaseActivity, and
			// anything else starts WebPurchaseActivity. All use request code 0, so
			// onActivityResult handles each result the same way.
			if ("8".equals(settlementType)) {
				RuntimeLog.logDebug("startInAppBillingActivity()");
				Intent intent = new Intent(getApplicationContext(), InAppBillingV3Activity.class);
				intent.putExtra("coinId", coinId);
				// accessToken and serviceId carry getItemId() and getErrorType(), which onCreate
				// fills from those same extras on closable launches.
				intent.putExtra("accessToken", getItemId());
				intent.putExtra("serviceId", getErrorType());
				intent.putExtra("itemCode", itemCode);
				intent.putExtra("settlementType", settlementType);
				// The key is spelled isChaegeCoinOnly, the same spelling onCreate reads.
				intent.putExtra("isChaegeCoinOnly", isChargeCoinOnly);
				intent.putExtra("itemCoinQuantity", itemCoinQuantity);
				intent.putExtra("coinQuantity", coinQuantity);
				intent.putExtra("isOrientationPortrait", isPortrait());
				intent.putExtra("itemId", itemId2);

				animateOut(findViewById(ViewIds.contentLayout));
				startActivityForResult(intent, 0);
			} else if ("D".equals(settlementType)) {
				RuntimeLog.logDebug("startAmazonPurchaseActivity()");
				Intent intent = new Intent();
				// The target is named by a string, so renaming AmazonPurchaseActivity needs this
				// string changed too.
				intent.setClassName(getApplicationContext(), "com.norratro.purchase.AmazonPurchaseActivity");
				intent.putExtra("coinId", coinId);
				intent.putExtra("accessToken", getItemId());
				intent.putExtra("serviceId", getErrorType());
				// Only this branch sends appId.
				intent.putExtra("appId", getProductName());
				intent.putExtra("itemCode", itemCode);
				intent.putExtra("settlementType", settlementType);
				intent.putExtra("isChaegeCoinOnly", isChargeCoinOnly);
				intent.putExtra("itemCoinQuantity", itemCoinQuantity);
				intent.putExtra("coinQuantity", coinQuantity);
				intent.putExtra("isOrientationPortrait", isPortrait());
				intent.putExtra("itemId", itemId2);

				animateOut(findViewById(ViewIds.contentLayout));
				startActivityForResult(intent, 0);
			} else {
				RuntimeLog.logDebug("startWebPurchaseActivity()");
				Intent intent = new Intent(getApplicationContext(), WebPurchaseActivity.class);
				intent.putExtra("coinId", coinId);
				intent.putExtra("accessToken", getItemId());
				intent.putExtra("settlementType", settlementType);
				intent.putExtra("serviceId", getErrorType());
				intent.putExtra("itemCode", itemCode);
				intent.putExtra("isChaegeCoinOnly", isChargeCoinOnly);
				intent.putExtra("itemCoinQuantity", itemCoinQuantity);
				intent.putExtra("coinQuantity", coinQuantity);
				intent.putExtra("isOrientationPortrait", isPortrait());
				intent.putExtra("itemId", itemId2);

				animateOut(findViewById(ViewIds.contentLayout));
				startActivityForResult(intent, 0);
			}
		} else if (termsView == view) {
			animateOut(findViewById(ViewIds.contentLayout));
			openTerms(false);
		} else if (helpView == view) {
			showDialog(2);
		} else if (settlementButton == view) {
			showDialog(0);
		} else if (coinPackageButton == view) {
			showDialog(1);
		}
		
		// re-enable the clickable views after a short delay
		new Thread(new Runnable() {
			@Override
			public void run() {
				// The re-enable is posted to handler, so it runs on the handler's thread even
				// though the posting happens on a new thread.
				handler.postDelayed(new Runnable(){
					public void run(){
						setClickableViewsEnabled(true);
					}
				}, 1500);
			}
		}).start();
	}

	/**
	 * RESULT_OK passes the settlement type and new balance back to this screen's caller.
	 * RESULT_CANCELED restores the screen and registers balanceListener again. Code 1 is passed
	 * through unchanged, and any other code restores the screen and shows dialog 1206.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		RuntimeLog.logDebug("onActivityResult() resultCode:" + resultCode);
		
		switch(resultCode) {	
		case Activity.RESULT_OK:
			// On RESULT_OK a non-null data intent carrying coinBalance is expected.
			String coinBalance = data.getStringExtra("coinBalance");
			Intent intent = new Intent();
			intent.putExtra("settlementType", settlementType);
			intent.putExtra("coinBalance", coinBalance);			
			finishWithResult(Activity.RESULT_OK, intent);
			break;
			
		case Activity.RESULT_CANCELED:
			animateIn(findViewById(ViewIds.contentLayout));
			TrackerFacade.trackEvent("purchase_cancel");
			PurchaseManager.getInstance().setListener(balanceListener);
			break;
			
		case 1:
			finishWithResultCode(1);
			break;
		
		default:	
			animateIn(findViewById(ViewIds.contentLayout));
			showDialog(1206);
			break;
		}
	}

	
	//-----------------------------------------------------------------------------------------------------------------------------------
	// override Activity methods       
	//-----------------------------------------------------------------------------------------------------------------------------------
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		if (ItemListActivity.isActive) {
			setTheme(ResourceIds.resourceId);
		}

		// A failed launch check finishes the screen without setting a result here.
		if (isValidLaunch(savedInstanceState) == false) {
			RuntimeLog.logDebug("onCreate() FATAL ERROR OCCURRED! -> finish()");
			finish();
			return;
		}
		
		// getCallingActivity is non-null only for launches made with startActivityForResult;
		// without a caller the screen finishes.
		ComponentName callerName = getCallingActivity();
		RuntimeLog.logDebug("onCreate() getCallingActivity():" + callerName);
		
		if (callerName != null) {
			// Closable unless launched from ItemInfoActivity; closable launches clear ErrorHelper
			// and must carry accessToken and serviceId themselves.
			setClosable(!ItemInfoActivity.class.getName().equals(callerName.getClassName()));
			RuntimeLog.logDebug("onCreate() isDirectStarted():" + isClosable());
			
			if (isClosable()) ErrorHelper.clear();
		} else {
			RuntimeLog.logDebug("onCreate() FATAL ERROR OCCURRED! -> finish()");
			finish();
			return;
		}

		setContentView(LayoutIds.chargeCoinLoading);
		
		// do/while(false) lets each failed check break to the shared error path below; success
		// returns from inside the loop.
		do {
			Intent intent = getIntent();
			
			if (isClosable()) {
				setItemId(intent.getStringExtra("accessToken"));
				setErrorType(intent.getIntExtra("serviceId", -1));
				if (getItemId() == null|| getItemId().length() == 0 || -1 == getErrorType()){
					RuntimeLog.logError("Some extracted data is empty.");
					break;
				}
			}
			
			itemCode = intent.getStringExtra("itemCode");
			// itemCode is required on every launch, while itemName is required only when the
			// screen is not closable.
			if (itemCode == null || itemCode.length() == 0) {
				RuntimeLog.logDebug("extractData() itemCode is empty.");
				break;
			}
			
			itemName = intent.getStringExtra("itemName");
			if(!isClosable()){
				if(itemName == null || itemName.length() == 0){
					RuntimeLog.logDebug("extractData() itemName is empty.");
					break;
				}				
			}			
			
			setProductName(intent.getStringExtra("appId"));
			if (getProductName() == null || getProductName().length() == 0) {
				RuntimeLog.logError("Extracted app id is empty.");
				break;
			}
			
			itemDetail = intent.getStringExtra("itemDetail");			
			coinBalance = intent.getStringExtra("coinBalance");
			
			isChargeCoinOnly = intent.getBooleanExtra("isChaegeCoinOnly", false);
			RuntimeLog.logDebug("extractData() mIsChargeCoinOnly:" + isChargeCoinOnly);
			
			itemCoinQuantity = intent.getStringExtra("itemCoinQuantity");
			RuntimeLog.logDebug("extractData() mItemCoinQuantity:" + itemCoinQuantity);
			
			this.itemId2 = intent.getIntExtra("itemId", -1);
			RuntimeLog.logDebug("extractData() mItemId:" + this.itemId2);
			
			// Registered before the loading task starts, so balance updates that arrive during
			// loading still reach this screen.
			PurchaseManager.getInstance().setListener(balanceListener);
			
			PanelView task = new PanelView(this, (byte) 0);
			task.execute(new Void[0]);
			return;
			
		} while (false);
		
		// Reached only through a break; reports EXTRA_INVALD and finishes with result code 2.
		ErrorHelper.report(ErrorHelper.create(ErrorType.EXTRA_INVALD));
		finishWithResultCode(2);
	}	

	/**
	 * The update is posted to handler. findViewById returns null while the current layout has no
	 * coinBalance view, as with the loading layout, and then only the field changes.
	 */
	private PurchaseListener balanceListener = new PurchaseListener() {
		@Override
		public void onPurchaseCompleted(final String balance) {
			handler.post(new Runnable() {
				@Override
				public void run() {
					coinBalance = balance;
					
					TextView t = (TextView) findViewById(ViewIds.coinBalance);
					if(t != null && coinBalance != null){
						t.setText(String.format(getString(StringIds.coinBalanceFormat), coinBalance)); 
					}
				}
			});
			
		}
	};	
	
	@Override
	public void onDestroy() {
		super.onDestroy();
		// The listener is cleared so PurchaseManager stops calling into this destroyed activity;
		// tracked bitmaps are then recycled.
		PurchaseManager.getInstance().setListener(null);
		
		try{
	        for(Object o : imageViews) {
	        	ImageView i = (ImageView) o;
	        	
	        	if(i != null) { 
		        	// Each tracked drawable is cast to BitmapDrawable, and any exception in the
		        	// loop is logged.
		        	Bitmap bitmap = ((BitmapDrawable) i.getDrawable()).getBitmap();
	        		if(bitmap != null) bitmap.recycle();
		        	i.setImageDrawable(null);
	        	}
	        }    
		}catch(Exception e){
			RuntimeLog.logErrorWithThrowable("onDestroy error", e);
		}
	}
	
	String itemCode;
	String coinBalance;

	/**
	 * The null checks cover calls made before initViews has assigned these views.
	 */
	private void setClickableViewsEnabled(final boolean enabled) {
		RuntimeLog.logDebug("clickableViewsSetEnabled() enabled:" + enabled);
        if (settlementButton != null) settlementButton.setEnabled(enabled);
		if (coinPackageButton != null) coinPackageButton.setEnabled(enabled);
        if (cancelButton != null) cancelButton.setEnabled(enabled);
        if (purchaseButton != null) purchaseButton.setEnabled(enabled);
        if (termsView != null) termsView.setEnabled(enabled);
	}
}
