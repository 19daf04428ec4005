/*
 * Keeps two attribute stores, routed by bit 0x8000 of the slot index: slots with the bit set go to
 * a session store, the rest to a persistent store that is serialized per user key. load must run
 * with a user id before the persistent store is read from disk. Switching to a different id first
 * saves the previous user's values, while reloading the same id does nothing. The setters all
 * route through storeFor, and apply pushes both stores into a Tracker, session first.
 */
package com.norratro.utils.service;

import com.norratro.utils.android.RuntimeLog;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;

final class AttributeManager
{
    /**
     * Session store; nothing here writes it to disk.
     */
    private static AttributeStore sessionValues    = new AttributeStore();
    private static AttributeStore persistentValues = new AttributeStore();
    /**
     * User key of the loaded persistent file; null until load is called with an id.
     */
    private static String fileKey = null;

    static void save()
    {
        try {
            // The file name is "attr." plus the current key; if openOutputFile returns null
            // nothing is written.
            FileOutputStream fos = TrackerFacade.openOutputFile("attr."+fileKey);
            if (fos != null) {
                ObjectOutputStream oos = new ObjectOutputStream(fos);
                persistentValues.save(oos);
                oos.close();
            }
        }
        catch (Throwable e) {
            // Any failure while writing is logged and swallowed, so callers never see an
            // exception.
            RuntimeLog.logException(e);
        }
    }

    static void remove(int index)
    {
        storeFor(index).remove(index);
    }

    static void setValue(int index, ValueFormat type, int value)
    {
        storeFor(index).setValue(index, type, value);
    }
	
	static void setStringValue(int index, String strVal)
    {
        storeFor(index).setStringValue(index, strVal);
	}

    static void setName(int index, String name)
    {
        storeFor(index).setName(index, name);
    }

    static void apply(Tracker tracker)
    {
        sessionValues.apply(tracker, true);
        persistentValues.apply(tracker, false);
    }

    static void load(String userId)
    {
        if (fileKey != null)
        {
            // A null or different id saves the current user's values before the key changes; the
            // same id returns early, so in-memory values are kept.
            if (userId == null || !fileKey.equals(userId)) save();
            else return;
        }
        fileKey = userId;

        boolean loaded = false;
        if (fileKey != null)
        {
            try {
                FileInputStream fos = TrackerFacade.openInputFile("attr."+fileKey);
                if (fos != null) {
                    ObjectInputStream oos = new ObjectInputStream(fos);
                    persistentValues.load(oos);
                    oos.close();
                    loaded = true;
                }
            }
            catch (Throwable e) {
                RuntimeLog.logException(e);
            }
            // A missing file or a failed read leaves the persistent store empty instead of holding
            // the previous user's values.
            if (!loaded) persistentValues.clear();
        }
    }

    private static AttributeStore storeFor(int index)
    {
        // Example: 32768 (0x8000) selects session slot 0, while 5 selects persistent slot 5; the
        // store itself strips the bit.
        return (index & 0x8000) != 0 ? sessionValues : persistentValues;
    }
}
