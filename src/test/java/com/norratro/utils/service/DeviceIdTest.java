/*
 * Sets up the telephony and Wi-Fi shadows, then checks the id that DeviceId derives and the query
 * string and user agent that TrackingParams builds from it. freshProcess clears only DeviceId's
 * static cachedId, so anything DeviceId saved in the app's files or settings survives within a
 * test. The tablet test uses this to play several launches of the app in turn.
 */
package com.norratro.utils.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.lang.reflect.Field;
import java.util.zip.CRC32;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowWifiInfo;

import android.app.Application;
import android.content.Context;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.telephony.TelephonyManager;

/**
 * The device id and the parameters that go with every request, from the device's telephony and
 * Wi-Fi as the launcher reads them at start.
 */
@RunWith(RobolectricTestRunner.class)
public class DeviceIdTest {
	private Application app;

	@Before
	public void freshProcess() throws Exception {
		// Reflection is needed because cachedId is private and static; without clearing it, the id
		// found by an earlier call would simply be returned again.
		final Field cached = DeviceId.class.getDeclaredField("cachedId");
		cached.setAccessible(true);
		cached.set(null, null);
		app = RuntimeEnvironment.getApplication();
	}

	private void telephony(String imei, String imsi) {
		final TelephonyManager telephony = (TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE);
		shadowOf(telephony).setDeviceId(imei);
		shadowOf(telephony).setSubscriberId(imsi);
	}

	private void wifiMac(String mac) {
		final WifiInfo info = ShadowWifiInfo.newInstance();
		shadowOf(info).setMacAddress(mac);
		shadowOf((WifiManager) app.getSystemService(Context.WIFI_SERVICE)).setConnectionInfo(info);
	}

	/**
	 * Long.toHexString gives lowercase hex with no leading zeros.
	 */
	private static String crc32(String text) {
		final CRC32 crc = new CRC32();
		crc.update(text.getBytes());
		return Long.toHexString(crc.getValue());
	}

	@Test
	public void aPhoneIsKnownByItsImeiInEveryRequest() {
		telephony("356938035643809", "440101234567890");
		TrackingParams.initQuery(app);

		// The id is the 15-digit IMEI with its last digit dropped, and the hashed IMEI is computed
		// from that 14-digit value too.
		assertEquals("35693803564380", DeviceId.getDeviceId(app));
		assertEquals("IMEI:", DeviceId.getIdPrefix(app));
		assertEquals("he=" + crc32("35693803564380"), TrackingParams.getHashedImei());
		assertEquals("hs=" + crc32("440101234567890"), TrackingParams.getHashedImsi());
		// hni is the first six digits of the IMSI: 440101 from 440101234567890.
		assertTrue(TrackingParams.getQuery(), TrackingParams.getQuery().startsWith(
				"lang=en&hni=440101&serviceId=2&zoneOffset="));
		assertTrue(TrackingParams.getQuery().endsWith("&runtimeVersion=1&storeVersion=1"));
		assertTrue(TrackingParams.getUserAgent(), TrackingParams.getUserAgent().endsWith(
				"; " + TrackingParams.getHashedImei() + "; " + TrackingParams.getHashedImsi()
						+ ") AppleWebKit/533.1(KHTML, like Gecko) Mobile GGEE/1.0(2; 1; 1; gamecenter)"));
	}

	@Test
	public void aTabletIsKnownByTheFirstWifiAddressItShowed() throws Exception {
		telephony(null, null);
		wifiMac("02:00:00:aa:bb:cc");
		// With no IMEI the id falls back to the Wi-Fi address with its colons removed.
		assertEquals("020000aabbcc", DeviceId.getDeviceId(app));
		assertEquals("MACW:", DeviceId.getIdPrefix(app));

		// Another address later (a new process): the pinned one disagrees, so no id at all.
		freshProcess();
		wifiMac("02:00:00:dd:ee:ff");
		assertEquals("", DeviceId.getDeviceId(app));
		assertEquals("", DeviceId.getIdPrefix(app));

		// Without Wi-Fi the pinned address still serves.
		freshProcess();
		wifiMac(null);
		assertEquals("020000aabbcc", DeviceId.getDeviceId(app));
		TrackingParams.initQuery(app);
		// Without an IMSI, hni becomes six zeros and the hashed IMSI a fixed eight zeros.
		assertTrue(TrackingParams.getQuery().contains("&hni=000000&"));
		assertEquals("hs=00000000", TrackingParams.getHashedImsi());
	}
}
