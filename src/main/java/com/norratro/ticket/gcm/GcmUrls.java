/*
 * Holds the push registration endpoint, built once from the server address when the class loads.
 */
package com.norratro.ticket.gcm;

import com.norratro.config.ServiceFacade;

public final class GcmUrls {
	public static final String registrationUrl = ServiceFacade.getInstance().getServerAddress() + "api/gcm.registNotification";
}
