package com.flurry.android;

/**
 * Stand-in for Flurry's AppCircle SDK: one event told to the AppCircleCallback.
 */
public class CallbackEvent {

	/** The offers were loaded. */
	public static final int ADS_UPDATED = 202;

	/** An accepted offer's page could not be opened. */
	public static final int ERROR_MARKET_LAUNCH = 1;

	private final int type;

	public CallbackEvent(int type) {
		this.type = type;
	}

	public int getType() {
		return type;
	}
}
