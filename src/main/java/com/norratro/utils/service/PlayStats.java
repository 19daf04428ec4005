/*
 * Tracks play statistics for the current user key. It keeps a running session record, a snapshot
 * of it taken at load, and copies archived when the day, week or month changes. Play time
 * accumulates in seconds from session.date while active, and each counter is mirrored into session
 * attribute slots 0x8000 to 0x8005 through AttributeManager. rollPeriods compares calendar indexes
 * of each archived record's date with session.date; on a change it copies the session into that
 * record, firing an event if the record held earlier data. onPause and onResume roll periods and
 * save.
 */
package com.norratro.utils.service;

import com.norratro.utils.android.RuntimeLog;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.Calendar;
import java.util.HashMap;

final class PlayStats
{
    /**
     * Key used in the file name "stat." plus the key; null until load is called.
     */
    private static String statKey = null;
    private final static StatRecord session     = new StatRecord();
    /**
     * Copy of session taken at load, refreshed only when rollPeriods runs with overall set.
     */
    private final static StatRecord statSnapshot= new StatRecord();
    private final static StatRecord dailyStats  = new StatRecord();
    private final static StatRecord weeklyStats = new StatRecord();
    private final static StatRecord monthlyStats= new StatRecord();
    /**
     * Time between a pause and the following resume, reset to 0 on each load that sets a key.
     */
    private static long totalPlayMillis = 0;
    /**
     * Holds the session.date captured at the last pause; 0 means no pause is pending.
     */
    private static long resumeTime      = 0;
    /**
     * Decides whether elapsed time counts toward playTime; set by onPause and onResume.
     */
    private static boolean active = false;

    private static long dayIndex(long time)
    {
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(time);
        // Year times 366 plus the zero-based day of year gives a distinct number per calendar day.
        // Example: the second day of a year gives year*366 + 1.
        return (calendar.get(Calendar.YEAR) * 366) + calendar.get(Calendar.DAY_OF_YEAR) - 1;
    }

    static void accumulatePlayTime()
    {
        long now = Calendar.getInstance().getTimeInMillis();
        if (session.date != 0 && active)
        {
            // Seconds since the last mark, with the remainder dropped and the mark reset below in
            // any case. Example: 2500 ms adds 2 s and loses 500 ms.
            int elapsed = (int)((now - session.date) / 1000);
            if (elapsed > 0) {
                session.playTime += elapsed;
                AttributeManager.setValue(32768, ValueFormat.SECOND, session.playTime);
            }
        }
        // Moving the mark even when inactive keeps an inactive interval from being counted later.
        session.date = now;
    }

    static void recordCoinConsumption(int coins)
    {
        if (coins > 0)
        {
            session.coinConsumption  += coins;
            session.purchaseItemCount++;
            // Also counts one item purchase and folds pending play time in.
            AttributeManager.setValue(32770, ValueFormat.COUNT, session.coinConsumption);
            accumulatePlayTime();
        }
    }

    static void load(String fileKey)
    {
        if (statKey != null)
        {
            // With the same key, periods are rolled, saving only if one changed. Any other key,
            // including null, first archives into the snapshot and saves under the old key.
            if (fileKey != null && statKey.equals(fileKey)) {
                rollPeriods(false, false);
                return;
            }
            else {
                rollPeriods(true, true);
            }
        }
        statKey = fileKey;

        // Pause bookkeeping is cleared for the new key.
        totalPlayMillis = 0;
        resumeTime      = 0;
        if (statKey != null)
        {
            boolean loaded = false;
            try {
                FileInputStream fis = TrackerFacade.openInputFile("stat."+statKey);
                if (fis != null) {
                    ObjectInputStream ois = new ObjectInputStream(fis);
                    // The four records are read in the same order save writes them.
                    session.fromMap((HashMap)ois.readObject());
                    dailyStats.fromMap((HashMap)ois.readObject());
                    weeklyStats.fromMap((HashMap)ois.readObject());
                    monthlyStats.fromMap((HashMap)ois.readObject());
                    ois.close();
                    loaded = true;
                }
            }
            catch (Throwable e) {
                RuntimeLog.logException(e);
            }
            try {
                // A missing file or any read failure starts all four records from zero and emits
                // the "first" event.
                if (!loaded) {
                    session.reset();
                    dailyStats.reset();
                    weeklyStats.reset();
                    monthlyStats.reset();
                    RuntimeLog.logDebug("Track: First time");
                    TrackerFacade.dispatchTrackEvent("first");
                }
                // Counting restarts from now, not from the saved date.
                session.date = Calendar.getInstance().getTimeInMillis();

                // 0x8000-based slots: stored in the session attribute store
                AttributeManager.setName (32768, "PlayTime");
                AttributeManager.setName (32769, "PlayCount");
                AttributeManager.setName (32770, "CoinConsumption");
                AttributeManager.setName (32771, "CoinRevenue");
                AttributeManager.setName (32772, "PlayDay");
                AttributeManager.setName (32773, "InstallDay");
                // Values are pushed after naming because setName clears a slot's value.
                AttributeManager.setValue(32768, ValueFormat.SECOND, session.playTime);
                AttributeManager.setValue(32769, ValueFormat.COUNT,  session.playCount);
                AttributeManager.setValue(32770, ValueFormat.COUNT,  session.coinConsumption);
                AttributeManager.setValue(32771, ValueFormat.COUNT,  session.coinRevenue);
                AttributeManager.setValue(32772, ValueFormat.COUNT,  session.playDay);
                AttributeManager.setValue(32773, ValueFormat.COUNT,  session.installDay);
            }
            catch (Throwable e) {
                RuntimeLog.logException(e);
            }
            // Snapshot of the record as loaded, archived later as "stat" when the key changes.
            statSnapshot.copyFrom(session);
            rollPeriods(false, false);
        }
    }

