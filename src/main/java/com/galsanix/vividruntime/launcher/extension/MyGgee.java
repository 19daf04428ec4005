/*
 * Connects calls from the game runtime to Android services: in-app purchase, ad views, the social
 * "jacket" view, a progress indicator, clipboard, toasts, gallery export and surface resizing. The
 * constructor creates a purchase manager, a session byte store over runtime pack data, and an
 * ad-wall launcher, all in static fields, so only the first instance builds them and later ones
 * reuse them. Views arrive through SetLocalView, which routes each one to a typed setter; the ad
 * methods then dispatch on adViewType, which those setters or adViewSetType choose. Most methods
 * return int codes: 0 for success, -8 when billing is disabled or no jacket view is attached, -2
 * for an unsupported key or ad type, -5 for bad input. View changes are posted to mainHandler, and
 * surfaceSetFixedSize blocks its caller while the main thread does the resize.
 */
package com.galsanix.vividruntime.launcher.extension;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.Handler;
import android.provider.MediaStore;
import android.text.ClipboardManager;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.webkit.MimeTypeMap;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.galsanix.vividruntime.app.RequirementsUtil;
import com.galsanix.vividruntime.launcher.GameViewManager;
import com.galsanix.vividruntime.launcher.JacketView2;
import com.galsanix.vividruntime.launcher.GameInfo;
import com.galsanix.vividruntime.launcher.NoopTouchListener;
import com.galsanix.vividruntime.launcher.Runtime;
import com.galsanix.vividruntime.launcher.StringIds;
import com.norratro.adview.SizeProvider;
import com.norratro.adview.adwall.AdWallLauncher;
import com.norratro.adview.banner.BannerView;
import com.norratro.adview.mobclix.AdSense;
import com.norratro.adview.placeholder.NullAdView;
import com.norratro.adview.placeholder2.Placeholder;
import com.norratro.adview.sponsorpay.SponsorPayBanner;
import com.norratro.adview.state.AdHolder;
import com.norratro.config.RegionUrls;
import com.norratro.config.ServiceFacade;
import com.norratro.config.ServiceUrls;
import com.norratro.purchase.PurchaseManager;
import com.norratro.utils.FileUtils;
import com.norratro.utils.android.ErrorDialogs;
import com.norratro.utils.android.LoginWaiter;
import com.norratro.utils.android.PrefsUtil;
import com.norratro.utils.android.ProgressAnimationView;
import com.norratro.utils.android.RuntimeLog;
import com.norratro.utils.service.ByteStore;
import com.norratro.utils.service.SessionCookies;
import com.norratro.utils.service.SessionStore;
import com.norratro.utils.service.TrackingParams;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;

public class MyGgee extends AbstractMyExtension {
	/**
	 * Shared by every instance and created by the first constructor; each purchase method below
	 * that checks billing reaches it only when billing is enabled.
	 */
	private static PurchaseManager purchaseManager;
	/**
	 * Static like purchaseManager, so adViewSetType accepts types 2 and 7 as soon as any instance
	 * has been constructed.
	 */
	private static AdWallLauncher adWall = null;

	private JacketView2 jacketView = null;
	/**
	 * Static and filled only by setProgress; the commonSetProgress* methods return -1 and
	 * commonSetValues key 4096 returns -1 while these are null.
	 */
	static ProgressAnimationView progressView = null;
	static RelativeLayout progressLayout = null;

	/**
	 * Preference key under which commonGetUserNumber caches the user number; appSecret below is
	 * passed with it to PrefsUtil on both read and write.
	 */
	private final String userIdKey = "userid";
	private final String appSecret = "YOUR_SECRET_KEY_";

	///広告関連
	private SizeProvider bannerView = null;

	private AdSense adSenseView = null;
	private NullAdView adMobView = null;
	private BannerView amazonBannerView = null;
	/**
	 * Selects which ad view the adView* methods act on: 1 and 3 use bannerView, 6 the sponsor-pay
	 * view, 2 and 7 the ad wall, 4 and 5 the overlay, 8 the player. At -1 every dispatch falls to
	 * its default branch and returns -2.
	 */
	private int adViewType = -1;

	private Placeholder adOverlayView = null;

	private SponsorPayBanner sponsorPayView = null;

	private AdHolder adPlayerView = null;
	/**
	 * new Handler() binds to the Looper of the constructing thread; every view update in this
	 * class is posted here rather than run on the caller's thread.
	 */
	private final Handler mainHandler = new Handler();

	/**
	 * coverColor fills view 6 during a resize and coverColorAlt fills view 5; surfaceSetValues
	 * keys 135168 and 135169 set them.
	 */
	int coverColor = Color.BLACK;
	int coverColorAlt = Color.BLACK;

	private ConnectivityManager connectivityManager;

	/**
	 * Non-null only while surfaceSetFixedSize is blocked in waitFor, so it doubles as a guard that
	 * makes an overlapping resize call return -1.
	 */
	LoginWaiter resizeWaiter = null;

	/**
	 * Last size requested through surfaceSetScale.
	 */
	private int surfaceWidth;

	private int surfaceHeight;

	//------------------------------------------------------//
	//initialize / uninitialize
	//------------------------------------------------------//
	public MyGgee(ExtensionManager manager){
		super(manager);
		// Used only by jacketGetSocialStatus to test connectivity before checking login.
		connectivityManager = (ConnectivityManager)getContext().getSystemService(Context.CONNECTIVITY_SERVICE);

		// Only the first instance gets here; later instances keep the manager and store built
		// then, including the activity and view captured by that first call.
		if (purchaseManager == null) {
			purchaseManager = new PurchaseManager(getContext(), getActivity(), getView(), GameInfo.getInstance().getRootDir());
			purchaseManager.setAppId(GameInfo.getInstance().getAppId());
			// extActivityResult forwards results only for this same request code, so the two
			// numbers must stay equal.
			purchaseManager.useDefaultRequestCode(65542);
			// Resolves session paths into runtime pack data by cutting off the "<rootDir>/<appId>"
			// prefix by length: with rootDir "/r" and appId "a", "/r/a/img.png" becomes
			// "/img.png". The text is not compared, so every path given here must start with that
			// prefix.
			SessionStore.setStore(new ByteStore() {
				@Override
				public int getLength(String path) {
					return Runtime.getPackDataSize(path.substring((GameInfo.getInstance().getRootDir() + "/" + GameInfo.getInstance().getAppId()).length()));
				}

				@Override
				public int readInto(String path, byte[] buff) {
					return Runtime.getPackData(path.substring((GameInfo.getInstance().getRootDir() + "/" + GameInfo.getInstance().getAppId()).length()), buff);
				}
			});
		}

		// The ad wall is created once per process, the same way as purchaseManager.
		if (adWall == null) {
			adWall = new AdWallLauncher(getContext(), getActivity());
		}
	}

