/*
 * Holds process-wide constants that are computed once when the class loads: a storage root under
 * external storage, a download directory beneath it, and two user-agent templates built from Build
 * fields.
 */
package com.norratro.config;

import android.os.Build;
import android.os.Environment;

public final class ClientConstants {
	public static boolean enabled = false;
	/***
	 * base directory
	 */
    public static final String baseDir = Environment.getExternalStorageDirectory().getAbsolutePath() + "/.ggee/";

    /**
     * Runtime download directory
     */
    public static final String runtimeDownloadDir = baseDir + "RuntimeDownloads/";

    /**
     * The %HASH_IMEI% and %HASH_IMSI% tokens stay literal here, because this class never
     * substitutes them.
     */
    public static final String userAgent = 
    	"Mozilla/5.0 (" + Build.MODEL 
    	+ "; Android " + android.os.Build.VERSION.RELEASE 
    	+ "; " + Build.BRAND
    	+ "; Build/" + Build.DISPLAY
    	+ "; " + Build.MANUFACTURER
    	+ "; " + Build.VERSION.CODENAME
    	+ "; " + "%HASH_IMEI%" + "; " + "%HASH_IMSI%)"
    	+ " AppleWebKit/533.1(KHTML, like Gecko) Version/4.0 Mobile Safari/533.1";
    
    /**
     * Has the same device prefix as userAgent, but its suffix adds version, service id, game
     * version and app id placeholders in place of the Safari version.
     */
    public static final String gameUserAgent =
    	"Mozilla/5.0 (" + Build.MODEL 
    	+ "; Android " + android.os.Build.VERSION.RELEASE 
    	+ "; " + Build.BRAND
    	+ "; Build/" + Build.DISPLAY
    	+ "; " + Build.MANUFACTURER
    	+ "; " + Build.VERSION.CODENAME
    	+ "; " + "%HASH_IMEI%" + "; " + "%HASH_IMSI%)"
    	+ " AppleWebKit/533.1(KHTML, like Gecko) Mobile GGEE/%VERSION_NAME%(%SERVICE_ID%; %VERSION_CODE%; %GAME_VERSION_CODE%; " + "%APPID%)"; 
}
