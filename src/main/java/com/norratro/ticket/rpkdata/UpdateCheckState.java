/*
 * Holds the outcome of one update check: whether data needs updating, whether a newer APK exists
 * and where to get it. The URL starts empty, not null.
 */
package com.norratro.ticket.rpkdata;

public final class UpdateCheckState {

	public boolean apkUpdateAvailable;
	public boolean needsUpdate;
	public String apkUpdateUrl;
	final GameDataRPKUpdateCheckService service;

	UpdateCheckState(GameDataRPKUpdateCheckService service) {
		this.service = service;
		needsUpdate = false;
		apkUpdateAvailable = false;
		apkUpdateUrl = "";
	}
}
