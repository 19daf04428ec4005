/*
 * Reports device state changes to the runtime: network connectivity, ringer mute, headset and
 * volume-button events, and keyboard and navigation visibility. Each category is sent through a
 * static Runtime.Device*Change call only when its enable flag, set through the matching set*Enable
 * method, is nonzero. The constructor registers a connectivity receiver and a service-state
 * listener and records the starting mute and configuration state. Later callbacks compare fresh
 * values against those records and report differences. Mute state is static so the static headset
 * and volume hooks can update it, and stop unregisters the receiver.
 */
package com.galsanix.vividruntime.launcher.extension;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.media.AudioManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.Handler;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;
import android.view.Gravity;
import android.widget.ImageView;
import android.widget.Toast;

import com.galsanix.vividruntime.launcher.Launcher;
import com.galsanix.vividruntime.launcher.Runtime;
import com.norratro.utils.android.RuntimeLog;
import com.norratro.utils.service.DeviceId;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStreamReader;

public class MyDevice extends AbstractMyExtension {

	/**
	 * True when the ringer was not in normal mode at the last check or report; resume compares the
	 * live ringer mode against it.
	 */
	private static boolean muted;
	/**
	 * Nonzero enables DeviceMutedChange calls; static because the static hooks read it too.
	 */
	private static int mutedEnable = 0;

	/**
	 * Only ever set to true within this class; once true it suppresses mute tracking in resume,
	 * getMutedState and setHeadsetPluged.
	 */
	private static boolean volumeButtonPushed = false;
	private static boolean headsetPlugged = false;
	/**
	 * Nonzero enables cell (mobile and WiMAX) reports from the network receiver; set by
	 * setCellEnable.
	 */
	int cellEnable = 0;
	/**
	 * Nonzero enables Wi-Fi reports from the network receiver; set by setWifiEnable.
	 */
	int wifiEnable = 0;
	private BroadcastReceiver networkReceiver;

	/**
	 * Keeps the silent-mode toast to at most one per instance.
	 */
	private boolean muteToastShown = false;

	/**
	 * Keyboard and navigation reporting flags, with the last known 0/1 states that
	 * addEventConfigChanged compares against.
	 */
	private int keyboardHiddenEnable = 0;
	private int keyboardHiddenState = 0;
	private int navigationHiddenEnable = 0;
	private int navigationHiddenState = 0;

	private PhoneSignalListener phoneSignalListener;

	/**
	 * These initializers run after super(extensionManager) returns, so getContext() can already be
	 * used here.
	 */
	private TelephonyManager telephonyManager = (TelephonyManager) getContext()
			.getSystemService(Context.TELEPHONY_SERVICE);

	private ConnectivityManager connectivityManager = (ConnectivityManager) getContext()
			.getSystemService(Context.CONNECTIVITY_SERVICE);

	private AudioManager audioManager = (AudioManager) getContext()
			.getSystemService(Context.AUDIO_SERVICE);
	
	/**
	 * Bound to the constructing thread's looper; getMutedState posts its toast through it so the
	 * view work runs on that thread.
	 */
	private Handler handler = new Handler();

