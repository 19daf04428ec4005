/*
 * Callbacks GameDownloader uses to check pause state, launch the avatar or report errors.
 */
package com.norratro.ticket.avatar;

public interface InstallCallback {
	boolean isPaused();
	void launchAvatar();
	void onError(int errorCode);
}
