/*
 * Sends log lines to android.util.Log under one fixed tag. Every method first asks Log.isLoggable
 * for that tag and level, so nothing is formatted or written unless the level is enabled; by
 * default only INFO and above pass. All methods except logException run the message through
 * formatMessage before logging.
 */
package com.norratro.utils.android;

import android.util.Log;

/**
 * Followings are miscellaneous methods to output a log.<br>
 * The caller's class name, file name and line number are taken from the stack trace.
 */
public final class RuntimeLog {

    public static void logDebug(final String message) {
        if (RuntimeLog.isLoggable(Log.DEBUG)) {
            Log.d("VIVIDRuntime", RuntimeLog.formatMessage(message));
        }
    }

    public static void logDebugWithThrowable(final String message, final Throwable exception) {
        if (RuntimeLog.isLoggable(Log.DEBUG)) {
            Log.d("VIVIDRuntime", RuntimeLog.formatMessage(message), exception);
        }
    }

    /**
     * Writes only the throwable, with an empty message and no caller prefix, at ERROR level.
     */
    public static void logException(final Throwable exception) {
        if (RuntimeLog.isLoggable(Log.ERROR)) {
            Log.e("VIVIDRuntime", "", exception);
        }
    }

    private static final boolean isLoggable(final int level) {
        return Log.isLoggable("VIVIDRuntime", level);
    }

    public static void logError(final String message) {
        if (RuntimeLog.isLoggable(Log.ERROR)) {
            Log.e("VIVIDRuntime", RuntimeLog.formatMessage(message));
        }
    }

    public static void logErrorWithThrowable(final String message, final Throwable exception) {
        if (RuntimeLog.isLoggable(Log.ERROR)) {
            Log.e("VIVIDRuntime", RuntimeLog.formatMessage(message), exception);
        }
    }

    public static void logInfo(final String message) {
        if (RuntimeLog.isLoggable(Log.INFO)) {
            Log.i("VIVIDRuntime", RuntimeLog.formatMessage(message));
        }
    }

    public static void logWarning(final String message) {
        if (RuntimeLog.isLoggable(Log.WARN)) {
            Log.w("VIVIDRuntime", RuntimeLog.formatMessage(message));
        }
    }

    public static void logVerbose(final String message) {
        if (RuntimeLog.isLoggable(Log.VERBOSE)) {
            Log.v("VIVIDRuntime", RuntimeLog.formatMessage(message));
        }
    }

    /**
     * Stack index 0 is formatMessage and index 1 is the public log method, so index 2 is its
     * caller. The result is correct only when this is called directly from one of those methods.
     * Example output: "[Foo:Foo.java:42] done". A missing file name or a line number of -1 is left
     * out.
     */
    private static final String formatMessage(final String message) {
        final Throwable t = new Throwable();
        final StackTraceElement[] es = t.getStackTrace();
        final StackTraceElement e = es[2];
        final StringBuffer buffer = new StringBuffer(256);
        buffer.append("[");
        String className = e.getClassName();
        int index = className.lastIndexOf('.');
        if (index != -1) {
            // The package is stripped; for example, "com.norratro.Foo" becomes "Foo".
            className = className.substring(index + 1);
        }
        buffer.append(className);
        if (e.getFileName() != null) {
            buffer.append(":");
            buffer.append(e.getFileName());
        }
        if (e.getLineNumber() != -1) {
            buffer.append(":");
            buffer.append(e.getLineNumber());
        }
        buffer.append("] ");
        buffer.append(message);
        return buffer.toString();
    }
}
