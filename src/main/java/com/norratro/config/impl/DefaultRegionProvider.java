/*
 * Every getter reads one key from Settings on each call. Settings loads the file only once, so
 * repeated calls are cheap and always return the same value.
 */
package com.norratro.config.impl;

import com.norratro.config.RegionProvider;

/**
 * The region's hosts, read from the shipped settings.
 */
public class DefaultRegionProvider implements RegionProvider {

	@Override
	public String getOldMarketHost() {
		// A missing key gives an empty string, not null, so callers that add a scheme or slash
		// still get a string to work with.
		return Settings.get("host.oldMarket");
	}

	@Override
	public String getOriginalMarketHost() {
		return Settings.get("host.originalMarket");
	}

	@Override
	public String getMarketHost() {
		return Settings.get("host.market");
	}

	@Override
	public String getStoreHost() {
		return Settings.get("host.store");
	}

	@Override
	public String getJacketHost() {
		return Settings.get("host.jacket");
	}

	@Override
	public String getGameWebHost() {
		return Settings.get("host.gameWeb");
	}

	@Override
	public String getSocialHost() {
		return Settings.get("host.social");
	}

	@Override
	public String getSocialGameHost() {
		return Settings.get("host.socialGame");
	}

	@Override
	public String getSocialGameApiHost() {
		return Settings.get("host.socialGameApi");
	}

	@Override
	public String getSupportEmailAddress() {
		return Settings.get("supportEmailAddress");
	}

	@Override
	public String getPaymentErrorUrl() {
		return Settings.get("paymentErrorUrl");
	}

	@Override
	public String getRegionString() {
		return Settings.get("region");
	}

	@Override
	public String getAvatarPackage() {
		return Settings.get("avatarPackage");
	}

	@Override
	public String getAvatarPlatformAppId() {
		return Settings.get("avatarPlatformAppId");
	}
}
