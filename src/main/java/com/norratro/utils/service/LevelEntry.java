/*
 * Pairs a threshold with a label. lookup scans the array in order and returns the first label
 * whose threshold exceeds n, with level -1 matching anything.
 */
package com.norratro.utils.service;

final class LevelEntry
{
    private int level;
    private String text;

    LevelEntry(int level, String text)
    {
        this.level = level;
        this.text = text;
    }

    static String lookup(LevelEntry[] t, int n)
    {
        for (LevelEntry e : t)
        {
            // First match wins, so order matters. Example: levels {10, -1} with n=12 return the
            // second label; an empty array or no match returns "".
            if (e.level == -1 || n < e.level) return e.text;
        }
        return "";
    }
}