	@Override
	public void stop(){
		RuntimeLog.logVerbose("stop");
	}

	/**
	 * Writes data to a new file under DCIM, then registers it with MediaStore so the gallery lists
	 * it. Returns 0 on success or -4 when no path can be made or the write fails; the same
	 * timestamp feeds both the file name and DATE_TAKEN.
	 */
	public static int addGalleryFile(Context context, byte[] data, String addExt) {
		long date = System.currentTimeMillis();

		// ファイル書き込みを行う
		File file = null;
		try {
			// makeGalleryAddFilePath throws IOException when the directory can't be made or no
			// free name is left; the catch turns that into -4.
			String add_file_path = makeGalleryAddFilePath(date, addExt);
			file = new File(add_file_path);
			file.createNewFile();
		} catch (Exception e) {
			RuntimeLog.logError("File I/O error " + e);
			return -4;
		}

		FileOutputStream fos = null;
		try {
			fos = new FileOutputStream(file);
			fos.write(data);
			fos.close();
		} catch (Exception e) {
			// Removes the partly written file so a failed export leaves nothing behind for the
			// next name search to skip over.
			file.delete();
			RuntimeLog.logError("File I/O error " + e);
			return -4;
		}

		// 追加したファイルを、contentResolverに通知
		ContentResolver contentResolver = context.getContentResolver();
		ContentValues values = new ContentValues(7);
		values.put(MediaStore.Images.Media.TITLE, file.getName());
		values.put(MediaStore.Images.Media.DISPLAY_NAME, file.getName());
		values.put(MediaStore.Images.Media.DATE_TAKEN, Long.valueOf(date));
		// The MIME type is derived from the extension of the generated name, so addExt decides
		// what the gallery treats the file as.
		values.put(MediaStore.Images.Media.MIME_TYPE, getMIMEType(file.getName()));
		values.put(MediaStore.Images.Media.ORIENTATION, Integer.valueOf(0));
		values.put(MediaStore.Images.Media.DATA, file.getPath());
		values.put(MediaStore.Images.Media.SIZE, Long.valueOf(file.length()));
		// Inserting into the external images table is the step that makes the gallery see the
		// file; DATA points the entry at the path just written.
		Uri contentUri = contentResolver.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
		RuntimeLog.logVerbose("contentResolver uri=" + contentUri.getPath());

		return 0;
	}

	/**
	 * URL-encodes the name first so characters such as spaces don't stop getFileExtensionFromUrl
	 * from finding the extension, then lower-cases it: "x.PNG" gives "png" and then "image/png".
	 * An unknown extension yields "" rather than null.
	 */
	private static String getMIMEType(String filePath) {
		String extension = MimeTypeMap.getFileExtensionFromUrl(URLEncoder.encode(filePath)).toLowerCase();
		MimeTypeMap map = MimeTypeMap.getSingleton();
		final String mime = map.getMimeTypeFromExtension(extension);
		return null == mime ? "" : mime;
	}

	/**
	 * Builds "<external storage>/DCIM/100_GGEE/<appId>-<yyyyMMddHHmmss><addExt>", adding "_1" up
	 * to "_99" when a name is taken, so up to 100 exports in the same second each get a name.
	 * addExt is appended as is, so it must include its dot, e.g. ".png".
	 */
	private static String makeGalleryAddFilePath(long date, String addExt) throws IOException {
		int max_nes_web_vr_app_num = 100;
		String root = Environment.getExternalStorageDirectory().getPath();

		String DIRECTORY_DCIM;
		// Environment.DIRECTORY_DCIM only exists from API 8, so older systems use the literal
		// folder name.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.FROYO) {
			DIRECTORY_DCIM = Environment.DIRECTORY_DCIM;
		} else {
			DIRECTORY_DCIM = "DCIM";
		}

		String dcim_subdir = root + "/" + DIRECTORY_DCIM + "/100_GGEE/";
		SimpleDateFormat dateFormat = new SimpleDateFormat("yyyyMMddHHmmss");
		String datestr = dateFormat.format(new Date(date));

		String dir_name = GameInfo.getInstance().getAppId() + "-" + datestr;

		File dir = new File(dcim_subdir);
		// Reuses the folder if it exists and creates it otherwise; only when both fail does the
		// path build give up.
		if (dir.isDirectory() || dir.mkdirs()) {
			// ok.
		} else {
			RuntimeLog.logError("Can't create output directory.");
			throw new IOException();
		}

		String add_file_path = "";
		String path;
		for (int i = 0; i < max_nes_web_vr_app_num; i++) {
			// The first try has no suffix: for appId "abc" and ext ".png" the names go
			// "abc-<time>.png", then "abc-<time>_1.png", and so on.
			path = dcim_subdir + dir_name + ((i == 0) ? ("") : ("_" + i)) + addExt;
			dir = new File(path);
			// The first name that does not exist yet is returned; the file itself is created later
			// by the caller.
			if (!dir.exists()) {
				add_file_path = path;
				RuntimeLog.logVerbose("Output path: " + add_file_path);
				return dir.getPath();
			}
		}

