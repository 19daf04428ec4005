/*
 * Coordinates a set of analytics trackers behind static methods whose public calls run under one
 * static lock. The trackers start only once a context, a root tag and at least one lock() call are
 * all present. initTrackers then loads the backend classes by name, marks the facade active and
 * pushes the root tag to each tracker in parallel. Page, game, event and purchase calls update
 * PlayStats and AttributeManager first, and forward to the trackers only while active. When
 * unlock() brings the count to zero, every tracker is flushed and stopped; a later lock() starts
 * them again.
 */
package com.norratro.utils.service;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.TrafficStats;
import android.os.Build;

import com.norratro.utils.android.RuntimeLog;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;

public final class TrackerFacade
{
    /**
     * The monitor that public methods synchronize on. Private helpers read and write the shared
     * statics without locking, so they rely on their callers holding it.
     */
    private static Object lock = new Object();
    private static Context context = null;
    private static String rootTag = null;
    /**
     * Loaded once on the first start and kept across stop and start cycles. It can be shorter than
     * the class-name list when some classes fail to load.
     */
    private static Tracker trackers[] = null;

    /**
     * Direct references into trackers for the two backends with special handling. Crash logs go
     * only to gaTracker. marsTracker receives the price instead of the amount for coin purchases,
     * and also the launch event.
     */
    private static Tracker gaTracker = null;
    private static Tracker marsTracker = null;

    /**
     * Reference count kept by lock and unlock. initTrackers requires it to be non-zero, and unlock
     * clamps it back to zero.
     */
    private static int lockCount = 0;
    /**
     * True between a successful initTrackers and stopTrackers. Forwarding methods check it, so
     * events sent while it is false reach no tracker.
     */
    private static boolean active = false;

    private static String appVersionName = null;

    /**
     * pageTag is the page currently shown. gameTag remembers the last game view so a null game
     * name can restore it, and it resets to "game/top" whenever the root tag changes.
     */
    private static String pageTag = null;
    private static String gameTag = "game/top";

    // upper bounds in seconds with their labels
    static final LevelEntry durationBuckets[] =
    new LevelEntry[]
    {
        new LevelEntry( 4,"0-3 secs"),
        new LevelEntry(10,"3-10 secs"),
        new LevelEntry(30,"10-30 secs"),
        new LevelEntry(60,"30-60 secs"),
        new LevelEntry(3 * 60,"1-3 mins"),
        new LevelEntry(10 * 60,"3-10 mins"),
        new LevelEntry(30 * 60,"10-30 mins"),
        new LevelEntry(60 * 60,"30-60 mins"),
        new LevelEntry(3 * 60 * 60,"1-3 hours"),
        new LevelEntry(8 * 60 * 60,"3-8 hours"),
        new LevelEntry(12 * 60 * 60,"8-12 hours"),
        new LevelEntry(24 * 60 * 60,"12-24 hours"),
        new LevelEntry(3 * 24 * 60 * 60,"1-3 days"),
        new LevelEntry(7 * 24 * 60 * 60,"3-7 days"),
        new LevelEntry(30 * 24 * 60 * 60,"7-30 days"),
        new LevelEntry(-1,"30days-")
    };

    // upper bounds of counts with their labels
    static final LevelEntry countBuckets[] =
    new LevelEntry[]
    {
        new LevelEntry(1,"0"),
        new LevelEntry(2,"1"),
        new LevelEntry(3,"2"),
        new LevelEntry(4,"3"),
        new LevelEntry(10,"4-9"),
        new LevelEntry(30,"10-29"),
        new LevelEntry(100,"30-99"),
        new LevelEntry(300,"100-299"),
        new LevelEntry(1000,"300-1000"),
        new LevelEntry(10 * 1000,"1-10 K"),
        new LevelEntry(100 * 1000,"10-100 K"),
        new LevelEntry(1000 * 1000,"100-1000 K"),
        new LevelEntry(10 * 1000 * 1000,"1-10 M"),
        new LevelEntry(100 * 1000 * 1000,"10-100 M"),
        new LevelEntry(1000 * 1000 * 1000,"100-1000 M"),
        new LevelEntry(-1,"1 G-")
    };

    /**
     * Records a play, then shows "game/top", which matches the default gameTag, so a repeated
     * launch counts as a resume rather than a page switch. The Mars tracker alone then gets a
     * "launch" event.
     */
    public static void launchGame()
    {
        synchronized (lock)
        {
            RuntimeLog.logDebug("launchGame()");

        	PlayStats.recordPlay();

            trackGameViewInner("top");
            if (marsTracker != null)
            {
                marsTracker.trackEvent("launch");
            }
        }
    }

