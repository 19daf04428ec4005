/*
 * Static helpers over RuntimeLog, one for each level; the private constructor keeps the class from
 * being instantiated.
 */
package com.norratro.purchase.billing;

import com.norratro.utils.android.RuntimeLog;

import java.util.Arrays;

/**
 * The billing package's log: a message with the values it concerns, through RuntimeLog.
 */
final class Log {

	private Log() {
	}

	static void debug(final String message, final Object... values) {
		// The values are appended as an array, so debug("x", 1, "a") logs "x [1, a]", and a call
		// with no values logs "x []".
		RuntimeLog.logDebug(message + " " + Arrays.toString(values));
	}

	static void trace(final String message) {
		RuntimeLog.logVerbose(message);
	}

	static void warn(final String message) {
		RuntimeLog.logWarning(message);
	}

	static void error(final String message) {
		RuntimeLog.logError(message);
	}
}