	public MyDevice(ExtensionManager extensionManager) {
		super(extensionManager);
		try {
			// Mobile and WiMAX broadcasts map to DeviceCellChange and Wi-Fi broadcasts to
			// DeviceWifiChange, with 1 for connected and 0 otherwise. Each is sent only when its
			// enable flag is nonzero. Broadcasts without network info are ignored, and exceptions
			// are swallowed.
			networkReceiver = new BroadcastReceiver() {

				@Override
				public void onReceive(Context context, Intent intent) {
					NetworkInfo netInfo = intent
							.getParcelableExtra(ConnectivityManager.EXTRA_NETWORK_INFO);
					try {
						if (netInfo == null) {
						} else if (netInfo.getType() == ConnectivityManager.TYPE_MOBILE
								&& cellEnable != 0) {
							int flag = 0;
							if (netInfo.isConnected() == true)
								flag = 1;

							Runtime.DeviceCellChange(flag);
						} else if (netInfo.getType() == ConnectivityManager.TYPE_WIFI
								&& wifiEnable != 0) {
							int flag = 0;
							if (netInfo.isConnected() == true)
								flag = 1;

							Runtime.DeviceWifiChange(flag);
						} else if (netInfo.getType() == ConnectivityManager.TYPE_WIMAX
								&& cellEnable != 0) {

							int flag = 0;
							if (netInfo.isConnected() == true)
								flag = 1;

							Runtime.DeviceCellChange(flag);
						}
					} catch (Exception e) {
					}
				}

			};

			phoneSignalListener = new PhoneSignalListener();
			// The listener is kept because setRoamingEnable forwards its flag to it.
			telephonyManager.listen(phoneSignalListener,
					PhoneStateListener.LISTEN_SERVICE_STATE);

			IntentFilter filter = new IntentFilter();
			filter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
			this.getContext().registerReceiver(networkReceiver, filter);

			// Baseline for resume, so only a later change of ringer mode is reported.
			muted = audioManager.getRingerMode() != AudioManager.RINGER_MODE_NORMAL;
		} catch (Exception e) {
			RuntimeLog.logError(e.getMessage());
			// Returning here skips the configuration snapshot, leaving both hidden states at 0.
			return;
		}

		try {
			Configuration config = getContext().getResources()
					.getConfiguration();
			RuntimeLog.logDebug("Configuration: " + config);
			RuntimeLog.logDebug("hardKeyboardHidden:"
					+ config.hardKeyboardHidden);
			RuntimeLog.logDebug("keyboard:" + config.keyboard);
			RuntimeLog.logDebug("keyboardHidden:" + config.keyboardHidden);
			RuntimeLog.logDebug("navigation:" + config.navigation);
			RuntimeLog.logDebug("navigationHidden:" + config.navigationHidden);

			// Baseline states, so the first configuration event reports only a real difference.
			keyboardHiddenState = isKeyboardHidden(config);
			navigationHiddenState = isNavigationHidden(config);

			RuntimeLog.logDebug("mKeyboardHiddenStatus:"
					+ keyboardHiddenState);
			RuntimeLog.logDebug("mNavigationHiddenStatus:"
					+ navigationHiddenState);

		} catch (Exception e) {
		}

	}

	// The keyboard is always reported as hidden.
	private int isKeyboardHidden(Configuration config) {

		return 1;
	}

	/**
	 * Defaults to 1; any exception from the key listener lookup, including a null listener, keeps
	 * that default.
	 */
	private int isNavigationHidden(Configuration config) {
		int newNavigationHidden = 1;

		try {
			newNavigationHidden = Launcher.keyEventListener
					.isNavigationHidden(config);
		} catch (Exception ex) {
			RuntimeLog.logVerbose("isNavigationHidden not xperia play");
		}

		return newNavigationHidden;
	}

	@Override
	public void configurationChanged() {
		Configuration config = getContext().getResources().getConfiguration();
		RuntimeLog.logVerbose("configurationChanged:" + config);
		addEventConfigChanged(config);

	}

	/**
	 * Focus regained re-reads the configuration, which may have changed while the window was
	 * unfocused; losing focus does nothing.
	 */
	@Override
	public void focusChanged(boolean hasFocus) {
		if (hasFocus == true) {
			Configuration config = getContext().getResources().getConfiguration();
			RuntimeLog.logDebug("focusChanged:" + config);
			addEventConfigChanged(config);
		}
	}

	/**
	 * Example: muted is false and the ringer is now silent, so nowMuted is true, 1 is reported if
	 * enabled, and muted becomes true. muted is updated even when reporting is disabled, so
	 * enabling later reports only subsequent changes.
	 */
	@Override
	public void resume() {
		boolean nowMuted = false;

		RuntimeLog.logVerbose("resume mMuted:" + muted);
		RuntimeLog.logVerbose("mAudio.getRingerMode:" + audioManager.getRingerMode());
		if (audioManager.getRingerMode() != AudioManager.RINGER_MODE_NORMAL) {
			nowMuted = true;
		}

		RuntimeLog.logVerbose("nowMuted:" + nowMuted + "isVolumeButtonPushed:"
				+ volumeButtonPushed + " isHeadsetPluged:" + headsetPlugged);
		if (!volumeButtonPushed && !headsetPlugged) {

			if (nowMuted != muted) {
				RuntimeLog.logVerbose("muted change volume:" + nowMuted);
				if (mutedEnable != 0) {
				Runtime.DeviceMutedChange((nowMuted ? 1:0));
				}
				muted = nowMuted;
			}
		}
	}

	/**
	 * Any focus change re-runs the ringer check in resume.
	 */
	@Override
	public void focusChange(boolean hasFocus) {
		resume();

	}

	@Override
	public void stop() {
		this.getContext().unregisterReceiver(networkReceiver);
	}

