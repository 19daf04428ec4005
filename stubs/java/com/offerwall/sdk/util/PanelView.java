package com.offerwall.sdk.util;

/**
 * Stand-in for the offer SDK's panel that a request may report to (AbstractRequest's parent).
 * The app's requests have none, and nothing is called on it.
 */
public class PanelView {
}
