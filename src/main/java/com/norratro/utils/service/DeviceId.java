/*
 * Derives a device identifier and caches it for the process. It tries the telephony device id
 * first, then a Wi-Fi MAC address checked against a copy stored in preferences, and uses the
 * Android ID as a source when the region id is non-zero. idSource records which path produced the
 * id, and getIdPrefix turns it into a label. getHashedDeviceId signs the cached id with
 * HMAC-SHA256 under a key built from the caller's string, then encodes and URL-encodes it. The
 * remaining helpers read the subscriber id and the Google account list, returning fixed defaults
 * on failure.
 */
package com.norratro.utils.service;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.Context;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.provider.Settings;
import android.telephony.TelephonyManager;

import com.norratro.config.RegionUrls;
import com.norratro.utils.ByteEncoder;
import com.norratro.utils.android.PrefsUtil;
import com.norratro.utils.android.RuntimeLog;

import java.net.URLEncoder;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

public final class DeviceId
{
    /**
     * Set together with cachedId in getDeviceId and read by getIdPrefix.
     */
    private static IdSource  idSource = IdSource.NONE;
    private static String    cachedId = null;

    public final static synchronized String getDeviceId(Context context)
    {
        // A cached empty string is retried on every call, so a device that yielded no id is probed
        // again.
        if (cachedId == null || cachedId.equals(""))
        {
            TelephonyManager svcTel= (TelephonyManager)context.getSystemService(Context.TELEPHONY_SERVICE);

            String buf;
            // getImei returns "" on any failure, so this comparison never sees null.
            if( !(buf = getImei(svcTel)).equals("") )
            {
                cachedId = buf;

                idSource = IdSource.IMEI;
            }
            else
            {
                String macAddress = getMacAddress2(context);

                // The Android ID stands in for the MAC address only when no MAC was read and the
                // region id is non-zero.
                if (macAddress.equals("") && RegionUrls.getInstance().getRegionId() != 0)
                    macAddress =
                        Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);

                // Previously stored value, read with the same extra argument that putString uses
                // below.
                String macAddressFromPref =
                    PrefsUtil.getString(context, "PREF_MAC_ADDR", "j5d!sf%w08gfy#tf");

                idSource = IdSource.WIFIMAC;

                // Compares the live value with the stored one. A first sighting is stored and
                // used, a missing live value falls back to the stored one, and equal values are
                // used. Any other pair yields "" with source NONE. Colons are stripped, so "aa:bb"
                // becomes "aabb".
                if (!macAddress.equals("") && macAddressFromPref.equals("")) {

                    PrefsUtil.putString(context, "PREF_MAC_ADDR", macAddress, "j5d!sf%w08gfy#tf");
                    cachedId = macAddress.replaceAll(":", "");
                }
                else if (macAddress.equals("") && !macAddressFromPref.equals("")) {

                    cachedId = macAddressFromPref.replaceAll(":", "");
                }
                else if (macAddress.equals(macAddressFromPref)) {

                    cachedId = macAddress.replaceAll(":", "");
                }
                else {

                    cachedId = "";
                    idSource = IdSource.NONE;
                }
            }
        }

        return cachedId;
    }

    private static String getImei(TelephonyManager manager)
    {
        String id = "";
        try
        {
            // An id longer than 14 characters is cut to its first 14; a null id throws, which is
            // caught and leaves "".
            if (manager.getDeviceId().length() > 14) {

                id = manager.getDeviceId().substring(0,14);
            }
            else {

                id = manager.getDeviceId();
            }
        }
        catch (Exception e) {

        }
        return id;
    }

    private static String getMacAddress2(Context context)
    {
        String macAddress;
        try {

            WifiManager wifiManager =
                (WifiManager)context.getSystemService(Context.WIFI_SERVICE);

            WifiInfo wifiInfo = wifiManager.getConnectionInfo();
            macAddress = wifiInfo.getMacAddress();
            // A null address from WifiInfo is normalized to "".
            if (macAddress == null)
                macAddress = "";
        } catch (Exception e) {

            macAddress = "";
        }
        return macAddress;
    }

    public final static synchronized String getIdPrefix(Context context)
    {
        String ret = "";
        // Runs the lookup if none has run yet, so that idSource is filled.
        if (cachedId == null) getDeviceId(context);

        switch (idSource)
        {
            case IMEI:      ret = "IMEI:";  break;
            case WIFIMAC:   ret = "MACW:";  break;
            case NONE:      ret = "";       break;
            default: break;
        }
        return ret;
    }

    public static String getImsi(TelephonyManager manager)
    {
        try
        {
            String buf = manager.getSubscriberId();
            // A null or empty subscriber id, or any exception, yields the fifteen-zero default.
            if (buf == null) buf = "000000000000000";
            if (buf.equals("")) buf = "000000000000000";{
            String s;
            s = "getIMSI:[" + buf + "]";
            return buf;
        }
        }
        catch (Exception e) {
            return "000000000000000";
        }
    }

    public static String getHashedDeviceId(Context context, String key)
    {
        String deviceId;
        String ret="";
        try {
            deviceId =  getDeviceId(context);
            StringBuffer signingKey = new StringBuffer();
            // The signing key is the caller's key wrapped in fixed text on both sides.
            signingKey.append("olVq")
                .append(key)
                .append("vCjl5D");

            Mac mac = Mac.getInstance("HmacSHA256");
            // getBytes uses the platform default charset for both the key and the message.
            mac.init(new SecretKeySpec(signingKey.toString().getBytes(), "HmacSHA256"));
            byte[] hmac = mac.doFinal(deviceId.toString().getBytes());
            ByteEncoder en = new ByteEncoder();
            String codingHmac = en.encode(hmac);
            ret = URLEncoder.encode(codingHmac, "UTF-8");
            RuntimeLog.logDebug("ret:" + ret);
        }catch (Exception e) {}
        // Any failure, including an unavailable algorithm, leaves ret as "".
        return ret;
    }

    public static int getGoogleAccountCount(Context context) {
        int count = 0;
        try {
            // Counts accounts of type "com.google"; any exception yields 0.
            count = AccountManager.get(context).getAccountsByType("com.google").length;
        } catch (Exception e) { }
        return count;
    }

    public static String getGoogleAccountName(Context context, int no) {
        try {
            Account[] as = AccountManager.get(context).getAccountsByType("com.google");
            // Returns the name at position no, or "" when no is out of range or the lookup throws.
            for (int i = 0; i < as.length; i++) {
                Account account = as[i];
                if (i == no) return account.name;
            }
        } catch (Exception e) { }
        return "";
    }
}
