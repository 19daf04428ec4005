/*
 * Holds the launch settings of one game session in a single shared instance, which makeLaunchData
 * or makeAvatarData fill from an Intent and other classes then read through getters.
 * makeLaunchData reads the intent extras and picks a play type: 0 for market, 1 for manager, 2 for
 * an app found in AppStore, and 3 when ServiceFacade.isNotVividLauncher is true. It then either
 * rebuilds the fields for the built-in market app through prepareMarketData or takes the layout
 * fields from the stored AppInfo. Each make method catches and logs its own exceptions, so a
 * failure partway keeps the fields already set. setDisplaySize computes the usable screen size,
 * which getDisplaySize hands out.
 */
package com.galsanix.vividruntime.launcher;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.net.Uri;
import android.view.Display;
import android.view.WindowManager;

import com.norratro.config.RegionUrls;
import com.norratro.config.ServiceFacade;
import com.norratro.config.ServiceUrls;
import com.norratro.utils.android.RuntimeLog;
import com.norratro.utils.service.TrackingParams;

import java.io.File;

public final class GameInfo
{
    /**
     * Created in the static initializer, so getInstance never returns null and every caller shares
     * the same fields.
     */
    private static GameInfo instance;
    /**
     * isMarketMode tests for 0 and isManagerMode tests for 1; makeLaunchData and makeAvatarData
     * choose the value.
     */
    private int playType;
    private String appId;
    private String title;
    private String arguments[];
    private boolean finishRequested;
    private String dataDir;
    private String rootDir;
    /**
     * Starts true; prepareMarketData clears it, and setTitleEnabled cannot change it while in
     * market mode.
     */
    private boolean titleEnabled;
    private String orientation;
    private String fixedSize;
    private String aspect;
    private boolean hardwareAccelerated;
    private boolean debugMode;
    private boolean resCheck;
    private boolean debuggable;
    private String baseDir;
    private String resDir;
    private String tmpDir;
    /**
     * Usable size in pixels as computed by setDisplaySize; both stay zero until it runs.
     */
    private int displayWidth;
    private int displayHeight;
    private String urlGgee;
    private String packageGgee;
    private String cookieUrl;
    private String marketName;
    /**
     * Set by makeAvatarData and cleared by resetAvatarData.
     */
    private boolean avatarDataLoaded;
    
    static
    {
        GameInfo.instance = new GameInfo();
    }
    
    /**
     * Most string fields start empty rather than null, but arguments, urlGgee, packageGgee,
     * cookieUrl and marketName stay null until a make method sets them.
     */
    private GameInfo() {
        this.playType = 0;
        this.appId = "";
        this.title = "";
        this.finishRequested = false;
        this.dataDir = "";
        this.rootDir = "";
        this.titleEnabled = true;
        this.orientation = "";
        this.fixedSize = "";
        this.aspect = "";
        this.hardwareAccelerated = false;
        this.debugMode = false;
        this.resCheck = false;
        this.debuggable = false;
        this.baseDir = "";
        this.resDir = "";
        this.tmpDir = "";
        this.displayWidth = 0;
        this.displayHeight = 0;
        this.avatarDataLoaded = false;
    }
    
    public static GameInfo getInstance() {
        return GameInfo.instance;
    }
    
    public final void setFinishRequested(final boolean finishRequested) {
        this.finishRequested = true;
    }
    
    public final boolean isFinishRequested() {
        return this.finishRequested;
    }
    
