package com.norratro.ticket.gcm;

import com.norratro.c2dm.C2DMBroadcastReceiver;

/**
 * Adds no behavior; all receiving is done by C2DMBroadcastReceiver.
 */
public final class TicketC2dmReceiver extends C2DMBroadcastReceiver {}