    public static void removeAttribute(final int attr)
    {
        synchronized (lock)
        {
            RuntimeLog.logDebug("removeAttribute(" + attr + ")");
            AttributeManager.remove(attr);
        }
    }

    public static void assignAttribute(final int attr,final String name)
    {
        synchronized (lock)
	    {
            RuntimeLog.logDebug("assignAttribute(" + attr + "," + name + ")");
            AttributeManager.setName(attr,name);
	    }
    }

    /**
     * Only the first context is kept; later ones are ignored. Every call still retries
     * initTrackers, which may start tracking if a root tag and a lock are already in place.
     */
    public static void setContext(final Context context)
    {
        synchronized (lock)
        {
            RuntimeLog.logDebug("setContext()");
            if (TrackerFacade.context == null)
            {
                TrackerFacade.context = context;
            }
            initTrackers();
         }
    }

    /**
     * A non-null tag that differs from the current one resets the page and game tags, loads stats
     * and attributes with null, restarts or initialises the trackers, then loads both for the new
     * tag. Repeating the current tag reloads only PlayStats. A null tag when one is already set
     * does nothing. Any failure is logged and swallowed.
     */
    public static void setRootTag(final String nextTag)
    {
        synchronized (lock)
        {
            try
            {
                RuntimeLog.logDebug("setRootTag(" + nextTag + ")");
                if (!isSameTag(rootTag,nextTag) && nextTag != null)
                {
                	rootTag = nextTag;
                    pageTag = null;
                    gameTag = "game/top";

         	        PlayStats.load(null);
                    AttributeManager.load(null);

                    // If already active, startTrackers only pushes the new tag to each tracker.
                    // Otherwise initTrackers may start them, now that a root tag exists.
                    if (active)
                    {
                        startTrackers();
                    }
                    else
                    {
                        initTrackers();
                    }

                    PlayStats.load(rootTag);
                    AttributeManager.load(rootTag);
                }
                else if (isSameTag(rootTag,nextTag))
                {
                    PlayStats.load(rootTag);
            	}
    	    }
            catch (Throwable e)
    	    {
                RuntimeLog.logException(e);
            }
        }
    }

    /**
     * PlayStats records the amount even while inactive. The Mars tracker receives the price and
     * every other tracker the amount; for example, price 120 and amount 100 send 120 to Mars and
     * 100 elsewhere. A throw from one tracker skips the trackers after it.
     */
    public static void trackPurchaseCoin(final String itemId,
            final int price, final int amount, final String info)
    {
        synchronized (lock)
        {
            RuntimeLog.logDebug("trackPurchaseCoin(" + itemId + "," + price + "," + amount + "," + info + ")");
            PlayStats.recordCoinRevenue(amount);

            if (active)
            {
                try
                {
                    for (Tracker t : trackers)
                    {
						if (marsTracker != null && t == marsTracker)
                        {
                            t.trackPurchaseCoin(itemId,price,info);
                        }
                        else
                        {
                            t.trackPurchaseCoin(itemId,amount,info);
                        }
                    }
                }
                catch (Exception e)
                {
                    RuntimeLog.logException(e);
                }
            }
        }
    }

   /**
    * Passes price as both price and amount, so every tracker, Mars included, receives the same
    * number.
    */
   public static void trackPurchaseCoinSameValue(String itemId, int price, String info)
   {
       trackPurchaseCoin(itemId,price,price,info);
   }

    public static void trackEvent(String verb, String params)
    {
        synchronized (lock)
        {
            RuntimeLog.logDebug("trackEvent(" + verb + "," + params + ")");

            dispatchEvent(verb,params);
        }
    }

    /**
     * Coin consumption is recorded from the price whether or not the facade is active. Unlike
     * trackPurchaseCoin, exceptions from a tracker propagate to the caller here.
     */
    public static void trackPurchaseItem(String itemId, String name,
            int price, int amount, String info)
    {
        synchronized (lock)
	    {
            RuntimeLog.logDebug("trackPurchaseItem(" + itemId + "," + name + "," + price + "," + amount + "," + info + ")");
            PlayStats.recordCoinConsumption(price);

            if (active)
	        {
                for (Tracker t: trackers)
                {
                    t.trackPurchaseItem(itemId,name,price,amount,info);
                }
            }
        }
    }

