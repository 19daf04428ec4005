/*
 * Implements Tracker without recording anything: each method writes its name and some of its
 * arguments to RuntimeLog.logDebug and returns. There is no state, so calls may come in any order.
 */
package com.norratro.utils.service;

import android.content.Context;

import com.norratro.utils.android.RuntimeLog;
import com.norratro.utils.noProguardInterface;

/**
Trackerのログ実装. 呼び出し内容をログに出すだけで、何も記録しない.
@hide
*/
final class TrackerLog implements noProguardInterface, Tracker {

	/**
	 * Package-private, so only code in com.norratro.utils.service can create one; there is nothing
	 * to set up.
	 */
	TrackerLog() {
	}

	/**
	@inheritDoc
	*/
	@Override
	public final void setContext(Context context) {
		RuntimeLog.logDebug("setContext()");
	}

	/**
	@inheritDoc
	*/
	@Override
	public final void setRootTag(String rootTagName) {
		RuntimeLog.logDebug("setRootTag(" + rootTagName + ")");
	}

	/**
	@inheritDoc
	*/
	@Override
	public final void trackPageView(String param) {
		RuntimeLog.logDebug("trackPageView(" + param + ")");
	}

	/**
	@inheritDoc
	*/
	@Override
	public final void trackEvent(String param) {
		RuntimeLog.logDebug("trackEvent(" + param + ")");
	}

	/**
	@inheritDoc
	*/
	@Override
	public final void trackPurchaseItem(String sourceName, String temId, int sum, int amount, String total) {
		RuntimeLog.logDebug("trackPurchaseItem(" + sourceName + "," + temId + "," + sum + "," + amount + "," + total + ")");
	}

	/**
	@inheritDoc
	*/
	@Override
	public final void trackPurchaseCoin(String sourceName, int amount, String total) {
		RuntimeLog.logDebug("trackPurchaseCoin(" + sourceName + "," + amount + "," + total + ")");
	}

	@Override
	public final void stopSession() {
		RuntimeLog.logDebug("stopSession()");
	}

	@Override
	public final void dispatch() {
		RuntimeLog.logDebug("dispatch()");
	}

	/**
	@inheritDoc
	*/
	public final void setKey(String key_name, String key_value) {
		RuntimeLog.logDebug("setKey(" + key_name + "," + key_value + ")");
	}

	/**
	@inheritDoc
	*/
	@Override
	public final void setAttributeInt(boolean session, int key, String name, ValueFormat scope, int value) {
		// The scope argument is not written; only session, key, name and value appear in the line.
		RuntimeLog.logDebug("setAttributeInt(" + session + "," + key + "," + name + "," + value + ")");
	}

	/**
	@inheritDoc
	*/
	public final void trackEventWithInt(String itemTagID, ValueFormat scope, int value) {
		// The line is labeled trackEventInt, not the method name, so log searches must use that
		// label; scope is left out.
		RuntimeLog.logDebug("trackEventInt(" + itemTagID + "," + value + ")");
	}

	/**
	@inheritDoc
	*/
	@Override
	public final void setAttributeString(boolean session, int key, String name, String value) {
		// Unlike setAttributeInt, the value is not written; only session, key and name appear.
		RuntimeLog.logDebug("setAttributeString(" + session + "," + key + "," + name + ")");
	}

	/**
	@inheritDoc
	*/
	@Override
	public final void trackEventWithString(String eventTagID, String value) {
		// The line is labeled trackEventString, not the method name.
		RuntimeLog.logDebug("trackEventString(" + eventTagID + "," + value + ")");
	}

}
