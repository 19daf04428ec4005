/*
 * Overrides each host callback of SnsGameHost to append one string to events, so a test can
 * compare the whole sequence with a list.
 */
package com.norratro.sns;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * A game-menu host as the ticket app's menu is one: it notes each event that the host hands on,
 * with the launch parameters it holds at that moment.
 */
public class RecordingHost extends SnsGameHost {
	final List<String> events = new ArrayList<String>();

	private void note(String event) {
		// The launch parameters are read at the moment of each event; null adds nothing, otherwise
		// a space and the array's toString form follow.
		events.add(event + (getParameters() == null ? "" : " " + Arrays.toString(getParameters())));
	}

	public void onGameReady() { note("gameReady"); }
	public void onAvatarStart() { note("avatarStart"); }
	public void onSettingsOpen() { note("settingsOpen"); }
	public void onRefresh() { note("refresh"); }
	public void onRestart() { note("restart"); }
	public void onPageUrl(String url) { note("pageUrl " + url); }
	/**
	 * The three purchase values are joined with spaces, giving lines such as "purchase pay-1 1234
	 * 300".
	 */
	public void onOpenPurchaseView(String paymentId, String appId, String price) { note("purchase " + paymentId + " " + appId + " " + price); }
	public void onBack() { note("back"); }
	public void onAvatarReset() { note("avatarReset"); }
	public void onUrlMessage(String appId) { note("store " + appId); }
}