    /**
     * Shared by page and game pauses. The flag goes to PlayStats.onPause, attributes are saved,
     * and the trackers are flushed if active.
     */
    private static void applyPause(boolean mars)
    {
        PlayStats.onPause(mars);
        AttributeManager.save();
        dispatch();
    }

    /**
     * Pauses only when the current page equals the remembered game tag; any other page leaves
     * everything untouched.
     */
    public static void pauseGameView()
    {
        synchronized (lock)
	    {
            RuntimeLog.logDebug("pauseGameView()");
            if (isSameTag(pageTag,gameTag))
            {
                applyPause(true);
            }
        }
    }

    public static void setAttribute(final int attr,final String value)
    {
        synchronized (lock)
	    {
            RuntimeLog.logDebug("setAttribute(" + attr + "," + value + ")");
            AttributeManager.setStringValue(attr,value);
	    }
    }

    /**
     * Each lock needs a matching unlock. The first lock made while a context and root tag are set
     * starts the trackers; later locks only raise the count, because initTrackers returns early
     * while active.
     */
    public static void lock(final String lockTag)
    {
        synchronized (lock)
	    {
            RuntimeLog.logDebug("lock(" + lockTag + ") ref=" + lockCount + getTrafficSuffix());
            lockCount++;
            initTrackers();
        }
    }

    /**
     * Prefixes the name with "user/", so "clear" is sent as the event "user/clear" with value as
     * its string.
     */
    public static void trackUserEventWithValue(String params, String value)
    {
        synchronized (lock)
	    {
            RuntimeLog.logDebug("trackUserEventWithValue(" + params + "," + value + ")");

            dispatchEvent("user/" + params,value);
        }
    }

    private static void applyResume(final boolean mars)
    {
        PlayStats.onResume(mars);
        dispatch();
    }

    /**
     * Calls setRootTag on each tracker on its own thread and waits for all of them, so the method
     * returns only after every tracker has the current root tag. An exception, including an
     * interrupted join, is logged and leaves the remaining threads unjoined.
     */
    private static void startTrackers()
    {
        try
	    {
            Thread threads[] = new Thread[trackers.length];
	        for (int i = 0; i < trackers.length; i++)
		    {
                threads[i] = new Thread(new RootTagRunnable(trackers[i],rootTag));
                threads[i].start();
            }

            for (Thread th: threads) {
				th.join();
			}
	    }
        catch (Throwable e)
        {
            RuntimeLog.logException(e);
        }
    }

    /**
     * Extra unlocks are tolerated, because the count is reset to zero after stopTrackers. For
     * example, lock, unlock, unlock leaves the count at 0, not -1, and the second stop is a no-op.
     */
    public static void unlock(final String unlockTag)
    {
        synchronized (lock)
        {
            lockCount--;
            RuntimeLog.logDebug("unlock(" + unlockTag + ") ref=" + lockCount + getTrafficSuffix());

            if (lockCount <= 0)
	        {
                stopTrackers();
                lockCount = 0;
	        }

            RuntimeLog.logDebug(".. unlock(" + unlockTag + ") done" + getTrafficSuffix());
        }
    }

    /**
     * Play time accumulates on every event even while inactive; only the forwarding to trackers
     * depends on active.
     */
    private static void dispatchEvent(String event, String info)
    {
        PlayStats.accumulatePlayTime();

        if (active)
        {
            for (Tracker t: trackers)
	        {
                t.trackEventWithString(event,info);
            }
        }
    }

