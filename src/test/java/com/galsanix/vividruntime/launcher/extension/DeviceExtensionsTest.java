/*
 * Drives the engine's device extensions under Robolectric and checks both their return codes and
 * the events they post to Runtime.events. Each test first shapes the shadowed system service
 * (sensors, alarms, location, connectivity, audio, telephony), then fetches the extension by name
 * with ext and calls it. Events raised on the main looper are awaited with idleUntil or an
 * explicit looper idle before they are asserted. The extension manager's pause, resume and
 * configurationChanged are called directly to stand in for activity lifecycle changes.
 */
package com.galsanix.vividruntime.launcher.extension;

import static com.galsanix.vividruntime.launcher.extension.Engine.ext;
import static com.galsanix.vividruntime.launcher.extension.Engine.idleUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.time.Duration;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowSensor;

import android.Manifest;
import android.app.AlarmManager;
import android.content.Context;
import android.content.Intent;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.location.Location;
import android.location.LocationManager;
import android.media.AudioManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.telephony.ServiceState;
import android.telephony.TelephonyManager;

import com.galsanix.vividruntime.launcher.Launcher;
import com.galsanix.vividruntime.launcher.Runtime;

/**
 * The engine's calls for the device: screen, alarms, sensors, location and the network, ringer
 * and roaming state with their events.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class DeviceExtensionsTest {

	/**
	 * The launcher activity from Engine.start, used to reach the system services whose shadows the
	 * tests change.
	 */
	private Launcher activity;

	/**
	 * A fresh engine per test, so listeners and alarms from one test cannot reach the next.
	 */
	@Before
	public void setUp() throws Exception {
		activity = Engine.start();
	}

	@After
	public void tearDown() throws Exception {
		Engine.stop();
	}

	/**
	 * The qualifiers give 360dp at xhdpi, so the density is 2.0, the dpi is 320 and the width is
	 * 360 × 2 = 720 pixels.
	 */
	@Test
	public void screenGivesTheDisplayMetrics() {
		final MyScreen screen = ext("MyScreen");
		assertEquals(720, screen.getWidthPixels());
		assertEquals(320, screen.getDensityDpi());
		assertEquals(2.0f, screen.getDensity(), 0);
	}

	@Test
	public void alarmIsScheduledAndCancelled() {
		final MyAlarm alarm = ext("MyAlarm");
		// setAlarm takes seconds, so one hour ahead is now/1000 + 3600, and the scheduled trigger
		// is that value times 1000 in milliseconds.
		final long at = System.currentTimeMillis() / 1000 + 3600;
		final AlarmManager manager = (AlarmManager) activity.getSystemService(Context.ALARM_SERVICE);
		assertEquals(0, alarm.setAlarm((int) at, 7, 0, 1, "Your crops are ready"));
		final ShadowAlarmManager.ScheduledAlarm scheduled = shadowOf(manager).getNextScheduledAlarm();
		assertEquals(at * 1000, scheduled.triggerAtTime);
		// Cancelling by the same id 7 leaves no alarm scheduled.
		assertEquals(0, alarm.cancelAlarm(7));
		assertNull(shadowOf(manager).getNextScheduledAlarm());
		// A third argument of 2 and an empty message are each rejected with -5, and nothing is
		// scheduled.
		assertEquals(-5, alarm.setAlarm((int) at, 8, 2, 1, "bad time zone type"));
		assertEquals(-5, alarm.setAlarm((int) at, 8, 0, 1, ""));
	}

	@Test
	public void accelerometerReportsUntilPausedAndAgainAfterResume() throws Exception {
		final SensorManager sensors = (SensorManager) activity.getSystemService(Context.SENSOR_SERVICE);
		final Sensor accelerometer = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER);
		// Only an accelerometer is added, so checkType(1) gives -1 and setGyro gives -31.
		shadowOf(sensors).addSensor(accelerometer);
		final MySensor sensor = ext("MySensor");
		assertEquals(0, sensor.checkType(0));
		assertEquals(-1, sensor.checkType(1));
		assertEquals(-31, sensor.setGyro(1));
		assertEquals(0, sensor.setAccelerometer(1));
		// A second enable while already enabled returns -8 rather than registering another
		// listener.
		assertEquals(-8, sensor.setAccelerometer(1));
		shadowOf(sensors).sendSensorEventToListeners(
				SensorEventBuilder.newBuilder(accelerometer, new float[] { 1, 2, 9 }).build());
		assertTrue(Runtime.events.contains("SensorChangeAccelerometer 1.0,2.0,9.0"));

		// Pausing unregisters the listener, and an enable call while paused still returns -8;
		// resume registers exactly one listener again.
		Runtime.getExtensionManager().pause();
		assertTrue(shadowOf(sensors).getListeners().isEmpty());
		assertEquals(-8, sensor.setAccelerometer(0));
		Runtime.getExtensionManager().resume();
		assertEquals(1, shadowOf(sensors).getListeners().size());
	}

	@Test
	public void sensorAxesFollowTheRotationBothWays() throws Exception {
		final SensorManager sensors = (SensorManager) activity.getSystemService(Context.SENSOR_SERVICE);
		final Sensor accelerometer = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER);
		shadowOf(sensors).addSensor(accelerometer);
		final MySensor sensor = ext("MySensor");
		sensor.setAccelerometer(1);

		// The rotation must be set before configurationChanged so the extension reads the new
		// value; at rotation 3 the raw x=1, y=2 come out as -1, -2.
		RuntimeEnvironment.setQualifiers("+land");
		shadowOf(activity.getWindowManager().getDefaultDisplay()).setRotation(3);
		Runtime.getExtensionManager().configurationChanged();
		shadowOf(sensors).sendSensorEventToListeners(
				SensorEventBuilder.newBuilder(accelerometer, new float[] { 1, 2, 9 }).build());
		assertEquals("SensorChangeAccelerometer -1.0,-2.0,9.0", last());

		// Back at rotation 0 the axes pass through unchanged.
		RuntimeEnvironment.setQualifiers("+port");
		shadowOf(activity.getWindowManager().getDefaultDisplay()).setRotation(0);
		Runtime.getExtensionManager().configurationChanged();
		shadowOf(sensors).sendSensorEventToListeners(
				SensorEventBuilder.newBuilder(accelerometer, new float[] { 1, 2, 9 }).build());
		assertEquals("SensorChangeAccelerometer 1.0,2.0,9.0", last());
	}

	@Test
	public void locationReportsOneFixOrTimesOut() throws Exception {
		// The permission and the enabled GPS provider must be in place before setEnable, or no
		// updates can be requested.
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
		final LocationManager locations = (LocationManager) activity.getSystemService(Context.LOCATION_SERVICE);
		shadowOf(locations).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
		final MyLocation location = ext("MyLocation");
		assertEquals(0, location.setEnable(1, 0, -1));
		assertEquals(-8, location.setEnable(1, 0, -1));
		// Idling lets the update request reach the location manager before the fix is simulated.
		shadowOf(Looper.getMainLooper()).idle();
		final Location fix = new Location(LocationManager.GPS_PROVIDER);
		fix.setLatitude(35.5);
		fix.setLongitude(139.25);
		shadowOf(locations).simulateLocation(fix);
		idleUntil(() -> Runtime.events.contains("LocationChange 0 35.5,139.25"));

		// The third argument is 200, and idling 300 ms goes past it with no fix, so the last event
		// carries -29 and zero coordinates.
		assertEquals(0, location.setEnable(1, 1, 200));
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
		assertEquals("LocationChange -29 0.0,0.0", last());
	}

	@Test
	public void deviceReportsNetworkRingerAndRoamingChanges() throws Exception {
		final ConnectivityManager connectivity = (ConnectivityManager) activity
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		final NetworkInfo wifi = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
				ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED);
		// A connected wifi network makes getWifiState report 1 before any broadcast.
		shadowOf(connectivity).setNetworkInfo(ConnectivityManager.TYPE_WIFI, wifi);
		final MyDevice device = ext("MyDevice");
		assertEquals(1, device.getWifiState());

		device.setWifiEnable(1);
		activity.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION)
				.putExtra(ConnectivityManager.EXTRA_NETWORK_INFO, wifi));
		idleUntil(() -> Runtime.events.contains("DeviceWifiChange 1"));

		final AudioManager audio = (AudioManager) activity.getSystemService(Context.AUDIO_SERVICE);
		// The muted state is read at once, but the change event is only posted when resume runs.
		device.setMutedEnable(1);
		audio.setRingerMode(AudioManager.RINGER_MODE_SILENT);
		assertEquals(1, device.getMutedState());
		Runtime.getExtensionManager().resume();
		assertEquals("DeviceMutedChange 1", last());

		final TelephonyManager telephony = (TelephonyManager) activity.getSystemService(Context.TELEPHONY_SERVICE);
		device.setRoamingEnable(1);
		// Setting a home service state and then a roaming one gives the transition that raises the
		// roaming event.
		final ServiceState home = new ServiceState();
		shadowOf(telephony).setServiceState(home);
		final ServiceState away = new ServiceState();
		away.setRoaming(true);
		shadowOf(telephony).setServiceState(away);
		idleUntil(() -> Runtime.events.contains("DeviceRoamingChange 1"));
	}

	/**
	 * The most recent event; fails if no event has been recorded yet.
	 */
	private static String last() {
		return Runtime.events.get(Runtime.events.size() - 1);
	}
}
