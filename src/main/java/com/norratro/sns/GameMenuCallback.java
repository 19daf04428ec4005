/*
 * Callback contract with a single argument-less, result-less trigger method.
 */
package com.norratro.sns;

public interface GameMenuCallback {

	public void onTrigger();

}
