package com.norratro.ticket.gcm;

import com.norratro.c2dm.C2dmReceiver;

/**
 * Adds no behavior; all receiving is done by C2dmReceiver.
 */
public final class TicketC2dmReceiver extends C2dmReceiver {}
