/*
 * Hosts a social game screen: it picks a GameWebDelegate from the layout id, has it create the
 * GameMenuWebView, sets post data and loads pages, builds and handles the options menu, and
 * forwards lifecycle and key events to the delegate. The callback field is passed into the web
 * view factories and maps each GameHostCallback event to one of the abstract hooks that subclasses
 * implement. gameHandler turns numeric message codes into stored parameters, app-url checks,
 * package launches and page navigation. initGame or startGame must run first, because they set
 * context and create delegate and webView, which most other methods dereference.
 */
package com.norratro.sns;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.galsanix.vividruntime.launcher.AppIcons;
import com.galsanix.vividruntime.launcher.StringIds;
import com.norratro.config.RegionUrls;
import com.norratro.config.ResourceLookup;
import com.norratro.config.ServiceFacade;
import com.norratro.config.ServiceUrls;
import com.norratro.utils.FileUtils;
import com.norratro.utils.android.DisplayFitter;
import com.norratro.utils.android.ErrorDialogs;
import com.norratro.utils.android.LicenseAssetDialog;
import com.norratro.utils.android.PackageUtils;
import com.norratro.utils.android.RuntimeLog;
import com.norratro.utils.android.VersionDialog;
import com.norratro.utils.service.TrackingParams;

import java.io.File;
import java.lang.reflect.Method;

public abstract class SnsGameHost {

	/**
	 * Created by initContentView on the first initGame or startGame and never replaced afterwards;
	 * until then it is null, so forwarding methods without a try block throw.
	 */
	GameWebDelegate delegate;
	
	Context context;
	String appId;
	/**
	 * Filled by handler messages 327684 and 327687 as a space-split array; launchPackage passes it
	 * as the arguments extra, and clearParameters resets it to null.
	 */
	String[] parameters = null;

	private GameMenuWebView webView;
	/**
	 * Set only by startGame; while it is false, loadUrlWithReferer appends refererPageCode=1 to
	 * the referrer itself.
	 */
	private boolean webViewReady = false;
	private String version = "";

	/**
	 * When true, the handler delays the first view-switch message (393217) by one second, then
	 * clears the flag so that the reposted copy is processed normally.
	 */
	boolean directSocialGame = false;

    public abstract void onGameReady();
    public abstract void onAvatarStart();
    public abstract void onSettingsOpen();
    public abstract void onRefresh();
    public abstract void onRestart();
    public abstract void onPageUrl(String url);
    public abstract void onOpenPurchaseView(final String paymentId, final String appId, final String price);
    public abstract void onBack();
    public abstract void onAvatarReset();


    public final void setIconResource(final int resourceId) {
        delegate.setIconResource(resourceId);
    }
    /**
     * Delegate failures are swallowed, so a failed hide gives the caller no signal.
     */
    public final void hideGameUpdate(final Activity activity, final String version) {
    	try {
    		delegate.hideGameUpdate(activity, version);
    	} 
    	catch (Exception e) {
		}
    }

    /**
     * Maps the web view's events to the subclass hooks: onFinish goes to onGameReady,
     * onExternalLink to onBack, onStopRequested to onRestart, and purchase requests pass through
     * unchanged.
     */
    GameHostCallback callback = new GameHostCallback() {
		@Override
		public final void onFinish() {
            onGameReady();
		}
		
		@Override
		public final void onExternalLink() {
            onBack();
		}
		
		@Override
		public final void onOpenPurchaseView(String paymentId, String appId, String price) {
            // The SnsGameHost.this qualifier is required, because an unqualified call would
            // resolve to this anonymous class's own method and recurse.
            SnsGameHost.this.onOpenPurchaseView(paymentId, appId, price);
		}
		
		@Override
		public final void onStopRequested() {
            onRestart();
		}
	};  
	