	/**
	 * Both states are stored whatever the enable flags are, so enabling later compares against the
	 * latest configuration. Example: navigationHiddenState is 1, the new value is 0 and the flag
	 * is 1, so DeviceNavigationHiddenChange(0) is sent and the stored state becomes 0.
	 */
	private void addEventConfigChanged(Configuration config) {
		int newKeyboardHidden = isKeyboardHidden(config);
		int newNavigationHidden = isNavigationHidden(config);
		if (keyboardHiddenEnable != 0) {

			RuntimeLog.logVerbose("keyhidden:" + newKeyboardHidden);
			RuntimeLog.logVerbose("mKeyboardHiddenStatus:" + keyboardHiddenState);

			if (keyboardHiddenState != newKeyboardHidden) {
				RuntimeLog.logDebug("keyboard hidden addEvent:"
						+ newKeyboardHidden);
				Runtime.DeviceKeyboardHiddenChange(newKeyboardHidden);
			}

		}
		if (navigationHiddenEnable != 0) {

			RuntimeLog.logVerbose("newNavigationHidden:" + newNavigationHidden);
			RuntimeLog.logVerbose("mNavigationHiddenStatus:"
					+ navigationHiddenState);

			if (navigationHiddenState != newNavigationHidden) {
				RuntimeLog.logVerbose("navigation hidden addEvent:"
						+ newNavigationHidden);
				Runtime.DeviceNavigationHiddenChange(newNavigationHidden);
			}

		}
		keyboardHiddenState = newKeyboardHidden;
		navigationHiddenState = newNavigationHidden;
	}

	/**
	 * Format is manufacturer;model;;Android;release;ARM;abi;features. Returns null if building it
	 * throws.
	 */
	public String getPlatformInfo() {
		String result = null;

		try {
			result = Build.MANUFACTURER + ";" + Build.MODEL + ";;Android;"
					+ Build.VERSION.RELEASE + ";ARM;" + Build.CPU_ABI + ";"
					+ getCPUFeatures();
		} catch (Exception ex) {
			RuntimeLog.logError("getPlatformInfo error [" + ex.toString() + "]");
		}

		return result;
	}

	/**
	 * Keeps the text after the first colon of the last line starting with "Features", including
	 * any leading space. Returns empty if there is no such line or the read fails. Every line read
	 * is logged at debug level.
	 */
	private String getCPUFeatures() {
		String result = "";
		String str = "";

		try {
			FileInputStream fs = new FileInputStream(new File("/proc/cpuinfo"));

			BufferedReader brcheck = new BufferedReader(
					new InputStreamReader(fs));
			while ((str = brcheck.readLine()) != null) {
				if (str.startsWith("Features")) {
					result = str.substring(str.indexOf(':') + 1);
				}
				RuntimeLog.logDebug(str);
			}
		} catch (Exception ex) {
			RuntimeLog.logDebug("getFeatures error [" + ex.toString() + "]");
		}

		return result;
	}

	/**
	 * Concatenates the DeviceId prefix with the device id.
	 */
	public String getImei() {
		String result = DeviceId.getIdPrefix(getContext())
				+ DeviceId.getDeviceId(getContext());

		return result;
	}

	public String getImsi() {
		String result = DeviceId.getImsi(telephonyManager);
		return result;
	}

	public String getCarrierName() {
		String result = null;

		try {
			result = telephonyManager.getNetworkOperatorName();
		} catch (Exception ex) {
			RuntimeLog.logError("getLine1Number error [" + ex.toString() + "]");
		}

		return result;
	}

	public String getPhoneNumber() {
		String result = null;

		try {
			result = telephonyManager.getLine1Number();
		} catch (Exception ex) {
			RuntimeLog.logError("getLine1Number error [" + ex.toString() + "]");
		}

		return result;
	}

	/**
	 * Returns 1 only for a connected Wi-Fi network. A lookup that returns null throws inside the
	 * try, and the method returns 0.
	 */
	public int getWifiState() {
		int result = 0;

		try {
			RuntimeLog.logDebug("getWifiState");
			NetworkInfo info = connectivityManager
					.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
			RuntimeLog.logDebug("info.isConnected():"
					+ info.isConnected());
			if (info.isConnected() == true) {
				result = 1;
			}
		} catch (Exception ex) {
			RuntimeLog.logError("getWifiState error [" + ex.toString() + "]");
		}

		return result;
	}

	/**
	 * Returns 1 when WiMAX or, failing that, mobile is connected. Missing mobile network info
	 * throws inside the try, and the method returns 0.
	 */
	public int getCellState() {
		int result = 0;

		try {
			NetworkInfo info = connectivityManager
					.getNetworkInfo(ConnectivityManager.TYPE_WIMAX);
			// Without a WiMAX connection, fall back to the mobile network.
			if (info == null || info.isConnected() == false) {
				info = connectivityManager
						.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);

				String text = "info.isConnected():" + info.isConnected();
				if (info.isConnected() == true) {
					result = 1;
				}
			} else {
				result = 1;
			}
		} catch (Exception ex) {
			RuntimeLog.logError("getCellState error [" + ex.toString() + "]");
		}

