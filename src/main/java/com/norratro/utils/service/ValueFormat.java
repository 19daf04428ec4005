/*
 * Formats an int for reporting: INT as decimal text, and COUNT and SECOND as a bucket label looked
 * up in TrackerFacade's count or duration table. Constants are serialized by name inside
 * TypedValue, so renaming one breaks stored data.
 */
package com.norratro.utils.service;

enum ValueFormat
{
    INT
    {
        @Override
        final String format(int n)
        {
            return Integer.toString(n);
        }
    },

    COUNT
    {
        @Override
        final String format(int n)
        {
            return LevelEntry.lookup(TrackerFacade.countBuckets, n);
        }
    },

    SECOND
    {
        @Override
        final String format(int n)
        {
            return LevelEntry.lookup(TrackerFacade.durationBuckets, n);
        }
    },
    ;

    /**
     * The base version returns ""; each constant overrides it.
     */
    String format(int n)
    {
        return "";
    }
}