    /**
     * Switches the session to the built-in market app "com.galsanix.gamecenter". For a VIEW intent
     * the arguments come from the URI query. Otherwise, when the requested appId is not in
     * AppStore, a ticket argument array is built and appId is cleared. The second try block runs
     * even if argument parsing threw, so the market paths and the AppStore database are still set
     * up.
     */
    private void prepareMarketData(final Context context, final Intent intent) {
        try {
            if ("android.intent.action.VIEW".equals(intent.getAction())) {
                final Uri uri = intent.getData();
                final String uriLog = "b intent uri:" + uri.toString();
                int count = 0;
                String id = null;
                // With no query, arguments keep the value makeLaunchData gave them.
                if (uri.getQuery() != null) {
                    final String[] params = uri.getQuery().split("&");
                    String paidStatus = null;
                    // Example: "id=abc&stat=ok" gives count 2 and {"abc","paid_ok"}, while
                    // "stat=ok" alone gives {"paid_ok"}. A pair with a second "=" splits into more
                    // than two parts and is skipped.
                    for (int i = 0; i < params.length; ++i) {
                        final String[] pair = params[i].split("=");
                        if (pair.length == 2 && pair[0].equals("id")) {
                            id = pair[1];
                            ++count;
                        }
                        if (pair.length == 2 && pair[0].equals("stat") && pair[1].equals("ok")) {
                            paidStatus = "paid_ok";
                            ++count;
                        }
                    }
                    // The array is sized by how many matches were found: the id first, then the paid
                    // status, each only when present.
                    this.arguments = new String[count];
                    if (id != null) {
                        this.arguments[0] = id;
                    }
                    if (paidStatus != null) {
                        this.arguments[count - 1] = paidStatus;
                    }
                }
            }
            else if (this.appId != null && !AppStore.hasApp(context, this.appId)) {
                (this.arguments = new String[3])[0] = this.appId;
                this.arguments[1] = "ticket";
                this.arguments[2] = null;
                try {
                    if (intent.hasExtra("mkt")) {
                        this.arguments[2] = "mkt=" + intent.getStringExtra("mkt");
                    }
                }
                catch (Exception ex2) {
                    RuntimeLog.logException(ex2);
                }
                // A missing "mkt" extra, or a failed read of it, leaves null here, which is turned
                // into an empty string.
                if (this.arguments[2] == null) {
                    this.arguments[2] = "";
                }
                this.appId = null;
            }
        }
        catch (Exception ex) {
            RuntimeLog.logErrorWithThrowable("market Argument error e:" + ex.toString(), ex);
        }
        try {
            final String runtimeDir = context.getApplicationInfo().dataDir + "/runtime/";
            RuntimeLog.logDebug("***** Make Market data ******");
            this.rootDir = runtimeDir;
            this.appId = "com.galsanix.gamecenter";
            this.titleEnabled = false;
            this.orientation = "portrait";
            this.fixedSize = "480x800";
            this.aspect = "width_fixed";
            this.title = context.getString(StringIds.marketTitle);
            this.baseDir = LaunchGameManager.getAppRootPath();
            // resDir sits under the runtime data directory set as rootDir just above, while tmpDir
            // sits under LaunchGameManager.getAppRootPath.
            this.resDir = this.rootDir + this.appId + "/res";
            this.tmpDir = this.baseDir + "/" + this.appId + "/.tmp";
            AppStore.createDatabase(context);
        }
        catch (Exception ex3) {
            RuntimeLog.logErrorWithThrowable("makeMarketData error e:" + ex3.toString(), ex3);
        }
    }
    
