/*
 * Three possible endings of the last purchase screen: accepted, canceled or not known.
 */
package com.norratro.purchase;

/**
 * How the last purchase screen ended, as PurchaseManager turns it into the game's return code.
 */
enum PurchaseResult {
	RESULT_OK,
	RESULT_CANCELED,
	UNKNOWN,
}
