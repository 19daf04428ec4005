/*
 * Host names, contact address and region ids for one region, each returned as plain text;
 * DefaultRegionProvider reads them from the shipped settings.
 */
package com.norratro.config;

/**
 * The hosts and addresses of one region. RegionUrls adds the scheme and the trailing slash.
 */
public interface RegionProvider {

	String getOldMarketHost();

	String getOriginalMarketHost();

	String getMarketHost();

	String getStoreHost();

	String getJacketHost();

	String getGameWebHost();

	String getSocialHost();

	String getSocialGameHost();

	String getSocialGameApiHost();

	String getSupportEmailAddress();

	String getPaymentErrorUrl();

	String getRegionString();

	String getAvatarPackage();

	String getAvatarPlatformAppId();
}