    /**
     * Copies the intent extras into the fields, then decides playType from appId. Market mode then
     * calls prepareMarketData, which overwrites appId, rootDir and the layout fields. Modes 2 and
     * 3 replace orientation, fixedSize, aspect and title with the stored AppInfo when one exists.
     * Mode 1 keeps the values from the intent.
     */
    public final void makeLaunchData(final Context context, final Intent intent) {
        try {
            this.dataDir = context.getApplicationInfo().dataDir + "/runtime/";
            this.appId = intent.getStringExtra("appid");
            this.rootDir = intent.getStringExtra("rootdirectory");
            // Without a "rootdirectory" extra, games are looked up under
            // LaunchGameManager.getAppRootPath.
            if (this.rootDir == null) {
                this.rootDir = LaunchGameManager.getAppRootPath();
            }
            this.orientation = intent.getStringExtra("orientation");
            this.debugMode = intent.hasExtra("debug");
            this.resCheck = intent.hasExtra("reschk");
            // A ".rescheck" file in the game's directory turns resource checking on even without
            // the "reschk" extra.
            if (new File(this.rootDir + "/" + this.appId + "/.rescheck").isFile()) {
                this.resCheck = true;
            }
            // Flag 128 is PackageManager.GET_META_DATA, and the 0x2 tested below is
            // ApplicationInfo.FLAG_DEBUGGABLE.
            final PackageInfo packageInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 128);
            if (!TrackingParams.isConfigUnchanged() || (packageInfo.applicationInfo.flags & 0x2) != 0x0) {
                this.debuggable = true;
            }
            this.fixedSize = intent.getStringExtra("fixedsize");
            this.aspect = intent.getStringExtra("aspect");
            this.urlGgee = intent.getStringExtra("url_ggee");
            this.packageGgee = intent.getStringExtra("package_ggee");
            this.marketName = intent.getStringExtra("market_name");
            if (intent.hasExtra("arguments")) {
                this.arguments = intent.getStringArrayExtra("arguments");
            }
            else {
                this.arguments = new String[0];
            }
            if (intent.hasExtra("hardware_accelerated")) {
                this.hardwareAccelerated = true;
            }
            this.cookieUrl = intent.getStringExtra("cookie_url");
            try {
                // The checks are ordered: isNotVividLauncher wins first, then a "manager"
                // playtype, then the app being present in AppStore, and anything else falls to
                // market mode 0. If a check throws, playType keeps its earlier value, which is 0
                // on first use.
                String playTypeString = intent.getStringExtra("playtype");
                if (ServiceFacade.isNotVividLauncher(context)) {
                    this.playType = 3;
                }
                else if (playTypeString != null && playTypeString.equals("manager")) {
                    this.playType = 1;
                }
                else if (this.appId != null && AppStore.hasApp(context, this.appId)) {
                    this.playType = 2;
                }
                else {
                    this.playType = 0;
                }
            }
            catch (Exception ex2) {
                RuntimeLog.logErrorWithThrowable("playtype set error", ex2);
            }
            switch (this.playType) {
                case 0: {
                    this.prepareMarketData(context, intent);
                    break;
                }
                case 2:
                case 3: {
                    // Mode 3 also looks the app up here even though it was chosen without checking
                    // AppStore; a null result leaves the intent's layout values.
                    final AppInfo appInfo = AppStore.getAppById(context, this.appId);
                    if (appInfo != null) {
                        this.orientation = appInfo.orientation;
                        this.fixedSize = appInfo.fixedSize;
                        this.aspect = appInfo.aspect;
                        this.title = appInfo.title;
                        break;
                    }
                    break;
                }
            }
            // These defaults are applied after the switch, so they also cover the fields that
            // prepareMarketData or AppInfo left unset.
            if (this.cookieUrl == null) {
                this.cookieUrl = ServiceUrls.getApiBaseUrl();
            }
            if (this.orientation == null) {
                this.orientation = "";
            }
        }
        catch (Exception ex) {
            RuntimeLog.logErrorWithThrowable("launche Data error e:" + ex.toString(), ex);
        }
        this.toString();
    }
    
    /**
     * Sets up the avatar platform app, taking its id, directories and URLs from RegionUrls and
     * ServiceFacade; the intent only supplies "arguments". avatarDataLoaded is set before the try
     * block, so it stays set even if a later step throws. fixedSize, aspect, hardwareAccelerated
     * and titleEnabled keep whatever values they had before.
     */
    public final void makeAvatarData(final Context context, final Intent intent) {
        RuntimeLog.logDebug("makeAvatarData");
        this.avatarDataLoaded = true;
        try {
            this.dataDir = context.getApplicationInfo().dataDir + "/runtime/";
            this.appId = RegionUrls.getInstance().getAvatarPlatformAppId();
            this.rootDir = ServiceFacade.getInstance().getCommonAppDir("rootdir");
            this.orientation = "portrait";
            this.debugMode = false;
            this.resCheck = false;
            this.debuggable = false;
            this.urlGgee = ServiceFacade.getInstance().getFindMoreGameUrl(context.getPackageName(), this.appId);
            this.packageGgee = ServiceFacade.getInstance().getFindMoreGamePackage();
            this.marketName = ServiceFacade.getInstance().getMarketName();
            if (intent.hasExtra("arguments")) {
                this.arguments = intent.getStringArrayExtra("arguments");
            }
            else {
                this.arguments = new String[0];
            }
            // If ServiceFacade gives no server address, the check below falls back to the API base
            // URL.
            this.cookieUrl = ServiceFacade.getInstance().getServerAddress();
            try {
                if (ServiceFacade.isNotVividLauncher(context)) {
                    this.playType = 3;
                }
                else {
                    this.playType = 2;
                }
            }
            catch (Exception ex2) {
                RuntimeLog.logErrorWithThrowable("playtype set error", ex2);
            }
            this.title = context.getString(StringIds.avatarTitle);
            if (this.cookieUrl == null) {
                this.cookieUrl = ServiceUrls.getApiBaseUrl();
            }
            if (this.orientation == null) {
                this.orientation = "";
            }
        }
        catch (Exception ex) {
            RuntimeLog.logErrorWithThrowable("launche Data error e:" + ex.toString(), ex);
        }
        this.toString();
    }
    
    public final boolean isMarketMode() {
        return this.playType == 0;
    }
    
    public final boolean isManagerMode() {
        return 1 == this.playType;
    }
    
    public final boolean isAvatarDataLoaded() {
        return this.avatarDataLoaded;
    }
    
    public final void resetAvatarData() {
        this.avatarDataLoaded = false;
    }
    
    public final int getPlayType() {
        return this.playType;
    }
    
    public final String getAppId() {
        return this.appId;
    }
    
    public final String getTitle() {
        return this.title;
    }
    
    public final String[] getArguments() {
        return this.arguments;
    }
    
    public final String getRootDir() {
        return this.rootDir;
    }
    
    public final boolean isTitleEnabled() {
        return this.titleEnabled;
    }
    
    public final void setTitleEnabled(final boolean titleEnabled) {
        // In market mode the title bar setting chosen by prepareMarketData is kept.
        if (!this.isMarketMode()) {
            this.titleEnabled = titleEnabled;
        }
    }
    
    public final String getOrientation() {
        return this.orientation;
    }
    
    public final String getFixedSize() {
        return this.fixedSize;
    }
    
    public final String getAspect() {
        return this.aspect;
    }
    
    public final boolean isHardwareAccelerated() {
        return this.hardwareAccelerated;
    }
    
    public final Boolean isDebugMode() {
        return this.debugMode;
    }
    
    public final void setDebugMode(final boolean debugMode) {
        this.debugMode = false;
    }
    
    public final Boolean isResCheck() {
        return this.resCheck;
    }
    
    public final boolean isDebuggable() {
        return this.debuggable;
    }
    
    public final String getUrlGgee() {
        return this.urlGgee;
    }
    
    public final String getPackageGgee() {
        return this.packageGgee;
    }
    
    @Override
    public final String toString() {
        return "";
    }
    
    public final String getCookieUrl() {
        return this.cookieUrl;
    }
    
    public final String getMarketName() {
        // Turns a null market name into an empty string, so callers need no null check.
        return (this.marketName == null) ? "" : this.marketName;
    }
    
    public final String getDataDir() {
        return this.dataDir;
    }
    
    public final String getBaseDir() {
        return this.baseDir;
    }
    
    public final String getResDir() {
        return this.resDir;
    }
    
    public final String getTmpDir() {
        return this.tmpDir;
    }
    
    /**
     * Starts from the default display size, swapping width and height when swapSize is set and the
     * display's shape disagrees with requestedOrientation, where 1 expects portrait and 2 expects
     * landscape. offsetY is then taken off the height. Example: a 1280x720 display with
     * requestedOrientation 1, swapSize true and offsetY 50 gives 720x1230.
     */
    public final void setDisplaySize(final Context context, final int offsetX, final int offsetY, final int requestedOrientation, final boolean swapSize) {
        try {
            final Display defaultDisplay = ((WindowManager)context.getSystemService("window")).getDefaultDisplay();
            this.displayWidth = defaultDisplay.getWidth();
            this.displayHeight = defaultDisplay.getHeight();
            if ((requestedOrientation == 1 && defaultDisplay.getWidth() > defaultDisplay.getHeight()) || (requestedOrientation == 2 && defaultDisplay.getWidth() < defaultDisplay.getHeight())) {
                RuntimeLog.logDebug("*************** Launcher setDisplaySize reverse");
                if (swapSize) {
                    this.displayWidth = defaultDisplay.getHeight();
                    this.displayHeight = defaultDisplay.getWidth();
                }
            }
            this.displayWidth += 0;
            this.displayHeight -= offsetY;
            RuntimeLog.logDebug("Launcher setDisplaySize: disp WxH:" + defaultDisplay.getWidth() + "x" + defaultDisplay.getHeight());
            RuntimeLog.logDebug("Launcher mDisplay      : disp WxH:" + this.displayWidth + "x" + this.displayHeight);
        }
        catch (Exception e) {
            RuntimeLog.logException(e);
        }
    }
    
    public final int[] getDisplaySize() {
        // Builds a new array on each call, so changing the result leaves the stored size as it
        // was.
        return new int[] { this.displayWidth, this.displayHeight };
    }
}
