package com.norratro.ticket.gcm;

import com.norratro.c2dm.C2DMNotificationAbstract;

/**
 * Opens the app from a push notification; all the work is done by C2DMNotificationAbstract.
 */
public final class TicketC2dmNotification extends C2DMNotificationAbstract {}
