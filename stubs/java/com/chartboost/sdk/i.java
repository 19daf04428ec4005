package com.chartboost.sdk;

/**
 * Stand-in for the Chartboost ad network SDK's interstitial (its obfuscated name). The app only
 * holds a field of this type (AdHolder) and calls nothing on it.
 */
public class i {
}
