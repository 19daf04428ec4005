/*
 * Singleton that turns resource names into ids through a stored Context, so setContext has to run
 * before getResourceId.
 */
package com.norratro.config;

import android.content.Context;

import com.norratro.utils.android.RuntimeLog;

public final class ResourceLookup {
	private static ResourceLookup instance = new ResourceLookup();
	private Context context = null;

	private ResourceLookup() {
		// private because we do singleton
	}

	public static ResourceLookup getInstance() {
		return instance;
	}

	public final void setContext(Context context) {
		RuntimeLog.logDebug("setApplicaionContext:" + context);
		this.context = context;
	}

	public final int getResourceId(String defType, String name) {
		// Returns 0 when the name is unknown, and also when the context is null or the lookup
		// throws, since the exception is only logged.
		int ret = 0;
		try {
			ret = context.getResources().getIdentifier(name,
					defType, context.getPackageName());
		} catch (Exception e) {
			RuntimeLog.logErrorWithThrowable("getIdentifier error name:" + name
					+ " defType:" + defType, e);
		}

		return ret;
	}
}
