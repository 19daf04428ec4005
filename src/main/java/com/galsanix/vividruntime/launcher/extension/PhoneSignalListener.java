/*
 * Turns service-state callbacks into roaming-change reports: each callback reduces the state to 1
 * or 0 and compares it with the last value seen. A change is forwarded only once a first reading
 * exists and SetRoamingflag has set a non-zero flag.
 */
package com.galsanix.vividruntime.launcher.extension;

import android.telephony.PhoneStateListener;
import android.telephony.ServiceState;

import com.galsanix.vividruntime.launcher.Runtime;
import com.norratro.utils.android.RuntimeLog;

/**
 * Follows the service state for MyDevice and reports each change of roaming (1 roaming, 0 not)
 * to the runtime while the roaming event is enabled.
 */
final class PhoneSignalListener extends PhoneStateListener {
	private int roamingEnable = 0;
	/**
	 * -1 means no state has been seen yet, so the first callback only records the value and never
	 * reports a change.
	 */
	private int roaming = -1;

	void SetRoamingflag(int flag) {
		roamingEnable = flag;
	}

	@Override
	public void onServiceStateChanged(ServiceState serviceState) {
		int now = serviceState.getRoaming() ? 1 : 0;
		RuntimeLog.logVerbose("roaming:" + now);
		if (roaming != -1 && now != roaming && roamingEnable != 0) {
			Runtime.DeviceRoamingChange(now);
		}
		roaming = now;
	}
}
