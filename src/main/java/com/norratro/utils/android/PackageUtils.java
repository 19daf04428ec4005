/*
 * Reads facts about the running app and other packages from PackageManager: manifest meta-data,
 * requested permissions, declared receivers, install state and version info. It also has two
 * string helpers, for asset paths and package-name bases. The PackageManager queries catch their
 * own exceptions and return a fixed fallback, so a caller cannot tell a missing value from a
 * failed lookup. Meta-data is read through ApplicationInfo.metaData, which is null when the
 * manifest declares none, and that case ends in the same fallback.
 */
package com.norratro.utils.android;

import android.content.Context;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

/**
 * パッケージ情報の抽象化クラスです。
 * 
 * 
 */
public final class PackageUtils {

    /**
     * MetaTag:ggee_expansion_file_type<br>
     * 
     * @param context
     * @return なし=0, play=1, apk =2
     */
    public static int getLoaderType(Context context) {
        // Maps the ggee_expansion_file_type meta-data string to a code. "GooglePlay" gives 1 and
        // "Apk" gives 2; an absent key, any other text or a failed lookup gives 0. Matching is
        // exact and case-sensitive.
        int res = 0;
        String info = null;
        try {
            String packagename = context.getPackageName();
            ApplicationInfo app = context.getPackageManager().getApplicationInfo(
                    packagename,
                    PackageManager.GET_META_DATA);
            info = app.metaData.getString("ggee_expansion_file_type");
            if (info != null) {
                if (info.equals("GooglePlay")) {
                    res = 1;
                } else if (info.equals("Apk")) {
                    res = 2;
                }
            }
        } catch (Exception e) {
            RuntimeLog.logError("getLoaderType:" + e.toString());
        }
        return res;
    }

    public static int getLoaderMode(Context context,
            String packagename) {
        // Maps ggee_loader_type meta-data to 0 for "vividruntime" and 1 for "ops". Any other
        // value, a missing key or any exception leaves 2, and errors are not logged.
        int res = 2;// 0:vividruntime 1:ops 2:default
        String info = null;

        try {
            // The argument is overwritten here, so the running app's own manifest is the one read.
            packagename = context.getPackageName();

            ApplicationInfo app = context.getPackageManager().getApplicationInfo(
                    packagename,
                    PackageManager.GET_META_DATA);
            info = app.metaData.getString("ggee_loader_type");
            if (info != null) {
                if (info.equals("vividruntime")) {
                    res = 0;
                } else if (info.equals("ops")) {
                    res = 1;
                }
            }
        } catch (Exception e) {

        }

        return res;
    }

    /**
     * Returns the part of path after a leading "/assets/" segment, or null otherwise. For
     * "/assets/img/a.png" the second slash is at index 7, so sub1 is "/assets" and the result is
     * "img/a.png". "assets/a.png" gives null because sub1 is "assets", and "/assets" has no second
     * slash, so it also gives null. A null path throws NullPointerException.
     */
    public static String getAssetPath(String path) {
        String res = null;

        if (path.contains("/")) {
            if (path.indexOf("/", 1) != -1) {
                String sub1 = path.substring(0, path.indexOf("/", 1));
                if (sub1 != null) {
                    if (sub1.equals("/assets")) {
                        res = path.substring(path.indexOf("/", 1) + 1, path.length());
                    }
                }
            }
        }

        return res;
    }

    public static boolean hasPermission(Context context,
            String packagename, String permission) {
        boolean res = false;

        try {
            // Checks the permissions the package declares as requested, not whether they are
            // granted. Matching is by substring, so "INTERNET" matches
            // "android.permission.INTERNET". An unknown package is logged and gives false.
            PackageInfo pi = context.getPackageManager().getPackageInfo(packagename,
                    PackageManager.GET_PERMISSIONS);
            String[] permissions = pi.requestedPermissions;
            if (permissions != null) {
                for (int i = 0; i < permissions.length; i++) {
                    String filter = permissions[i];
                    if (filter.contains(permission)) {
                        res = true;
                        break;
                    }
                }
            }
        } catch (Exception e) {
            RuntimeLog.logError("isPermission:" + e.toString());
        }
        return res;
    }

