/*
 * Plain holder whose package-visible fields callers set and read directly, with no checks or
 * defaults beyond Java's.
 */
package com.norratro.purchase;

/**
 * What the last headless store call gave the game: the answer's body, the coin balance, the
 * purchase's charge type or the payment id.
 */
final class PurchaseApiResult {
	String output;
	String coinBalance;
	int coinStatus;
	String paymentId;
}