		// Reached only after all 100 names for this second are taken.
		RuntimeLog.logError("100 or more files is output in same time.");
		throw new IOException();
	}

	/**
	 * Static setter, so one layout and view serve every instance; it must run before any progress
	 * method can return anything but -1.
	 */
	public static void setProgress(RelativeLayout layout, ProgressAnimationView view){
		progressLayout = layout;
		progressView = view;
	}

	//-----------------------------------------//
	//Purchase Functions.
	//-----------------------------------------//
	public int purchaseisPurchased(String itemCode, String userId) {
		int ret;
		// Every billing-backed purchase method follows this shape: -8 when in-app billing is
		// disabled, otherwise the manager's own return code passed through unchanged.
		if (!RequirementsUtil.getInstance().isInAppBillingEnabled()) {
			ret = -8;
		} else {
			// The purchaseisPurchasedGet* getters below read from the same shared purchaseManager
			// without a billing check.
			ret = purchaseManager.loadPurchaseStatus(itemCode, userId);
		}
		return ret;
	}
	public boolean purchaseisPurchasedGetPurchased() {
		return purchaseManager.isPurchased();
	}

	public String purchaseisPurchasedGetItemCode() {
		// Returns the manager's purchase token.
		return purchaseManager.getPurchaseToken();
	}
	public String purchaseisPurchasedGetOrderDate() {
		// Returns the manager's purchase service id.
		return purchaseManager.getPurchaseServiceId();
	}

	public void purchaseShowTerms() {
		purchaseManager.showTerms();
	}



	public int purchaseStart(String itemPurchaseParam, String coinSelectParam) {
		int ret;
		if (!RequirementsUtil.getInstance().isInAppBillingEnabled()) {
			ret = -8;
		} else {
			ret = purchaseManager.startPurchase(itemPurchaseParam, coinSelectParam);
		}
		return ret;
	}



	public String purchaseGetItemPaymentHistoryGetXML() {
		// Reads the shared manager's purchase output; purchaseGetPurchaseHistory is the method
		// here that calls requestPurchaseOutput.
		return purchaseManager.getPurchaseOutput();
	}

	public int purchaseStartItemPurchase(String itemCode, String userId) {
		int ret;
		if (!RequirementsUtil.getInstance().isInAppBillingEnabled()) {
			ret = -8;
		} else {
			ret = purchaseManager.startItemPurchase(itemCode, userId);
		}
		return ret;
	}
	public int purchaseGetItemList(String userId) {
		int ret;
		if (!RequirementsUtil.getInstance().isInAppBillingEnabled()) {
			ret = -8;
		} else {
			ret = purchaseManager.getItemList(userId);
		}
		return ret;
	}
	public int purchaseGetCoinList(String itemCategory, String userId, String filter) {
		int ret;
		if (!RequirementsUtil.getInstance().isInAppBillingEnabled()) {
			ret = -8;
		} else {
			ret = purchaseManager.getCoinList(itemCategory,userId, filter);
		}
		return ret;
	}
	public int purchaseCompleteItemPurchase(String paymentId, String itemCode, String userId) {
		int ret;
		if (!RequirementsUtil.getInstance().isInAppBillingEnabled()) {
			ret = -8;
		} else {
			ret = purchaseManager.completeItemPurchase(paymentId, itemCode, userId);
		}
		return ret;
	}
	public int purchaseStartSetItemCode(String userId, String itemCode, String filter) {
		int ret;
		if (!RequirementsUtil.getInstance().isInAppBillingEnabled()) {
			ret = -8;
		} else {
			ret = purchaseManager.startSetItemCode(userId, itemCode, filter);
		}
		return ret;
	}
	public int purchaseStartSetItemList(String userId, String itemList, String filter) {
		int ret;
		if (!RequirementsUtil.getInstance().isInAppBillingEnabled()) {
			ret = -8;
		} else {
			ret = purchaseManager.startSetItemList(userId, itemList, filter);
		}
		return ret;
	}
	public String getPaymentId() {
		// Static PurchaseManager getters, not the shared instance, back this and getItemCode.
		return PurchaseManager.getPaymentId();
	}
	public String getItemCode() {
		return PurchaseManager.getItemCode();
	}
	public int purchaseStartCoinSelect(String userId, String appId) {
		int ret;
		if (!RequirementsUtil.getInstance().isInAppBillingEnabled()) {
			ret = -8;
		} else {
			ret = purchaseManager.startCoinSelectByItem(userId, appId);
		}
		return ret;
	}

	public int purchaseStartCoinCharge(String amount, String userId, int mode) {
		int ret;
		if (!RequirementsUtil.getInstance().isInAppBillingEnabled()) {
			ret = -8;
		} else {
			// amount, userId and mode are passed straight to startCoinSelectWithOption.
			ret = purchaseManager.startCoinSelectWithOption(amount, userId, mode);
		}
		return ret;
	}
	

	public int purchaseGetPurchaseOption(String userId) {
		int ret;
		if (!RequirementsUtil.getInstance().isInAppBillingEnabled()) {
			ret = -8;
		} else {
			ret = purchaseManager.getPurchaseOption(userId);
		}
		return ret;
	}

	public String getPurchaseWebAPIOutputBody() {
		String ret = null;
		// The getPurchaseWebAPIOutput* getters read the manager's last web API output and skip the
		// billing check.
		ret = purchaseManager.getPurchaseWebApiOutputBody();
		return ret;
	}
	
	public int getPurchaseWebAPIOutputCoinStatus() {
		return purchaseManager.getPurchaseWebApiOutputCoinStatus();
	}
	
	public String getPurchaseWebAPIOutputCoinBalance() {
		String ret = null;
		ret = purchaseManager.getPurchaseWebApiOutputCoinBalance();
		return ret;
	
	}
	
	public String getPurchaseWebAPIOutputPaymentId() {
		String ret = null;
		ret = purchaseManager.getPurchaseWebApiOutputPaymentId();
		return ret;
	}

	public int purchaseGetPaymentId(String userId, String itemCode) {
		int ret;
		if (!RequirementsUtil.getInstance().isInAppBillingEnabled()) {
			ret = -8;
		} else {
			ret = purchaseManager.getPaymentIdFromServer(userId, itemCode);
		}
		return ret;
	}

	public int purchaseGetItemInfo(String userId, String itemCode) {
		int ret;
		if (!RequirementsUtil.getInstance().isInAppBillingEnabled()) {
			ret = -8;
		} else {
			ret = purchaseManager.getItemInfo(userId, itemCode);
		}
		return ret;
	}

	public int purchaseSetBackgroundImageFile(String bgImageFileName, long offset, long size, String reqPurchaseID, int keep) {
		int ret;
		if (!RequirementsUtil.getInstance().isInAppBillingEnabled()) {
			ret = -8;
		} else ret = PurchaseManager.getUnusedCode();
		return ret;
	}

	public int purchaseSetBackgroundImage(byte[] bgImageBinary, long offset, int keep) {
		int ret;
		if (!RequirementsUtil.getInstance().isInAppBillingEnabled()) {
			ret = -8;
		} else ret = PurchaseManager.getDefaultCode();
		return ret;
	}
	public int purchaseGetUserCoinBalance(String userId ) {
		int ret;
		if (!RequirementsUtil.getInstance().isInAppBillingEnabled()) {
			ret = -8;
		} else {
			ret = purchaseManager.getUserCoinBalance(userId);
		}
		return ret;
	}
	public int purchaseGetPurchaseHistory(String userId, String startDate, String endDate, int count ) {
		int ret;
		if (!RequirementsUtil.getInstance().isInAppBillingEnabled()) {
			ret = -8;
		} else {
			ret = purchaseManager.requestPurchaseOutput(userId, startDate, endDate, count);
		}
		return ret;
	}

	//------------------------------------------------------//
	//Utils functions
	//------------------------------------------------------//
	//ネットワークとか、Runtimeの情報を持ってくる
	public int networkGetServerEnvironmentId() {
		RuntimeLog.logDebug("networkGetServerEnvironmentId");
		// The region id comes straight from RegionUrls.
		int ret = RegionUrls.getInstance().getRegionId();
		RuntimeLog.logDebug("networkGetServerEnvironmentId ret:" + ret);
		return ret;
	}

	public String networkGetUri(int index, int type) {
		String ret = "";
		// type picks the URL family (0 game web, 1 store, 2 jacket, 3 social, 4 social game API)
		// and index is passed through; any other type returns "".
		switch (type) {
			case 0:
				ret = RegionUrls.getInstance().getGameWebUrl(index);
				break;
			case 1:
				ret = RegionUrls.getInstance().getStoreUrl(index);
				break;
			case 2:
				ret = RegionUrls.getInstance().getJacketUrl(index);
				break;
			case 3:
				ret = RegionUrls.getInstance().getSocialUrl(index);
				break;
			case 4:
				ret = RegionUrls.getInstance().getSocialGameApiUrl(index);
				break;
			default:
				break;
		}
		RuntimeLog.logDebug("networkGetUri ret:" + ret);
		return ret;
	}

	public int surfaceSetValues(int param, int value) {
		int ret = 0;
		RuntimeLog.logVerbose("surfaceSetValues key:" + param + " value:" + value);
		// Only the two cover-color keys are accepted; the values take effect on the next
		// surfaceSetFixedSize, and any other key returns -2.
		switch (param) {
			case 135168:
				coverColor = value;
				break;
			case 135169:
				coverColorAlt = value;
				break;
			default:
				ret = -2;
				break;
		}
		return ret;
	}
	//------------------------------------------------------//
	//Jacket functions
	//------------------------------------------------------//

	public int GgeeJacketDirectSocial(String id) {
		// An empty id falls back to this app's id.
		if (id.length() == 0) {
			id = getAppID();
		}
		RuntimeLog.logVerbose("GgeeJacketDirectSocial id:" + id);
		int ret = 0;
		if (jacketView == null) {
			ret = -8;
		} else {
			jacketView.launchSocial(id);
		}
		return ret;
	}

	public int GgeeJacketRequestNavigateTo(int target, String jsonData) {
		RuntimeLog.logVerbose("GgeeJacketRequestNavigateTo:" + target + jsonData);
		// Builds a post string for the target page, then sets it and launches the social view with
		// the app id only if ret is still 0. Target 1 with {"userNo":"42"} gives
		// "targetPageCode=MINIMAIL&userNo=42"; targets 0, 5 and 6 leave post null.
		int ret = 0;
		String post = null;
		if (jacketView == null) {
			ret = -8;
		} else {
			switch (target) {
				case 0:
					break;
				case 3:
					post = "targetPageCode=MYPAGE";
					break;
				case 4:
					post = "targetPageCode=MYPAGE";
					// Target 4 stays on MYPAGE when jsonData is empty or lacks userNo; only JSON
					// that fails to parse gives -5.
					if (jsonData.length() != 0) {
						JSONObject dat;
						try {
							dat = new JSONObject(jsonData);
						} catch (JSONException e) {
							ret = -5;
							// This break leaves the switch itself, so ret stays -5 and the launch
							// below is skipped.
							break;
						}
						try {
							post="targetPageCode=USERPAGE&userNo="+dat.getString("userNo");
						}catch (JSONException e) {
							// no userNo: stay on MYPAGE
						}
					}
					break;
				case 1:
					try {
						JSONObject dat= new JSONObject(jsonData);
						post="targetPageCode=MINIMAIL&userNo="+dat.getString("userNo");
					}catch (JSONException e) {
						ret = -5;
						break;
					}
					break;
				case 2:
					try {
						JSONObject dat= new JSONObject(jsonData);
						post="targetPageCode=HASHTAG&hashId="+dat.getString("hashId");
					}catch (JSONException e) {
						ret = -5;
						break;
					}
					break;
				case 5:
					// Targets 5 and 6 change the start URL instead of adding post data.
					jacketView.setStartUrl(ServiceUrls.getCircleTopUrl());
					break;
				case 6:
					jacketView.setStartUrl(RegionUrls.getInstance().getJacketUrl(2) + "jacket/appinfo/?iappid=" +
							ServiceFacade.getInstance().getAppId());
					break;
				default:
					ret = -5;
					break;
			}
			// Any -5 from a parse failure or an unknown target skips both the post setup and the
			// launch.
			if (ret == 0) {
				jacketView.setJacketAddPost(post);
				jacketView.launchSocial(getAppID());
			}
		}
		return ret;
	}

	public int jacketSetValues(int param1, int param2) {
		RuntimeLog.logVerbose("jacketSetValues key:" + param1 + " value:" + param2);
		int ret = 0;
		if (jacketView == null) {
			ret = -8;
		} else {
			// The jacket view's sendCommand result is returned unchanged.
			ret = jacketView.sendCommand(param1, param2);
		}
		return ret;
	}

	public int jacketGetSocialStatus() {
		RuntimeLog.logVerbose("jacketGetSocialStatus");
		int ret = 0;
		// Checks run in order and the first failure wins: no view -8, no network -6, not logged in
		// -7; 0 means all three passed.
		if (jacketView == null) {
			ret = -8;
		} else if (!TrackingParams.isNetworkConnected(connectivityManager)) {
			RuntimeLog.logVerbose("network connect error");
			ret = -6;
		} else if (!jacketView.checkLogin()) {
			ret = -7;
		} else {
			RuntimeLog.logVerbose("jacketGetSocialStatus ok");
		}
		return ret;
	}

	public int jacketDrawBanner(int draw) {
		RuntimeLog.logVerbose("jacketDrawBanner value:" + draw);
		int ret = 0;
		if (jacketView == null) {
			ret = -8;
		} else {
			jacketView.setDrawing(draw != 0);
		}
		return ret;
	}

	public int jacketIsDrawBanner() {
		RuntimeLog.logVerbose("jacketIsDrawBanner");
		// Returns 1 while the banner is drawn, 0 when it isn't, -8 without a jacket view.
		int ret = 1;
		if (jacketView == null) {
			ret = -8;
		} else {
			if (!jacketView.isDrawing()) {
				ret = 0;
			}
		}
		return ret;
	}

	public int jacketGetBannerRect(int[] size) {
		RuntimeLog.logVerbose("jacketGetBannerRect");
		int ret = 0;
		if (jacketView == null) {
			ret = -8;
		} else {
			// fillBounds writes into the caller's array; its required length is set by
			// JacketView2.
			jacketView.fillBounds(size);
		}
		return ret;
	}


	//------------------------------------------------------//
	//Ad functions
	//------------------------------------------------------//
	public int adViewSetType(int viewtype) {
		RuntimeLog.logVerbose("adViewSetType type:" + viewtype);
		// A type is adopted only if its backing view exists; for 1 and 3 the banner's setAdType
		// must also return 0. Any failure returns nonzero and leaves adViewType as it was.
		int ret = -2;
		switch (viewtype) {
			case 1:
			case 3:
				if (bannerView != null)
				{
					ret = bannerView.setAdType(viewtype);
					if (ret == 0) adViewType = viewtype;
				}
				break;
			case 6:
				if (sponsorPayView != null) {
					adViewType = viewtype;
					ret = 0;
				}
				break;
			case 2:
			case 7:
				if (adWall != null) {
					adViewType = viewtype;
					ret = 0;
				}
				break;
			default:
				break;
		}
		return ret;
	}

	public int adViewSetValues(int param1, int param2) {
		RuntimeLog.logVerbose("adViewSetValues key:" + param1 + " value:" + param2);
		int ret = -2;
		// Values go only to the view chosen by adViewType; types 4 and 5 accept none and return
		// -2.
		switch (adViewType) {
			case 1:
			case 3:
				if (bannerView != null) {
					ret = bannerView.setAdValue(param1, param2);
				}
				break;
			case 4:
			case 5:
				if (adOverlayView != null) {
					// overlay ads take no values
				}
				break;
			case 6:
				if (sponsorPayView != null) {
					ret = sponsorPayView.setAdValue(param1, param2);
				}

				break;
			default:
				break;
		}
		return ret;
	}

	public int adViewReportItemPurchaseResult(int result) {
		RuntimeLog.logVerbose("adViewReportItemPurchaseResult:" + result);
		// Returns -2 whatever result is passed.
		int ret = -2;

		return ret;
	}

	public int adViewGetVisibility() {
		RuntimeLog.logVerbose("adViewGetVisibility");
		int ret = -2;
		// Types 2, 4, 5, 7 and 8 report 0 without asking any view; only banner and sponsor-pay
		// types query their view.
		switch (adViewType) {
			case 2:
			case 4:
			case 5:
			case 7:
			case 8:
				ret = 0;
				break;
			case 1:
			case 3:
				if (bannerView != null) {
					ret = bannerView.getAdVisibility();
				}
				break;
			case 6:
				if (sponsorPayView != null) {
					ret = sponsorPayView.getAdVisibility();
				}
				break;
			default:
				break;
		}
		return ret;
	}

	public int adViewSetVisibility(int status) {
		RuntimeLog.logVerbose("adViewSetVisibility visibility:" + status);
		int ret = -2;
		switch (adViewType) {
			case 1:
			case 3:
				if (bannerView != null) {
					ret = bannerView.setAdVisibility(status);
				}
				break;
			case 4:
			case 5:
				// Overlay types return -2 for every status.
				if (status == 1 && adOverlayView != null) {
					ret = -2;
				}
				break;
			case 6:
				if (sponsorPayView != null) {
					ret = sponsorPayView.setAdVisibility(status);
				}
				break;
			case 8:
				if (status == 1 && adPlayerView != null) {
					ret = adPlayerView.getStatusCode();
				}
				break;
			case 2:
			case 7:
				// The ad wall only opens on status 1; any other status leaves ret at -2. View type
				// 2 launches the wall with type 1 and view type 7 with type 2.
				if (status == 1) {
					int type = 2;
					if (adViewType == 2) type = 1;
					RuntimeLog.logDebug("AdWall.getAppID()=" + getAppID());
					RuntimeLog.logDebug("AdWall.getCookieURL()=" + getCookieURL());
					adWall.start(getAppID(), getCookieURL(), type);
					ret = 0;
				}
				break;
			default:
				break;
		}
		return ret;
	}

	public int adViewGetBannerRect(int[] size) {
		RuntimeLog.logVerbose("adViewGetBannerRect");
		int ret = -2;
		switch (adViewType) {
			case 3:
			case 1:
				if (bannerView != null) {
					ret = bannerView.getAdRect(size);
				}
				break;
			case 6:
				if (sponsorPayView != null) {
					ret = sponsorPayView.getAdRect(size);
				}
				break;
			default:
				break;
		}
		return ret;
	}

	public int adViewSetCallback() {
		RuntimeLog.logVerbose("adViewSetCallback");
		// Callback registration is not handled here; this and adViewSetRewardCallback both return
		// -2.
		return -2;
	}

	public int adViewSetRewardCallback() {
		RuntimeLog.logVerbose("adViewSetRewardCallback");
		return -2;
	}
	//------------------------------------------------------//
	//AdServer Component Setup from Component Mgr
	//------------------------------------------------------//
	@Override
	public void SetLocalView(View view) {
		// The first matching instanceof wins, and views of any other class are ignored.
		if (view instanceof JacketView2) {
			setJacketView((JacketView2) view);
		}
		else if (view instanceof AdSense) setAdSenseView((AdSense)view);
		else if (view instanceof NullAdView) setAdMobView((NullAdView)view);
		else if (view instanceof BannerView) setAdAmazonView((BannerView)view);
		else if (view instanceof SponsorPayBanner) setAdSponsorPayBanner((SponsorPayBanner)view);
	}

	private int toastLength(int duration) {
		// 0 maps to a short toast and every other value to a long one.
		int ret = Toast.LENGTH_SHORT;
		if (duration == 0) {
			ret = Toast.LENGTH_SHORT;
		}
		else {
			ret = Toast.LENGTH_LONG;
		}

		return ret;
	}

	public int commonSetClipboardText(final String text) {
		RuntimeLog.logVerbose("setClipboardText text:" + text);
		int ret = 0;
		// A null text gives -5; otherwise 0 is returned before the clipboard write runs, because
		// setText is queued to the UI thread and its failures are only logged.
		if (text == null)
		{
			ret = -5;
		} else {
			try {
				getActivity().runOnUiThread(new Runnable(){
					@Override
					public void run() {
						try {
							ClipboardManager cm = (ClipboardManager)getContext().getSystemService(Context.CLIPBOARD_SERVICE);
							cm.setText(text);
						} catch (Exception e) {
							// setText failed.
							RuntimeLog.logErrorWithThrowable("setClipboardText ui error",e);
						}
					}
				});
			} catch (Exception e) {
				RuntimeLog.logError("setClipboardText error:" + e);
			}
		}
		return ret;
	}

	public int commonSetProgressAnimation(final String file_path) {
		RuntimeLog.logDebug("commonSetProgressAnimation file_path:" + file_path);
		int ret = 0;
		if (progressView == null){
			ret = -1;
		}else {
			// A null or empty path shows the default loading animation and returns 0; otherwise
			// setAnimation's result is returned. Unlike the visibility change, this runs on the
			// caller's thread.
			if (file_path == null || file_path.length() <= 0) {
				progressView.showLoading();
			} else {
				ret = progressView.setAnimation(file_path);
			}
		}
		return ret;
	}

	public int commonSetProgressVisibility(final int visible) {
		RuntimeLog.logDebug("commonSetProgressVisibility isVisible:" + visible);
		int ret = 0;
		if (progressView == null){
			ret = -1;
		}else {
			// Queued to mainHandler, so 0 comes back before the view changes; 0 hides the view
			// with GONE and any other value shows it.
			mainHandler.post(new Runnable() {

				@Override
				public void run() {
					if (visible == 0) {
						progressView.setVisibility(View.GONE);
					} else {
						progressView.setVisibility(View.VISIBLE);
					}
				}
			});
		}
		return ret;
	}

	public int commonSetValues(int param, final int value) {
		RuntimeLog.logVerbose("commonSetValues key:" + param + " value:" + value);
		int ret = -2;
		switch (param) {
			// Key 4096 repositions the progress view from bit flags: 0x1 top, 0x2 left, 0x4 right,
			// 0x8 bottom, 0x10 vertical center, 0x20 horizontal center. For example 0x28 places it
			// at the bottom, centered horizontally.
			case 4096:
				if (progressLayout == null || progressView == null) {
					ret = -1;
				} else {
					mainHandler.post(new Runnable() {
						@Override
						public void run() {
							//　新しいレイアウトパラメータを設定する
							RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
							//　位置をセットする
							if ((value & 0x1) != 0) {
								params.addRule(RelativeLayout.ALIGN_PARENT_TOP);
							}
							if ((value & 0x2) != 0) {
								params.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
							}
							if ((value & 0x4) != 0) {
								params.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
							}
							if ((value & 0x8) != 0) {
								params.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
							}
							if ((value & 0x10) != 0) {
								params.addRule(RelativeLayout.CENTER_VERTICAL);
							}
							if ((value & 0x20) != 0) {
								params.addRule(RelativeLayout.CENTER_HORIZONTAL);
							}
							progressLayout.updateViewLayout(progressView, params);
						}
					});
				}
				break;
			default:
				break;
		}
		return ret;
	}

	public int commonShowToast(final String msg, final int length) {
		RuntimeLog.logVerbose("commonShowToast msg:" + msg + " duration:" + length);
		int ret = -5;
		// Only durations 0 and 1 and a non-null message are accepted; anything else returns -5 and
		// shows nothing.
		if (msg != null && (length == 0 || length == 1)) {
			final int toastlength = toastLength(length);
			if (msg != null) {
				mainHandler.post(new Runnable() {
					@Override
					public void run() {
						Toast.makeText(getContext(), msg, toastlength).show();
					}
				});
			}
			ret = 0;
		}
		return ret;
	}

	public String commonGetAppId() {
		String ret = getAppID();
		return ret;
	}

	public String commonGetAppVersion() {
		String ret = null;
		// Version and build number are read from the app's config.xml at
		// "<rootDir>/<appId>/config.xml".
		ret = FileUtils.readXmlAttribute(getRootDir()+"/"+getAppID()+"/config.xml", "application", "version");
		return ret;
	}

	public String commonGetAppBuildNumber() {
		String ret = null;
		ret = FileUtils.readXmlAttribute(getRootDir()+"/"+getAppID()+"/config.xml", "application", "build");
		return ret;
	}

	public String commonGetUserNumber() {
		String userId = "";
		// Returns the cached user number when the preferences hold one; otherwise it fetches it
		// from the server and caches it only after the reply passes every check.
		try {
			userId = PrefsUtil.getValue(getContext(), userIdKey, appSecret);
			if (userId.length() == 0) {
				String path = ServiceUrls.getUserNoUrl();
				// Copies the session cookie from the API base URL to the cookie URL before the
				// request is made.
				SessionCookies.copyKey(ServiceUrls.getApiBaseUrl(), getCookieURL());

				MyHttp myHttp = new MyHttp(0);
				myHttp.setUserPtr(-1);
				myHttp.setContext(getContext());
				myHttp.init(path,0,2,0);

				myHttp.connectRun();
				// Any 2xx status counts as success: 204/100 is 2, while 404/100 is 4 and falls to
				// the error branch, which returns "" without showing a dialog.
				if((myHttp.getResponseCode()/100)==2){
					ByteArrayOutputStream bos = new ByteArrayOutputStream();
					// Appends each body chunk while the current size is positive and stops once
					// getNextBody returns nonzero.
					while(myHttp.getBodyDataSize()>0){
						bos.write(myHttp.getBodyLocal());
						if(myHttp.getNextBody()!=0){break;}
					}
					// The body is decoded only after all chunks are collected, so a multibyte
					// UTF-8 character split across two chunks still decodes correctly.
					String result = new String(bos.toByteArray(), "UTF-8");
					RuntimeLog.logVerbose("jsondata:" + result);
					JSONObject jsonObject = new JSONObject(result);
					// A reply without "stat" or "userNo" makes getString throw, which the outer
					// catch turns into the uninstall dialog and "".
					String stat  = jsonObject.getString("stat");
					userId       = jsonObject.getString("userNo");
					RuntimeLog.logVerbose("stat:" + stat);
					RuntimeLog.logVerbose("userNo:" + userId);
					// A stat other than "ok" shows the uninstall dialog; an ok reply with an empty
					// userNo just returns "" and leaves the cache empty.
					if (!stat.equals("ok")) {
						RuntimeLog.logVerbose("stat error");
						ErrorDialogs.postUninstallDialog(mainHandler, getContext(), StringIds.errorMessage, null);
						return "";
					}
					if (userId.length() == 0) {
						RuntimeLog.logDebug("userNo error");
						return "";
					}
					PrefsUtil.putValue(getContext(), userIdKey, userId, appSecret);
				} else {
					RuntimeLog.logError("getUserId HTTP request error");
					userId = "";
				}
			}
		} catch (Exception e) {
			RuntimeLog.logError("getUserId e:" + e.toString());
			ErrorDialogs.postUninstallDialog(mainHandler, getContext(), StringIds.errorMessage, null);
			userId = "";
		}
		return userId;
	}

	public int commonGetServiceId() {
		RuntimeLog.logVerbose("commonGetServiceId");
		int ret = ServiceFacade.getInstance().getServiceId();
		return ret;
	}

	public int commonIsSLESCompatibility() {
		// Returns 1 or 0 from the platformversion and sdkversion attributes in config.xml; any
		// read failure leaves 0.
		int ret = 0;
		try {
			String os_platform_str = FileUtils.readXmlAttribute(getRootDir()+"/"+getAppID()+"/config.xml", "application", "platformversion");
			String os_sdk_str = FileUtils.readXmlAttribute(getRootDir()+"/"+getAppID()+"/config.xml", "application", "sdkversion");
			int os_platform = 0;
			int os_sdk = 0;
			try {
				// Integer.decode also accepts "0x" and "#" hex and leading-zero octal; a missing
				// or malformed attribute leaves the value at 0.
				os_platform = Integer.decode(os_platform_str);
			} catch (Exception e) {
				// keep 0
			}
			try {
				os_sdk = Integer.decode(os_sdk_str);
			} catch (Exception e) {
				// keep 0
			}

			RuntimeLog.logDebug("platform version : " + os_platform);
			RuntimeLog.logDebug("sdk      version : " + os_sdk);

			// With a nonzero platform the result is 1 only when sdk is 512; with platform 0 it is
			// 1 unless sdk is 513. So both attributes missing gives 1, and platform "3" with sdk
			// "513" gives 0.
			if (os_platform != 0) {
				if (os_sdk == 512) {
					ret = 1;
				}
			} else {
				if (os_sdk != 513) {
					ret = 1;
				}
			}
		} catch (Exception e) {
			RuntimeLog.logError("commonIsSLESCompatibility error e:" + e.toString());
		}

		RuntimeLog.logDebug("commonIsSLESCompatibility ret:" + ret);
		return ret;
	}

	@SuppressWarnings("deprecation")
	public int commonGalleryAddFile(byte[] binary, String addExt) {
		RuntimeLog.logVerbose("commonGalleryAddFile :  size:" + binary.length + " ext:" + addExt);
		// Returns addGalleryFile's code: 0 on success, -4 on any file failure.
		int ret = addGalleryFile(getContext(), binary, addExt);
		return ret;
	}

	public void setAdSenseView(AdSense adSenseView)	{
		this.adSenseView = adSenseView;
		// Only the first banner-type view attached becomes bannerView; later ones are stored in
		// their own fields without replacing it. Every banner setter forces adViewType to 1,
		// overriding an earlier adViewSetType.
		if (bannerView == null) bannerView = this.adSenseView;
		if (adPlayerView != null) adPlayerView.setAdSense(this.adSenseView);
		adViewType = 1;
	}

	public void setAdMobView(NullAdView adMobView) {
		this.adMobView = adMobView;
		if (bannerView == null)	bannerView = this.adMobView;
		adViewType = 1;
	}

	public void setAdAmazonView(BannerView adAmazonView)	{
		this.amazonBannerView = adAmazonView;
		if (bannerView == null) bannerView = this.amazonBannerView;
		adViewType = 1;
	}

	public void setAdSponsorPayBanner(SponsorPayBanner sponsorPayBanner) {
		// Unlike the banner setters, this leaves adViewType alone; adViewSetType(6) is still
		// needed to select it.
		this.sponsorPayView = sponsorPayBanner;
	}

	public void setJacketView(JacketView2 view) {
		jacketView = view;
	}


	@Override
	public void setOrientation(String orientation) {
		// Both targets are static, so the orientation applies to all instances.
		PurchaseManager.setOrientation(orientation);
		AdWallLauncher.setOrientation(orientation);
	}

	@Override
	public void extActivityResult(int requestCode, int resultCode, Intent data) {
		// Only results for the request code registered in the constructor reach the purchase
		// manager.
		if (requestCode == 65542) {
			purchaseManager.onActivityResult(resultCode, data);
		}
		if (adOverlayView != null) {
			// overlay ads need no result
		}
	}
	public int surfaceSetScale(int width, int height, int method) {
		RuntimeLog.logVerbose("ggeeSurfaceSetScale width:" + width + " height:" + height + " type:" + method);
		int ret;
		// Stores the requested size and returns surfaceSetFixedSize's result.
		surfaceWidth = width;
		surfaceHeight = height;
		ret = surfaceSetFixedSize(surfaceWidth, surfaceHeight);
		return ret;
	}

	public int surfaceSetFixedSize(final int width, final int height) {
		RuntimeLog.logVerbose("surfaceSetFixedSize w:" + width + " h:" + height);
		// Runs only when no other resize is waiting and view 6 exists; otherwise returns -1 at
		// once. It shows cover view 5, resizes on the main thread, blocks the caller, then hides
		// view 5 after 500 ms.
		if(resizeWaiter==null && GameViewManager.getInstance().getView(6)!=null) {
			mainHandler.post(new Runnable() {
				@Override
				public void run() {
					View view = GameViewManager.getInstance().getView(5);
					view.setBackgroundColor(coverColorAlt);
					view.setVisibility(View.VISIBLE);
					RuntimeLog.logVerbose("***** Cover START! *****");
				}
			});
			// Posted with a 1 ms delay after the cover post, so it runs after view 5 is shown.
			mainHandler.postDelayed(new Runnable() {
				@Override
				public void run() {
					SurfaceView surfaceView = (SurfaceView) GameViewManager.getInstance().getView(2);
					RelativeLayout layout = (RelativeLayout) GameViewManager.getInstance().getView(1);
					View cover = GameViewManager.getInstance().getView(6);
					NoopTouchListener touchListener = GameViewManager.getInstance().getTouchListener();

					int[] displaySize = GameInfo.getInstance().getDisplaySize();
					int sw = displaySize[0];
					int sh = displaySize[1];

					int fixedWidth;
					int fixedHeight;
					// -1 for either side means "use the full display size".
					if (width != -1 && height != -1) {
						fixedWidth = width;
						fixedHeight = height;
					} else {
						fixedWidth = sw;
						fixedHeight = sh;
					}
					// The runtime is told the new size before the surface holder changes.
					Runtime.configurationChanged(fixedWidth, fixedHeight);
					cover.setBackgroundColor(coverColor);
					cover.setVisibility(View.VISIBLE);
					SurfaceHolder holder = surfaceView.getHolder();
					surfaceView.invalidate();
					RuntimeLog.logVerbose("holder.setFixedSize: w:" + fixedWidth + " h:" + fixedHeight);
					if (width != -1 && height != -1) {
						holder.setFixedSize(fixedWidth, fixedHeight);
					} else {
						holder.setFixedSize(-1, -1);
					}
					// アスペクト比を保ったまま拡大縮小する
					double scaleX = (double) sw / fixedWidth;
					double scaleY = (double) sh / fixedHeight;
					int drawWidth;
					int drawHeight;
					if (scaleX > scaleY) {
						// 縦軸を基準にする
						drawWidth = (int) (fixedWidth * scaleY);
						drawHeight = (int) (fixedHeight * scaleY);
					} else {
						// 横軸を基準にする
						drawWidth = (int) (fixedWidth * scaleX);
						drawHeight = (int) (fixedHeight * scaleX);
					}
					int offsetX = (sw - drawWidth) / 2;
					int offsetY = (sh - drawHeight) / 2;
					// The touch listener gets the same ratio and offset (1.8 and 240,0 above) so
					// screen touches map back to surface coordinates.
					touchListener.setRatio((double) drawWidth / fixedWidth);
					touchListener.setOffset(offsetX, offsetY);
					RuntimeLog.logVerbose("surfaceSetFixedSize: drawWidth:" + drawWidth + " drawHeight:" + drawHeight);
					RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(drawWidth, drawHeight);
					params.addRule(RelativeLayout.CENTER_HORIZONTAL);
					params.addRule(RelativeLayout.CENTER_VERTICAL);
					layout.updateViewLayout(surfaceView, params);
					RuntimeLog.logVerbose("***** SetFixedSize done! *****");
					// resizeWaiter is set only while the caller is blocked in waitFor, so this
					// step is skipped if the resize runs after the wait ends.
					if (resizeWaiter != null) {
						resizeWaiter.signal(false);
					}
				}
			}, 1L);
			// The waiter is created only after both posts; the resize step signals it only if it
			// runs after this assignment, otherwise waitFor returns when its 500 ms wait ends. If
			// this is called on the thread mainHandler uses, the posted steps can't run until the
			// wait is over.
			resizeWaiter = new LoginWaiter();
			resizeWaiter.waitFor(500L);
			// Cleared so the guard at the top lets the next resize through.
			resizeWaiter = null;
			mainHandler.postDelayed(new Runnable() {
				@Override
				public void run() {
					// Only view 5 is hidden here; view 6 keeps the visibility the resize step gave
					// it.
					View view = GameViewManager.getInstance().getView(5);
					view.setVisibility(View.GONE);
					RuntimeLog.logVerbose("***** Cover END! *****");
				}
			}, 500L);
			// Returns 0 once the work is scheduled, even if the wait ended before the resize
			// finished.
			return 0;
		}
		return -1;
	}
}
