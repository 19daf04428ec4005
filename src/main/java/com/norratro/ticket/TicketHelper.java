/*
 * Declares an empty final class with no fields or methods.
 */
package com.norratro.ticket;

public final class TicketHelper {
}
