package com.norratro.ticket.rpkdata;

public final class UpdateCheckState {

	public boolean needsDownload;
	public boolean needsUpdate;
	public String buildNo;
	final GameDataRPKUpdateCheckService service;

	UpdateCheckState(GameDataRPKUpdateCheckService service) {
		this.service = service;
		needsUpdate = false;
		needsDownload = false;
		buildNo = "";
	}
}