    public final void initGame(final Activity activity, final String gameId, final String userCookie, final String title, final String version, boolean openMenu, final int layoutId, boolean directSocialGame) {
        try {
            RuntimeLog.logDebug("init");
            RuntimeLog.logDebug("appid:" + gameId);
            RuntimeLog.logDebug("cookie_url" + userCookie);
            RuntimeLog.logDebug("title" + title);
            RuntimeLog.logDebug("version" + version);
            RuntimeLog.logDebug("is_openmenu" + openMenu);
            RuntimeLog.logDebug("directSocialGame:" + directSocialGame);

            // context is stored first because initContentView reads resources through it; the
            // delegate is then chosen and builds the web view wired to gameHandler and callback.
            context = activity;
            appId = gameId;
            this.version = version;
            this.directSocialGame = directSocialGame;

            initContentView(layoutId);
            
            webView = delegate.createWebViewWithData(activity, gameId, userCookie, title, version, gameHandler, callback);
            
            // Direct social games target SOCIALGAMETOP and end the splash immediately, while other
            // launches target AMLAUNCH; the post data is set before any load below.
            if (directSocialGame) {
                webView.setAddPostData("targetPageCode=SOCIALGAMETOP&refererPageCode=1");
                delegate.onSplashEnd();
            }
            else {
                webView.setAddPostData("targetPageCode=AMLAUNCH&refererPageCode=1");
            }
            
            // Only with openMenu does this method load a page: the error page when no network is
            // reported, otherwise the social redirect URL; without openMenu the view is shown with
            // nothing loaded here.
            if (openMenu == true) {
                if (TrackingParams.isNetworkConnected((ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE)) == false) {
                    webView.loadErrorPage();
                }
                else {
                    webView.loadUrlAddData(ServiceUrls.getRedirectToSocialUrl());
                }
            }
            webView.visibleAnimation();
            try {
                // invalidateOptionsMenu is reached through reflection and only above HONEYCOMB; a
                // failure is logged and does not abort the rest of initialization.
                if (android.os.Build.VERSION.SDK_INT > android.os.Build.VERSION_CODES.HONEYCOMB) {
                    RuntimeLog.logDebug("invalidateOptionsMenu");
                    Class<?> CActivity = Class.forName("android.app.Activity");    
                    Method method = CActivity.getMethod("invalidateOptionsMenu");
                    if (method != null) {
                        method.invoke(activity);
                    }
                }
            }
            catch (Exception e) {
            	RuntimeLog.logError("menu invalidateOptionsMenu error");
            }
        }
        catch (Exception e) {
        	// Any earlier failure skips the remaining steps and is only logged, which can leave
        	// webView null or not loaded.
        	RuntimeLog.logError("webview setting error e:" + e.toString());
        }
    }
    /**
     * Unlike initGame, this marks webViewReady, enables default key dispatch and always loads
     * something: the given url, or the error page when offline.
     */
    public final void startGame(final Activity activity, final String appId, final String cookie_url, final String title, final String adddata, final int layoutId, final String url) {
        context = activity;
        this.appId = appId;

        initContentView(layoutId);
        
        webView = delegate.createWebView(activity, appId, cookie_url, title, gameHandler, callback);

        webViewReady = true;

        // For example, adddata "targetPageCode=HELP" gives the post data
        // "refererPageCode=1&targetPageCode=HELP", and a null adddata leaves just
        // "refererPageCode=1".
        String add_data = "refererPageCode=1";
        if (adddata != null) {
            add_data = add_data + "&" + adddata;
        }
        webView.enableDefaultKeyDispatch(true);
        webView.setAddPostData(add_data);
        if (TrackingParams.isNetworkConnected((ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE)) == false) {
            webView.loadErrorPage();
        }
        else {
            webView.loadUrlAddData(url);
        }
        webView.visibleAnimation();
    }
    /**
     * The item ids used here are the cases in onOptionsItemSelected, so both must change together;
     * the top level holds 4, 1, 11, 7, the submenu 6, and either 8 or 3.
     */
    public final void createOptionsMenu(Context context, Menu menu, boolean direct_playmode, boolean playmode, boolean is_avatarplay) {
        menu.add(0, 4, 0, StringIds.menuStopSession)
        .setIcon(AppIcons.iconStopSession);
        menu.add(0, 1, 0, StringIds.menuHelp)
        .setIcon(AppIcons.iconHelp);
        menu.add(0, 11, 0, StringIds.menuMail)
        .setIcon(AppIcons.iconMail);
        menu.add(0, 7, 0, StringIds.menuSetting)
        .setIcon(AppIcons.iconSetting);

        SubMenu subMenu = menu.addSubMenu(0, 6, 0, StringIds.menuOther)
        .setIcon(AppIcons.iconOther);

        // The delegate adds its own submenu entries before the host's conditional ones.
        delegate.addMenuItems(subMenu);
        
        if (is_avatarplay) {
            subMenu.add(0, 5, 0, StringIds.menuLicense);
            subMenu.add(0, 9, 0, StringIds.menuSettingsOpen);
        }

        if (direct_playmode) {
            subMenu.add(0, 2, 0, StringIds.menuRefresh);
        }

        // The fit-display toggle appears only when the resources allow fitting; it shows Off (13)
        // while fitting is enabled and On (12) otherwise.
        if (DisplayFitter.canFitResources(context.getResources())) {
            if (DisplayFitter.isFitEnabled(context)) {
                subMenu.add(0, 13, 0, StringIds.menuFitDisplayOff);
            } else {
                subMenu.add(0, 12, 0, StringIds.menuFitDisplayOn);
            }
        } 

        subMenu.add(0, 0, 0, StringIds.menuClearCache);

        // playmode selects the immediate restart (8, with no dialog) instead of the confirmed
        // restart (3).
        if (playmode) {
            menu.add(0, 8, 0, StringIds.menuRestartNow)
            .setIcon(AppIcons.iconRestart);
        } else {
            menu.add(0, 3, 0, StringIds.menuRestart)
            .setIcon(AppIcons.iconRestart);
        }
    }
    /**
     * Returns true for ids 0, 1, 7 and 11 and false for all others, including the confirmed
     * refresh (2) and settings open (9).
     */
    public final boolean onOptionsItemSelected(Context context, MenuItem item, String title) {
        RuntimeLog.logDebug("optionsItemSelected id:" + item.getItemId());

        // This shared builder gets its title and cancel button up front but is shown only by the
        // confirm cases 0, 2, 3 and 9; the chosen action runs from the OK listener, not from this
        // method.
        AlertDialog.Builder dialog = new AlertDialog.Builder(context);
        ErrorDialogs.applyKeyBlock(dialog);
        dialog.setTitle(title);
        dialog.setNegativeButton(context.getString(StringIds.dialogCancel), null);
        switch (item.getItemId()) {
        case 0:
            dialog.setMessage(context.getString(StringIds.clearCacheConfirm));
            dialog.setPositiveButton(context.getString(StringIds.dialogOk), new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    cleanCache();
                }
            });
            dialog.show();
            return true;
        case 1:
            // Help and settings both set a targetPageCode with refererPageCode=1 and then load the
            // social redirect URL; errors, such as webView still being null, are swallowed.
            try {
                String addData = "targetPageCode=HELP";
                addData = addData + "&refererPageCode=1";
                webView.setAddPostData(addData);
                webView.loadUrlAddData(ServiceUrls.getRedirectToSocialUrl());
            }
            catch (Exception e) {

            }
            return true;
        case 2:
            dialog.setMessage(context.getString(StringIds.refreshConfirm));
            dialog.setPositiveButton(context.getString(StringIds.dialogOk), new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    onRefresh();
                }
            });
            dialog.show();
            return false;
        case 3:
            dialog.setMessage(context.getString(StringIds.restartConfirm));
            dialog.setPositiveButton(context.getString(StringIds.dialogOk), new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    onRestart();
                }
            });
            dialog.show();
            break;
        case 4:
            // Stopping the session reloads through the delegate without asking for confirmation.
            try {
                delegate.reloadWebView();
            }
            catch(Exception e) {
              
            }
            break;
        case 5:
            (new LicenseAssetDialog(context)).show();
            break;
        case 6:
            // Selecting the submenu entry itself needs no action here.
            break;
        case 7:
            try {
                String addData = "targetPageCode=SETTING";
                addData = addData + "&refererPageCode=1";
                webView.setAddPostData(addData);

                webView.loadUrlAddData(ServiceUrls.getRedirectToSocialUrl());
            }
            catch (Exception e) {

            }
            return true;
        case 8:
            onRestart();
            break;
        case 9:
            dialog.setMessage(context.getString(StringIds.settingsOpenConfirm));
            dialog.setPositiveButton(context.getString(StringIds.dialogOk), new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    onSettingsOpen();
                }
            });
            dialog.show();
            return false;
        case 10:
            (new VersionDialog(context)).showVersion(version);
            break;
        case 11:
            try {
                // Mail settings are posted to the handler as code 7 with the URL; the handler has
                // no case for 7, so its default passes the message to the delegate.
                Message msg = gameHandler.obtainMessage(7, ServiceUrls.getMailSettingUrl());
                gameHandler.sendMessage(msg);
            }
            catch (Exception e) {

            }
            return true;
        case 12:
        case 13:
            // Id 13 (Off) disables fitting and 12 enables it; this branch uses a separate builder
            // on the stored context, without the shared title.
            final int selectedItemId = item.getItemId();
                AlertDialog.Builder ad = new AlertDialog.Builder(this.context);
                final boolean fitEnabled = (selectedItemId == 13) ? false : true;
                ad.setMessage(this.context.getString(StringIds.fitDisplayConfirm));
                ad.setPositiveButton(this.context.getString(StringIds.fitDisplayOk), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        // The process is killed last, so fitDisplay, the restart hook and the
                        // launch of appId's intent must all happen before it.
                        DisplayFitter.fitDisplay(SnsGameHost.this.context, fitEnabled);
                        onRestart();
                        SnsGameHost.this.context.startActivity(ServiceFacade.getInstance().getLaunchIntent(appId));
                        android.os.Process.killProcess(android.os.Process.myPid());
                    }
                });
                ad.setNegativeButton(this.context.getString(StringIds.fitDisplayCancel), null);
                ad.show();
            break;
        }
        return false;
    }
    public final void setIconFromFile(final String iconPath) {
        delegate.setIconFromFile(iconPath);
    }
    /**
     * When offline, the error page is shown. Otherwise a non-empty referrer replaces the post
     * data, and a null or empty one leaves the post data as it was. Before startGame,
     * "targetPageCode=HELP" is posted as "targetPageCode=HELP&refererPageCode=1".
     */
    public final void loadUrlWithReferer(String referrer) {
        if (TrackingParams.isNetworkConnected((ConnectivityManager)context.getSystemService(Context.CONNECTIVITY_SERVICE)) == false) {
            webView.loadErrorPage();
        }
        else {
            if (referrer != null && referrer.length() > 0) {
                if (webViewReady == false) {
                    referrer = referrer + "&refererPageCode=1";
                }
                webView.setAddPostData(referrer);
            }
            webView.loadUrlAddData(ServiceUrls.getRedirectToSocialUrl());
        }
    }
    public final void dispatchKeyDown(KeyEvent keyEvent) {
        try {
        	delegate.dispatchKeyDown(keyEvent);
        }
        catch (Exception e) {

        }
    }
    public final void dispatchKeyUp(KeyEvent keyEvent) {
        try {
            delegate.dispatchKeyDown(keyEvent);
        }
        catch (Exception e) {

        }
    }
    public final void setPlayButtonEnabled(final boolean enabled) {
        try {
            delegate.setPlayButtonEnabled(enabled);
        }
        catch (Exception e) {

        }
    }
    /**
     * Posts code 327688 after 1000 ms; the handler then re-polls every 100 ms while the splash
     * animates with window focus, and finally calls onPageUrl(appId).
     */
    public final void scheduleSplashCheck() {
        gameHandler.sendEmptyMessageDelayed(327688, 1000);
    }
    public abstract void onUrlMessage(final String parameter);
    public final void onStart() {
        RuntimeLog.logVerbose("onStart()");
    }
    public final void onResume() {
        RuntimeLog.logVerbose("onResume()");
        delegate.onResume();
    }

    public final void onPause() {
        RuntimeLog.logVerbose("onPause()");
        delegate.onPause();
    }
    public final void onStop() {
        RuntimeLog.logVerbose("onStop()");
        delegate.onStop();
    }
    /**
     * After the delegate's hook, the view id named ggee_main_layout is resolved and its whole tree
     * is stripped of drawables; a non-Activity context or a missing view ends up in the catch and
     * is logged.
     */
    public final void onDestroy() {
        RuntimeLog.logVerbose("onDestroy()");
        delegate.onDestroy();
        try {
            ResourceLookup lookup = ResourceLookup.getInstance();
            int contentViewID = lookup.getResourceId("id", "ggee_main_layout");
            final Activity activity = (Activity)context;
            final View view = activity.findViewById(contentViewID);
            clearViewTree(view);
        }
        catch (Exception e) {
        	RuntimeLog.logErrorWithThrowable("cleanupView error", e);
        }
    }
    /**
     * Works depth-first: it clears an ImageView's image, clears every view's background, then
     * recurses into each child of a ViewGroup; a null view throws at setBackgroundDrawable.
     */
    private static void clearViewTree(final View view) {
    	RuntimeLog.logDebug("view: " + view);
        if (view instanceof ImageView) {
            final ImageView iv = (ImageView) view;
            iv.setImageDrawable(null);
            RuntimeLog.logDebug("imageview free");
        }
        view.setBackgroundDrawable(null);
        if (view instanceof ViewGroup) {
        	final ViewGroup vg = (ViewGroup) view;
            final int childCount = vg.getChildCount();
            for( int i = 0; i < childCount; i++ ) {
            	clearViewTree(vg.getChildAt(i));
            }                 
        }
    }
    public final void setDirectGame() {
        delegate.onDirectGame();    
    }
    public final void showGameUpdate() {
        try {
        	delegate.showGameUpdate();
        }
        catch (Exception e) {

        }
    }
    public final String[] getParameters() {
    	RuntimeLog.logDebug("getParameters:" + parameters);
        return parameters;
    }
    public final void clearParameters() {
    	RuntimeLog.logDebug("clearParameters");
        parameters = null;
    }

    /**
     * Errors, including a null webView before initGame or startGame, are ignored.
     */
    public final void cleanCache() {
        try {
        	RuntimeLog.logDebug("cleanCache");
            webView.clearCache(true);
        }
        catch (Exception e) {

        }
    }

    /**
     * The delegate is chosen only once: the layout named ggee_outer in this package selects
     * SNSMenuController, and any other id selects SnsGameMenu. getIdentifier returns 0 for a
     * missing name, so in that case only layoutId 0 selects SNSMenuController. Later calls keep
     * the first choice.
     */
    private void initContentView(int layoutId) {
        if (delegate == null) {
            final int menuId = context.getResources().getIdentifier("ggee_outer", "layout", context.getPackageName());
            if (menuId == layoutId) {
                delegate = new SNSMenuController();
            }
            else {
            	delegate = new SnsGameMenu();
            }
        }
    }
    
    /**
     * Returns true only when the url starts with one of the two social game prefixes and the
     * loader mode is 0 or 2. In that case it posts 327684 with the whole url, which is stored as
     * parameters, and code 2 with the extracted app id, which is handled by onPageUrl.
     */
    final boolean handleAppUrl(final String url) {
        boolean ret = false;
        if (url == null || url.length() == 0) return ret;

        final String appPrefix1 = RegionUrls.getInstance().getSocialGameUrl(1);
        final String appPrefix2 = RegionUrls.getInstance().getSocialGameUrl(2);
        String appId = null;

        // the app id follows the social game url prefix
        if (url.startsWith(appPrefix1)) {
            appId = url.substring(appPrefix1.length());
        }
        else if (url.startsWith(appPrefix2)) {
            appId = url.substring(appPrefix2.length());
        }
        else {
        	return ret;
        }

        // Everything from the first "?" is dropped, so prefix + "abc?x=1" yields "abc"; a url
        // equal to the prefix yields an empty id.
        final int index = appId.indexOf("?");
        if (-1 != index) {
        	appId = appId.substring(0, index);
        }
        RuntimeLog.logDebug("checkAppId() appId:" + appId);

        try {
        	final int nLaunchType = PackageUtils.getLoaderMode(context, null);

        	// Any other loader mode, or an exception here, returns false, and the handler then
        	// passes the view-switch message to the delegate.
        	if (nLaunchType == 2 || nLaunchType == 0) {
        		Message msg = gameHandler.obtainMessage(327684, url);
        		gameHandler.sendMessage(msg);

        		msg = gameHandler.obtainMessage(2, appId);
        		gameHandler.sendMessage(msg);

        		ret = true;
        	}
        }
        catch (Exception e) {
            RuntimeLog.logError("checkAppId() Exception e:"+e.toString());
        }
        return ret;
    }

    public final void launchPackage(String packageName, String continueUrl) {
        try{
            try {
                // packageName must be "package/activity". A value without "/" makes loadings[1]
                // throw, which lands in the same catch as a failed activity start.
                String[] loadings = packageName.split("/");
                // A name in this app's own package is not launched; the stored appId goes to
                // onPageUrl instead.
                if (context.getPackageName().equals(loadings[0])) {
                    onPageUrl(appId);
                    return;
                }
                Intent intent = new Intent();
                intent.setClassName(loadings[0], loadings[1]);
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                // The target gets playtype=direct plus any stored parameters, which are cleared
                // only after startActivity returns.
                intent.putExtra("playtype", "direct");
                if (parameters != null) {
                    intent.putExtra("arguments", parameters);
                }
                context.startActivity(intent);
                clearParameters();
                return;
            }catch (Exception cne) {
                // When the launch fails and the package is the avatar package, the avatar path
                // takes over. Any other package, or an exception in this check, falls through to
                // opening continueUrl in a browser.
                if (packageName.split("/")[0].equals(RegionUrls.getInstance().getAvatarPackage())) {
                    launchAvatarPlatform();
                    return;
                }
            }
        } catch (Exception e) {
            RuntimeLog.logError("avatar platform error");
        }
        // fall back to opening the continue url in a browser
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(continueUrl));
        try{
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(intent);
        }catch (Exception ex) {
            RuntimeLog.logError("jacket_browserLaunch url:" + continueUrl);
        }
    }

    /**
     * Returns true only when the package's manifest meta-data holds a non-null
     * ggee_avatar_platform string; a missing package, absent meta-data or any other error gives
     * false.
     */
    private boolean hasAvatarPlatform(final String packageName) {

        RuntimeLog.logDebug("isAvatarPlay : " + packageName);

        boolean hasAvatar = false;
        try {
            PackageManager pm = context.getPackageManager();
            ApplicationInfo appInfo = pm.getApplicationInfo(packageName, PackageManager.GET_META_DATA);
            String val = appInfo.metaData.getString("ggee_avatar_platform");
            if (val != null) {
                hasAvatar = true;
            }
        }catch (Exception e) {
        }

        return hasAvatar;
    }

    /**
     * The meta-data flag is checked on this app's own package. A stored parameter equal to
     * startpage=5, 7 or 9 sends the user to the store search even when the flag is present;
     * otherwise the flag leads to onAvatarStart.
     */
    private void launchAvatarPlatform() {
        try{
            RuntimeLog.logDebug("launchAvatarPlatform");
            String packageName = context.getPackageName();
            boolean isAvatarOriginal = false;
            String[] originalTag = {
                "startpage=5",
                "startpage=7",
                "startpage=9"};
            if (parameters != null) {
                for (String para : parameters) {
                    for (String ol : originalTag) {
                        if (para.equals(ol)) {
                            isAvatarOriginal = true;
                        }
                    }
                }
            }
            RuntimeLog.logDebug("isAvatarOriginal : " + isAvatarOriginal);
            if (hasAvatarPlatform(packageName) && !isAvatarOriginal) {
                onAvatarStart();
            }
            else {
                    // Opens the store search for the avatar package; parameters are cleared only
                    // on this path.
                    Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(ServiceFacade.getInstance().getMarketSearchBase()
                        + RegionUrls.getInstance().getAvatarPackage()));
                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    // The extra flag is added only above GINGERBREAD_MR1.
                    if(android.os.Build.VERSION.SDK_INT > android.os.Build.VERSION_CODES.GINGERBREAD_MR1){
                        intent.addFlags(0x00008000);
                    }
                    context.startActivity(intent);
                    clearParameters();
            }
        }catch (Exception e) {
            RuntimeLog.logError("launchAvatarPlatform:" + e.toString());
        }
    }

    /**
     * Built with the no-argument constructor, so it uses the looper of the thread that creates
     * this host. Any exception inside a case, such as a payload of the wrong type, is swallowed
     * and the message is dropped.
     */
    final Handler gameHandler = new Handler() {
        @Override
        public final void handleMessage(Message msg) {
        	RuntimeLog.logDebug("mGameHandler: msg.what:" + msg.what);

            try {

            switch (msg.what) {
                // A view switch is held back: with directSocialGame a copy is reposted once after
                // 1000 ms, and while the delegate reports splash animation it is reposted every
                // 500 ms. A copy is needed because the looper recycles the original after
                // handleMessage returns. Only after that is the url tried as an app url, and the
                // delegate receives the message if it was not handled.
                case 393217:
                	if (directSocialGame == true) {
                    	RuntimeLog.logDebug("mDirectSocialGame wait HANDLER_TYPE_VIEW_SWITCH ");
                    	directSocialGame = false;
                		Message msg2 = new Message();
                		msg2.copyFrom(msg);
                        gameHandler.sendMessageDelayed(msg2, 1000);
                	}
                	else {
	                	if (delegate.isSplashAnimating() == true) {
	                		RuntimeLog.logDebug("isSplashAnimation wait HANDLER_TYPE_VIEW_SWITCH ");
	                		Message msg2 = new Message();
	                		msg2.copyFrom(msg);
	                        gameHandler.sendMessageDelayed(msg2, 500);
	                	}
	                	else {
	                        if (handleAppUrl((String) msg.obj) == false) {
		                        delegate.dispatchMessage(msg);
	                        }
	                	}
                	}
                    break;
                case 327684:
                    // The value is split on single spaces, so "a b" gives {"a", "b"}; a null
                    // payload throws and the message is dropped.
                    final String value = (String) msg.obj;
                    RuntimeLog.logDebug("value:" + value + ":end");
                    parameters = value.split(" ");
                    break;
                case 327688:
                	// Polling continues every 100 ms only while the splash animates and the
                	// activity window has focus; without focus it goes straight to
                	// onPageUrl(appId).
                	if (delegate.isSplashAnimating() == true) {
                		if (((Activity)context).hasWindowFocus()) {
                			RuntimeLog.logDebug("isSplashAnimation wait HANDLER_TYPE_DELAY_SPLASH_DIRECT_PLAY ");
        	                gameHandler.sendEmptyMessageDelayed(327688, 100);
        	                break;
                		}
                	}
                    onPageUrl(appId);
                    break;
                case 327686:
                    try {
                        // Deletes the shared avatar app directory recursively; onAvatarReset runs
                        // even if the deletion failed.
                        final ServiceFacade facade = ServiceFacade.getInstance();
                        final String dir = facade.getCommonAppDir("avatar");
                        RuntimeLog.logDebug("all uninstall dir:" + dir);
                        FileUtils.deleteRecursively(new File(dir));
                    }
                    catch (Exception e) {
                    	RuntimeLog.logErrorWithThrowable("avatar dir error", e);
                    }
                    onAvatarReset();
                    break;
                case 327687:
                    final String value2 = (String) msg.obj;
                    RuntimeLog.logDebug("value:" + value2 + ":end");
                    parameters = value2.split(" ");
                    break;
                case 3:
                    // Null payloads for codes 3 and 2 are ignored.
                    if (null != msg.obj) {
                        onUrlMessage((String) msg.obj);
                    }
                    break;
                case 2:
                    if (null != msg.obj) {
                        onPageUrl((String) msg.obj);
                    }
                    break;
                case 6:
                    onRestart();
                    break;
                case 327685:
                    // The payload is the pair {packageName, continueUrl}.
                    String[] puckageInfo = (String[]) msg.obj;
                    launchPackage(puckageInfo[0], puckageInfo[1]);
                    break;
                default:
                	// Unknown codes, including 7 from the mail menu item, go to the delegate.
                	delegate.dispatchMessage(msg);
                    break;
                }
            }
            catch (Exception e) {
            }
        }
    };
}
