/*
 * Holds up to 128 named attribute slots as two parallel Vectors, one for names and one for values,
 * indexed by slot number. A slot must first be named with setName before setValue or
 * setStringValue accept a value, and renaming a slot clears its value. apply walks the slots and
 * forwards each slot that has both a name and a value to the Tracker as an int or string
 * attribute. load and save move both Vectors through Java serialization, names first.
 */
package com.norratro.utils.service;

import com.norratro.utils.android.RuntimeLog;

import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.Vector;

final class AttributeStore
{
    /**
     * names and values are kept the same length; entry i of values belongs to entry i of names.
     */
    private Vector names  = new Vector();
    private Vector values = new Vector();

    final void clear()
    {
        names.clear();
        values.clear();
    }

    final void remove(int key)
    {
        // bit 0x8000 only selects the store; the rest is the slot index (0..127)
        key &= ~0x8000;
        int i;
        if (key >= 128 || key < 0) return;
        if (names.size() <= key)
        {
            RuntimeLog.logDebug("Track: remove("+key+") unknown index");
            return;
        }
        names.set(key, null);
        values.set(key, null);

        // Scans from the end for the last named slot so trailing empty slots can be trimmed.
        // Example: names [a, b, c] with slot 2 removed stop at i=1, which the next step turns into
        // size 2.
        for (i = names.size() - 1; i >= 0; --i)
        {
            if (names.get(i) != null) break;
        }
        // Converts the index of the last named slot into the new size; when no slot is named, i
        // ends at -1 and becomes 0, emptying both Vectors.
        if (0 <= i && names.get(i) != null) i++;
        if (i < 0) i = 0;
        if (i < names.size()) {
            names.setSize(i);
            values.setSize(i);
        }
    }

    final void setValue(int index, ValueFormat type, int value)
    {
        index &= ~0x8000;
        if (index >= 128 || index < 0) return;
        String name;
        // Unlike setName, an index past the current size is logged and rejected instead of growing
        // the Vectors.
        if (names.size() <= index) {
            RuntimeLog.logError("Track: set("+index+","+value+") unknown index");
            return;
        }
        name = (String)names.get(index);
        RuntimeLog.logDebug("Track: set("+index+":"+name+","+value+")");
        // Stored as TypedValue so apply can pass the format along; it replaces any string value
        // previously held in the slot.
        values.set(index, new TypedValue(type, value));
    }

    final void setName(int index, String name)
    {
        index &= ~0x8000;
        if (index >= 128 || index < 0 || name == null) return;
        if (names.size() <= index) {
            // Growing both Vectors together keeps them aligned; the gap slots hold null and are
            // skipped by apply.
            names.setSize(index + 1);
            values.setSize(index + 1);
        }
        else if (name.equals((String)names.get(index))) return;

        // Setting the same name again returns above without touching the value; a new name drops
        // the old value.
        names.set(index, name);
        values.set(index, null);
    }

    final void apply(Tracker tracker, boolean isSession)
    {
        String name;
        Object value;
        int i, sz;
        for (i = 0, sz = names.size(); i < sz; i++) {
            name  = (String)names.get(i);
            value = values.get(i);
            // Slots that have no name or no value are skipped, so a named but unset slot sends
            // nothing.
            if (name == null || value == null) continue;

            if (value instanceof TypedValue)
            {
                TypedValue vt = (TypedValue)value;
                tracker.setAttributeInt   (isSession, i, name, vt.getType(), vt.getValue());
            }
            else if (value instanceof String)
            {
                tracker.setAttributeString(isSession, i, name, (String)value);
            }
            else
            {
                // A value that is neither TypedValue nor String is only logged.
                RuntimeLog.logError("Track: setTracker() unknown attribute "+value.toString());
            }
        }
    }

    final void load(ObjectInputStream ois)
    {
        try
        {
            // Both Vectors are replaced by what was serialized, read in the same order save writes
            // them.
            names  = (Vector)ois.readObject();
            values = (Vector)ois.readObject();
        }
        catch (Throwable e)
        {
            RuntimeLog.logException(e);
            // On failure, clear empties whichever Vectors are in place, so a half-loaded pair is
            // not kept.
            clear();
        }
        // Pads or trims values to the length of names so index alignment holds even if the stored
        // sizes differed.
        values.setSize(names.size());
    }

    final void save(ObjectOutputStream oos)
    {
        try
        {
            oos.writeObject(names);
            oos.writeObject(values);
        }
        catch (Throwable e)
        {
            RuntimeLog.logException(e);
        }
    }

	/**
	 * Same range and known-slot rules as setValue, but stores the raw string, which apply sends as
	 * a string attribute.
	 */
	final void setStringValue(int index, String strVal) {
        index &= ~0x8000;
        if (index >= 128 || index < 0) return;
        String name;
        if (names.size() <= index) {
            RuntimeLog.logError("Track: set("+index+","+strVal+") unknown index");
            return;
        }
        name = (String)names.get(index);
        RuntimeLog.logDebug("Track: set("+index+":"+name+","+strVal+")");
        values.set(index, strVal);		
	}
}