    /**
     * Starts nothing unless the facade is inactive and a context, a root tag and a non-zero lock
     * count are all present. Tracker classes are loaded and given the context only on the first
     * start; later starts reuse the cached array.
     */
    private static void initTrackers()
    {
        if (!active && context != null && rootTag != null && lockCount != 0)
	    {
            try
            {
                if (trackers == null)
        	    {
                    String ctns[] = new String[] {
	                        "com.norratro.utils.service.TrackerLog",
	            	        "com.norratro.utils.service.TrackerGA",
	            	        "com.norratro.utils.service.TrackerApsalar",
	            	        "com.norratro.utils.service.TrackerFlurry",
	            	        "com.norratro.utils.service.TrackerMars",
	                    };

                    // trackers whose class cannot be loaded are skipped
                    Tracker temps[] = new Tracker[ctns.length];
                    int tempc = 0;

                    for (String ctn: ctns) {
						try
						{
						    // A class that fails to load, to instantiate or to accept the context
						    // ends in the empty catch. tempc is not advanced, so the next class
						    // overwrites that slot.
						    temps[tempc] = (Tracker) Class.forName(ctn).newInstance();

						    if (temps[tempc] == null) {
						        continue;
						    }

                            temps[tempc].setContext(context);

                            if (isSameTag(ctn,"com.norratro.utils.service.TrackerGA"))
                                gaTracker = temps[tempc];

                            if (isSameTag(ctn,"com.norratro.utils.service.TrackerMars"))
                                marsTracker = temps[tempc];

                            tempc++;

                            try
                            {
                                RuntimeLog.logDebug("setContext() +" + ctn);
                            }
                            catch (Throwable e)
                            {
                            }
                        }
                        catch (Throwable e)
                        {
                        }
                    }

                    // Example: if two of the five classes fail, tempc is 3 and trackers holds
                    // exactly the three loaded ones, in list order.
                    trackers = new Tracker[tempc];
                    System.arraycopy(temps,0,trackers,0,tempc);
            	}

                if (appVersionName == null)
         	    {
                    PackageManager pm = context.getPackageManager();
	        	    // A null package manager or package info returns before active is set, so
	        	    // tracking stays off until a later call retries.
	        	    if (pm == null) {
						return;
					}

                    PackageInfo pinfo = pm.getPackageInfo(context.getPackageName(),0);
                    if (pinfo == null) {
						return;
					}

                    appVersionName = pinfo.versionName;
                }
            }
            catch (Throwable e)
        	{
                RuntimeLog.logException(e);
                return; // no start!
            }

            // Reached on the first start and on every restart after stopTrackers, since the
            // loading and version steps are skipped once they are done.
            active = true;
            startTrackers();
        }
    }

    /**
     * Revisiting the current page counts as a resume without the Mars flag. Any other tag, null
     * included, switches pages through setPageTag.
     */
    public static void trackPageView(final String nextTag)
    {
        synchronized (lock)
        {
            RuntimeLog.logDebug("trackPageView(" + nextTag + ") src=" + pageTag);
            if (isSameTag(pageTag,nextTag))
	        {
                applyResume(false);
	        }
	        else
            {
               setPageTag(nextTag);
            }
        }
    }

    /**
     * Null-safe equality: two nulls match, a single null never matches, and otherwise
     * String.equals decides.
     */
    private static final boolean isSameTag(String tag1,String tag2) {

        return ((tag1 == null && tag2 == null) ||
                (tag1 != null && tag2 != null && tag1.equals(tag2)));
    }

    /**
     * Runs each tracker's stopSession on its own thread and joins them all. The trackers array and
     * its two special references are kept for a later restart.
     */
    private static void stopTrackers()
    {
        if (active)
        {
            // dispatch checks active, so the final flush runs before active is cleared.
            dispatch();

            active = false;

            try
            {
                Thread threads[] = new Thread[trackers.length];

                for (int i = 0; i < trackers.length; i++)
                {
                    threads[i] = new Thread(new StopSessionRunnable(trackers[i]));
                    threads[i].start();
                }
                for (Thread th: threads) {
					th.join();
				}
            }
            catch (Throwable e)
            {
                RuntimeLog.logException(e);
            }
        }
    }

    /**
     * Pauses only if nextTag is the current page, and passes false to PlayStats.onPause, unlike
     * pauseGameView.
     */
    public static void pausePageView(final String nextTag)
    {
        synchronized (lock)
        {
            RuntimeLog.logDebug("pausePageView(" + nextTag + ")");
            if (isSameTag(pageTag,nextTag))
            {
                applyPause(false); // no mars
            }
        }
    }

    /**
     * Flushes each tracker in turn while active. The traffic figures in the two log lines bracket
     * the flush, so their difference shows the bytes it moved.
     */
    private static void dispatch()
    {
        if (active)
        {
            RuntimeLog.logDebug("dispatch()" + getTrafficSuffix());

            for (Tracker t: trackers)
            {
                 t.dispatch();
            }

            RuntimeLog.logDebug(".. dispatch() done" + getTrafficSuffix());
        }
    }

    /**
     * Takes the lock and defers to trackGameViewInner. A null name restores the remembered game
     * view.
     */
    public static void trackGameView(final String gameName)
    {
        synchronized (lock)
        {
            trackGameViewInner(gameName);
        }
    }

