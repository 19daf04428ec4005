/*
 * Holds play counters with a date and converts them to and from a string map for storage. toMap
 * writes each field as text plus a CRC32 over all fields. fromMap parses the map back and resets
 * the record when a stored check does not match the recomputed one. archiveTo copies the record
 * into another and fires a tracking event named by the caller when that target already held a
 * date.
 */
package com.norratro.utils.service;

import com.norratro.utils.android.RuntimeLog;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Iterator;

final class StatRecord implements Serializable
{
    /**
     * Millisecond timestamp; 0 means never set, and archiveTo and PlayStats treat it as empty.
     */
    long date;
    /**
     * Play time in seconds.
     */
    int playTime;
    int playCount;
    int coinConsumption;
    int coinRevenue;
    int purchaseItemCount;
    int purchaseGCoinCount;
    int playDay;
    int installDay;
    /**
     * Millisecond install timestamp; 0 until PlayStats records one.
     */
    long installDate;
    
    StatRecord()
    {
        reset();
    }

    /**
     * The field order here defines the checksum, so reordering or adding fields changes every
     * stored check and resets old records on load.
     */
    private long checksum()
    {
        Crc32Writer crc = new Crc32Writer();
        crc.writeLong(date);
        crc.writeInt (playTime);
        crc.writeInt (playCount);
        crc.writeInt (coinConsumption);
        crc.writeInt (coinRevenue);
        crc.writeInt (purchaseItemCount);
        crc.writeInt (purchaseGCoinCount);
        crc.writeInt (playDay);
        crc.writeInt (installDay);
        crc.writeLong(installDate);

        return crc.getValue();
    }
    
    final void reset()
    {
        date = 0;
        playTime            = 0;
        playCount           = 0;
        coinConsumption     = 0;
        coinRevenue         = 0;
        purchaseItemCount	= 0;
        purchaseGCoinCount	= 0;
        playDay             = 0;
        installDay          = 0;
        installDate = 0;
    }

    final void copyFrom(StatRecord src)
    {
        date               = src.date;
        playTime            = src.playTime;
        playCount           = src.playCount;
        coinConsumption     = src.coinConsumption;
        coinRevenue         = src.coinRevenue;
        purchaseItemCount   = src.purchaseItemCount;
        purchaseGCoinCount  = src.purchaseGCoinCount;
        playDay             = src.playDay;
        installDay          = src.installDay;
        installDate         = src.installDate;
    }

    final void archiveTo(String key, StatRecord dst)
    {
        // The first archive into an empty record sends no event; later archives send one before
        // the copy.
        if (dst.date != 0) TrackerFacade.dispatchTrackEvent(key);
        dst.copyFrom(this);
    }

    @SuppressWarnings("unchecked")
    final void fromMap(HashMap map)
    {
        // -1 means no check key was seen; a map without one is accepted unverified.
        long check = -1;

        reset();
        // An empty map leaves every field at zero.
        if (map.isEmpty()) return;

        for (Iterator i = map.keySet().iterator(); i.hasNext();)
        {
            String key = (String)i.next();
            // Values are read as strings; a value that fails to parse throws out of fromMap with
            // fields set only up to that point.
            String val = (String)map.get(key);
            RuntimeLog.logDebug("fromMap() key="+key+" value="+val);
            
            if (key.equals("Date")) {
                date = Long.parseLong(val);
            }
            else {
                if (key.equals("PlayTime")) {
                    playTime = Integer.parseInt(val);
                }
                else if (key.equals("PlayCount")) {
                    playCount = Integer.parseInt(val);
                }
                else if (key.equals("CoinConsumption")) {
                    coinConsumption = Integer.parseInt(val);
                }
                else if (key.equals("CoinRevenue")) {
                    coinRevenue = Integer.parseInt(val);
                }
                else if (key.equals("PurchaseItemCount")) {
                    purchaseItemCount = Integer.parseInt(val);
                }
                else if (key.equals("PurchaseGCoinCount")) {
                    purchaseGCoinCount = Integer.parseInt(val);
                }
                else if (key.equals("PlayDay")) {
                    playDay = Integer.parseInt(val);
                }
                else if (key.equals("InstallDay")) {
                    installDay = Integer.parseInt(val);
                }
                else if (key.equals("InstallDate")) {
                    installDate = Long.parseLong(val);
                }
                else if (key.equals("Check")) {
                    check = Long.parseLong(val);
                }
                else {
                    RuntimeLog.logDebug( "fromMap() unknown key="+key );
                }
            }
        }
        // The checksum is recomputed from the parsed fields, and a mismatch zeroes the whole
        // record.
        if (check != -1 && this.checksum() != check)
        {
            RuntimeLog.logDebug("invalid checkDigit\n");
            reset();
        }
    }

    final HashMap toMap()
    {
        HashMap map = new HashMap();

        map.put("Date",         Long.toString(date));
        map.put("PlayTime",     Integer.toString(playTime));
        map.put("PlayCount",    Integer.toString(playCount));
        map.put("CoinConsumption", Integer.toString(coinConsumption));
        map.put("CoinRevenue",     Integer.toString(coinRevenue));
        map.put("PurchaseItemCount", Integer.toString(purchaseItemCount));
        map.put("PurchaseGCoinCount", Integer.toString(purchaseGCoinCount));
        map.put("PlayDay",      Integer.toString(playDay));
        map.put("InstallDay",   Integer.toString(installDay));
        map.put("InstallDate",  Long.toString(installDate));
        // The check is computed last, over the values just written, matching what fromMap
        // recomputes.
        map.put("Check",        Long.toString(checksum()));

        return map;
    }
}