    static void onPause(boolean accum)
    {
        // Captures the last mark before rollPeriods moves session.date to now. active is set
        // before accumulation, so onPause(false) drops the time since the last mark and
        // onPause(true) counts it.
        resumeTime = session.date;
        active = accum;
        rollPeriods(false, true);
    }

    private static void rollPeriods(boolean overall, boolean updateAttributes)
    {
        // Passing either flag forces a save even when no period changed.
        boolean saveAll = overall || updateAttributes;

        accumulatePlayTime();

        if (dayIndex(dailyStats.date) != dayIndex(session.date))
        {
            saveAll = true;
            // playDay grows only when the daily record already held a date, so the first day
            // change after a fresh start leaves it at 0.
            if (dailyStats.date != 0) AttributeManager.setValue(32772, ValueFormat.COUNT, ++session.playDay);

            if (session.installDate != 0) {

                // Whole days since install. Example: 36 hours gives installDay 1. A negative
                // difference clears installDate, so the next day change records a new one.
                long dd = session.date - session.installDate;
                if (dd < 0) {

                    session.installDate = 0;
                }
                else {

                    session.installDay = (int)(dd / (24 * 60 * 60 * 1000));
                    AttributeManager.setValue(32773, ValueFormat.COUNT, session.installDay);
                }
            }
            else {

                // The first day change with no installDate marks the install at session.date.
                session.installDate = session.date;
                session.installDay  = 0;
            }
            // Archiving follows the playDay and installDay updates, so the daily copy holds the
            // new values.
            session.archiveTo("daily", dailyStats);
        }
        if (weekIndex(weeklyStats.date) != weekIndex(session.date))
        {
            saveAll = true;
            session.archiveTo("weekly", weeklyStats);
        }
        if (monthIndex(monthlyStats.date) != monthIndex(session.date))
        {
            saveAll = true;
            session.archiveTo("monthly", monthlyStats);
        }
        // Only a key switch archives into the snapshot.
        if (overall) session.archiveTo("stat", statSnapshot);

        if (saveAll) save();
    }

    private static long weekIndex(long time)
    {
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(time);
        // Year times 54 plus the zero-based week; WEEK_OF_YEAR follows the default Calendar's week
        // rules.
        return (calendar.get(Calendar.YEAR) * 54) + calendar.get(Calendar.WEEK_OF_YEAR) - 1;
    }

    static void recordPlay()
    {
        session.playCount++;
        AttributeManager.setValue(32769, ValueFormat.COUNT, session.playCount);
    }

    static void recordCoinRevenue(int coins)
    {
        session.purchaseGCoinCount ++;
        session.coinRevenue += coins;
        AttributeManager.setValue(32771, ValueFormat.COUNT, session.coinRevenue);
        accumulatePlayTime();
    }

    /**
     * totalPlayMillis only grows for a pause/resume pair; a resume without a prior pause adds
     * nothing.
     */
    static void onResume(boolean accum)
    {
        long now = Calendar.getInstance().getTimeInMillis();
        if (resumeTime != 0) {
            totalPlayMillis += now - resumeTime;
            resumeTime = 0;
        }
        // session.date is moved to now before rollPeriods, so the time spent paused is not added
        // to playTime.
        session.date = now;
        active = accum;
        rollPeriods(false, true);
    }

    private static long monthIndex(long time)
    {
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(time);
        // Year times 12 plus the zero-based month.
        return (calendar.get(Calendar.YEAR) * 12) + calendar.get(Calendar.MONTH);
    }

    static void save()
    {
        try {
            // Writes session, daily, weekly and monthly as maps, in the order load reads them;
            // errors are logged.
            FileOutputStream fos = TrackerFacade.openOutputFile("stat."+statKey);
            if (fos != null) {
                ObjectOutputStream oos = new ObjectOutputStream(fos);
                oos.writeObject(session.     toMap());
                oos.writeObject(dailyStats.  toMap());
                oos.writeObject(weeklyStats. toMap());
                oos.writeObject(monthlyStats.toMap());
                oos.close();
            }
        }
        catch (Throwable e) {
            RuntimeLog.logException(e);
        }
    }
}
