/*
 * Builds a per-app push intent action from the service id and the app id.
 */
package com.norratro.config;

public final class PushActions {

	public static final String getAction()
	{
		final String appId = ServiceFacade.getInstance().getServiceId() + "_" + ServiceFacade.getInstance().getAppId();

		// For example, service id 2 and app id "abc" give an action ending in push_2_abc.
		return "android.intent.action.vividruntime.push_" + appId;
	}

}