		return result;
	}

	/**
	 * Returns 1 while roaming and 0 otherwise, including when the query throws.
	 */
	public int getRoamingState() {
		int result = 0;
		try {
			boolean isRoaming = telephonyManager.isNetworkRoaming();

			if (isRoaming) {
				result = 1;
			}
		} catch (Exception ex) {

		}
		return result;
	}




	/**
	 * The set*Enable methods store the flag as given and always return 0.
	 */
	public int setWifiEnable(int param) {
		int ret = 0;

		wifiEnable = param;

		return ret;
	}

	public int setCellEnable(int param) {
		int ret = 0;

		cellEnable = param;

		return ret;
	}

	/**
	 * Forwards the flag to the service-state listener created in the constructor.
	 */
	public int setRoamingEnable(int param) {
		int ret = 0;

		phoneSignalListener.SetRoamingflag(param);

		return ret;
	}



	/**
	 * Returns 0 after a volume-button push or while a headset is plugged, whatever the ringer
	 * mode. Otherwise returns 1 for any non-normal ringer mode. It does not update muted.
	 */
	public int getMutedState() {
		int result = 0;
		if (volumeButtonPushed || headsetPlugged) {
			return result;
		}

		try {
			int ringer_mode = audioManager.getRingerMode();

			if (!muteToastShown
					&& ringer_mode != AudioManager.RINGER_MODE_NORMAL) {
				muteToastShown = true;
				handler.post(new Runnable() {
					public void run() {
						ImageView view = new ImageView(getContext());
						view.setImageResource(android.R.drawable.ic_lock_silent_mode);
						Toast toast = new Toast(getContext());
						toast.setDuration(Toast.LENGTH_LONG);
						toast.setView(view);
						toast.setGravity(Gravity.TOP | Gravity.RIGHT, 0, 0);
						toast.show();		
					}
				});

			}
			if (ringer_mode == AudioManager.RINGER_MODE_NORMAL) {
				result = 0;
			} else {
				result = 1;
			}

		} catch (Exception ex) {
			RuntimeLog.logError("getMutedState error [" + ex.toString() + "]");
		}

		return result;
	}

	public int setMutedEnable(int param) {
		int ret = 0;

		mutedEnable = param;

		return ret;
	}

	/**
	 * A false argument is ignored. True latches the flag and, if reporting is enabled and muted is
	 * true, reports 0 and clears muted.
	 */
	public static final void setVolumeButtonPushed(boolean pushed) {
		RuntimeLog.logVerbose("setVolumeButtonPushed");
		if (pushed == true) {
			volumeButtonPushed = pushed;
			if (mutedEnable != 0 && muted) {
				RuntimeLog.logVerbose("DeviceMutedChange:0");
				Runtime.DeviceMutedChange(0);
				muted = false;
			}
		}
	}

	/**
	 * The plug state is stored before the volume-button check, so it is kept even when reporting
	 * is suppressed. Example: plugging in with a silent ringer reports 0, and unplugging with it
	 * still silent reports 1. With a normal ringer nothing is reported.
	 */
	public static final void setHeadsetPluged(boolean plugged,Context context) {
		headsetPlugged = plugged;
		RuntimeLog.logVerbose("setHeadsetPluged");

		if (volumeButtonPushed) {
			return;
		}

		// True means the ringer is not in normal mode, that is, the device is muted.
		boolean ringerMuted = ((AudioManager) context.getSystemService(Context.AUDIO_SERVICE)).getRingerMode() != AudioManager.RINGER_MODE_NORMAL;
		if (mutedEnable != 0) {
			if (plugged == true) {
				if (ringerMuted == true) {
					RuntimeLog.logVerbose("DeviceMutedChange:0");
					Runtime.DeviceMutedChange(0);
					muted = false;
				}
			} else {
				if (ringerMuted == true) {
					RuntimeLog.logVerbose("DeviceMutedChange:1");
					Runtime.DeviceMutedChange(1);
					muted = true;
				}
			}

		}
	}

	public static final boolean getHeadsetPluged() {
		return headsetPlugged;
	}


	public int setKeyboardHiddenEnable(int param) {
		int ret = 0;

		keyboardHiddenEnable = param;

		return ret;
	}

	/**
	 * Returns the last stored state from construction or the latest configuration event, not a
	 * live query.
	 */
	public int getKeyboardHiddenState() {

		return keyboardHiddenState;
	}

	public int setNavigationHiddenEnable(int param) {
		int ret = 0;

		navigationHiddenEnable = param;

		return ret;
	}

	public int getNavigationHiddenState() {
		return navigationHiddenState;
	}
}