    /**
     * チケットパッケージのベース名を返します<br>
     * （パッケージ名末尾の_以降を除いた文字列）
     * 
     * @param context
     * @return
     */
    public static String getTicketLoaderPackageBase(Context context) {
        // Keeps the package name up to and including its last underscore, so "a.b.game_ticket_12"
        // becomes "a.b.game_ticket_", and a name with no '_' is returned whole. One hard-coded
        // package name is first replaced by a fixed base that already ends in '_', so trimming
        // leaves that base unchanged.
        String res;
        String packagename = context.getPackageName();
        try {
            if (packagename.equals("com.norratro.avatar")) {// avatar fix
                packagename = "com.norratro.vividruntime.game_ticket_";
            }
            int index = packagename.lastIndexOf('_');
            if (index != -1) {
                res = packagename.substring(0, index + 1);
            } else {
                res = packagename;
            }
        } catch (Exception e) {
            res = packagename;
            RuntimeLog.logError("getTicketLoaderPackageBase e:" + e.toString());
        }
        RuntimeLog.logDebug("getTicketLoaderPackageBase:" + res);
        return res;
    }

    /**
     * このアプリにパーミッションが含まれているか調べます。
     * 
     * @param context
     * @param permission
     * @return
     */
    public static boolean checkPermission(Context context, String permission) {
        return hasPermission(context, context.getPackageName(),
                permission);
    }

    private static boolean hasReceiver(Context context,
            String packagename, String receiver) {
        // Compares each declared receiver's name exactly with receiver. PackageManager reports
        // these as fully qualified class names, so a short form such as ".MyReceiver" never
        // matches.
        boolean res = false;

        try {
            PackageInfo pi = context.getPackageManager().getPackageInfo(packagename,
                    PackageManager.GET_RECEIVERS);
            ActivityInfo[] receivers = pi.receivers;
            if (receivers != null) {
                for (int i = 0; i < receivers.length; i++) {
                    ActivityInfo info = receivers[i];
                    if (info.name.equals(receiver)) {
                        res = true;
                        break;
                    }
                }
            }
        } catch (Exception e) {
            RuntimeLog.logError("isReceivers:" + e.toString());
        }
        return res;
    }

    /**
     * このアプリに指定のReceiverが設定されているか調べます。
     * 
     * @param context
     * @param receiver
     * @return
     */
    public static boolean checkReceiver(Context context, String receiver) {
        return hasReceiver(context, context.getPackageName(),
                receiver);
    }

    /**
     * 指定パッケージがインストールされているか
     * 
     * @param context
     * @param packagename
     * @return
     */
    public static boolean isPackageInstalled(Context context,
            String packagename) {
        // A returned ApplicationInfo means the package is installed. NameNotFoundException is the
        // expected not-installed case and is not logged; other errors are logged and also give
        // false.
        boolean res = false;
        try {
            context.getPackageManager().getApplicationInfo(packagename,
                    PackageManager.GET_META_DATA);
            res = true;
        } catch (PackageManager.NameNotFoundException e) {
            res = false;
        } catch (Exception e) {
            res = false;
            RuntimeLog.logError("isPackageInstall:" + e.toString());
        }

        return res;
    }

    /**
     * The meta-data tag in your app's AndroidManifest.xml
     * 
     */
    public static int getMetaDataInt(Context context, String name) {
        // Returns 0 when the key is missing, its value is not an int or the app has no meta-data,
        // so a stored 0 looks the same as a failure.
        int res = 0;

        try {
            String packagename = context.getPackageName();
            ApplicationInfo app = context.getPackageManager().getApplicationInfo(packagename,
                    PackageManager.GET_META_DATA);
            res = app.metaData.getInt(name);
        } catch (Exception e) {
            res = 0;
        }
        return res;
    }

    /**
     * The meta-data tag in your app's AndroidManifest.xml
     * 
     */
    public static String getMetaDataString(Context context, String name) {
        // Returns null when the key is missing, its value is not a string or the app has no
        // meta-data.
        String res = null;

        try {
            String packagename = context.getPackageName();
            ApplicationInfo app = context.getPackageManager().getApplicationInfo(packagename,
                    PackageManager.GET_META_DATA);
            res = app.metaData.getString(name);
        } catch (Exception e) {
            res = null;
        }
        return res;
    }

    public static String getVersionLabel(Context context) {
        // Appends " DBG" when the app is debuggable and " REL" otherwise, as in "1.2.0 REL". If
        // the lookup fails the result is " Version undefined REL", because isDebug stays false.
        String versionLabel = null;
        boolean isDebug = false;
        PackageInfo pInfo;
        try {
            pInfo = context.getPackageManager().getPackageInfo(context.getPackageName(),
                    PackageManager.GET_META_DATA);
            ApplicationInfo i = pInfo.applicationInfo;
            versionLabel = pInfo.versionName;
            isDebug = (0 != (i.flags & ApplicationInfo.FLAG_DEBUGGABLE));
        } catch (Exception e) {
            versionLabel = " Version undefined";
        }
        return versionLabel + (isDebug ? " DBG" : " REL");
    }
}
