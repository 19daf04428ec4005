/*
 * Process-wide holder of the three callback objects the C2DM classes call into: the service
 * listener used by C2DMReceiverService, the notification handler used by
 * NotificationBroadcastReceiver, and the external interface used for registration checks. Each
 * stays null until its setter runs, and callers wrap their uses in try/catch, so an unset callback
 * is skipped without error.
 */
package com.norratro.c2dm;

import com.norratro.utils.android.RuntimeLog;

/**
 * C2DM制御マネージャ.
 */
public final class C2DMManager {

	/**
	 * Created eagerly when the class loads, so getInstance never returns null.
	 */
	private static C2DMManager instance = new C2DMManager();
	
	private C2DMServiceListener       serviceInterface      = null;
	private C2DMNotificationInterface notificationInterface = null;
	private C2DMExternalInterface     externalInterface     = null;

	private C2DMManager(){
	}

	public static C2DMManager getInstance() {
		return instance;
	}

	public final void setExternalInterface(final C2DMExternalInterface externalInterface) {
		this.externalInterface = externalInterface;
		// The log line dereferences the argument, so a null argument throws NullPointerException
		// after the field has already been assigned.
		RuntimeLog.logDebug("C2DMManager set external interface:" + this.externalInterface.getClass().getName());
	}

	public final void setNotificationInterface(final C2DMNotificationInterface notificationInterface) {
		this.notificationInterface = notificationInterface;
		RuntimeLog.logDebug("C2DMManager set notification interface:" + this.notificationInterface.getClass().getName());
	}

	public final void setServiceInterface(final C2DMServiceListener serviceInterface) {
		this.serviceInterface = serviceInterface;
		RuntimeLog.logDebug("C2DMManager set service interface:" + this.serviceInterface.getClass().getName());
	}
	
	public final C2DMServiceListener getServiceInterface() {
		return serviceInterface;
	}

	public final C2DMNotificationInterface getNotificationInterface() {
		return notificationInterface;
	}

	public final C2DMExternalInterface getExternalInterface() {
		return externalInterface;
	}

}