    /**
     * Byte counters captured on the first getTrafficSuffix call; later calls report totals
     * relative to them.
     */
    static long txBaseline = 0;
    static long rxBaseline = 0;

    static boolean baselineSeeded = false;

    // traffic of this app since the first call, for the log
    private static String getTrafficSuffix()
    {
        // TrafficStats exists only from API level 8, so older devices get an empty suffix.
        if (Build.VERSION.SDK_INT < 8) {
			return "";
		}

        int uid = android.os.Process.myUid();

        long rx = TrafficStats.getUidRxBytes(uid);
        long tx = TrafficStats.getUidTxBytes(uid);

        String suffix = "";

        // initialize static variables
        if (!baselineSeeded)
            {
                txBaseline = tx;
                rxBaseline = rx;

                baselineSeeded = true;
            }
        else
            {
                // Example: baselines of 5000 received and 2000 sent bytes, followed by counters of
                // 8000 and 2600, give " RX=3000 TX=600".
                suffix = " RX=" + (rx - rxBaseline) + " TX=" + (tx - txBaseline);
            }

        return suffix;
    }

    /**
     * Has no synchronization of its own. Callers other than trackEvent should hold lock, because
     * it reads active and trackers.
     */
    static void dispatchTrackEvent(String verb)
    {
        PlayStats.accumulatePlayTime();

        if (active)
        {
            for (Tracker t : trackers)
            {
                t.trackEvent(verb);
            }
        }
    }

    public static void trackEvent(String verb)
    {
        synchronized (lock)
        {
            RuntimeLog.logDebug("trackEvent(" + verb + ")");

            dispatchTrackEvent(verb);
        }
    }

    /**
     * Requires an active facade and a loaded GA tracker. The root tag switches to "global.crash"
     * for this one event only and is restored to the current root tag right after.
     */
    public static void sendCrashLog(String log)
    {
        synchronized (lock)
        {
            RuntimeLog.logDebug("sendCrashLog(" + log + ")");

            if (active && gaTracker != null)
            {
                gaTracker.setRootTag("global.crash"); // to GA only!
                gaTracker.trackEvent(log);
            	gaTracker.setRootTag(rootTag);
            }
        }
    }

    /**
     * Returns null for a null name, before any context is set, for a missing file (silently) or on
     * any other error (logged). Callers must check for null and close the stream.
     */
    static FileInputStream openInputFile(String fullName)
    {
        FileInputStream fis = null;

        if (fullName != null && context != null)
            {
                try
            	{
                    fis = context.openFileInput(fullName);
                }
                catch (FileNotFoundException e)
            	{
                    // not an error
                }
                catch (Throwable e)
            	{
                    RuntimeLog.logException(e);
                }
            }

        return fis;
    }

    /**
     * Opens in MODE_PRIVATE, which replaces any existing content. It returns null for a null name,
     * when no context is set, or after a logged failure.
     */
    static FileOutputStream openOutputFile(String fullName)
    {
        FileOutputStream fos = null;

        if (fullName != null && context != null)
	    {
        	try
        	{
                fos = context.openFileOutput(fullName,Context.MODE_PRIVATE);
            }
            catch (Throwable e)
            {
                RuntimeLog.logException(e);
            }
        }

        return fos;
    }

    /**
     * Saves stats and attributes and flushes before sending the new page view, then flushes again.
     * A null tag clears the page without sending any view.
     */
    private static void setPageTag(final String nextTag)
    {
        pageTag = nextTag;

        PlayStats.accumulatePlayTime();
        PlayStats.save();
        AttributeManager.save();

        dispatch();

        if (active && pageTag != null)
        {
            for (Tracker t : trackers)
            {
                t.trackPageView(pageTag);
            }
        }
        dispatch();
    }

    // a null game name restores the last game view
    private static void trackGameViewInner(String gameName)
    {
        final String nextTag;

        if (gameName != null)
        {
            // Example: "puzzle" becomes "game/puzzle". A null name reuses gameTag instead, which
            // is "game/top" initially and after a root tag change.
            nextTag = "game/" + gameName;
            RuntimeLog.logDebug("trackGameView(" + nextTag + ")");
        }
        else
        {
            nextTag = gameTag;
            RuntimeLog.logDebug("trackGameView(recover " + nextTag + ")");
        }

        if (isSameTag(pageTag,nextTag))
        {
            applyResume(true);
        }
        else
        {
            setPageTag(nextTag);
            // gameTag changes only on a real switch, so resuming the same game keeps it.
            gameTag = nextTag;
        }
    }
}
