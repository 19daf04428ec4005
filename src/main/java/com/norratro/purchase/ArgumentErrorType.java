/*
 * ErrorHelper adds 1 to the ordinal to form the detail of an ARGUMENT help id, so the first value
 * gives 1.
 */
package com.norratro.purchase;

/**
 * A purchase screen was started with missing or unreadable arguments.
 */
enum ArgumentErrorType {
	ARGUMENT_ERROR,
	ARGUMENT_JSON_ERROR,
}
