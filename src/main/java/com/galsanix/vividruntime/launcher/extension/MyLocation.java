package com.galsanix.vividruntime.launcher.extension;

import android.content.Context;
import android.location.Criteria;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

import com.norratro.utils.android.RuntimeLog;

/**
 * The Location.
 * 
 */
public class MyLocation extends AbstractMyExtension implements LocationListener {

    /**
     * System location service.
     */
    private LocationManager locationManager = null;

    /** Location Service does not run. */
    private final int modeOff = 0;
    /** One update. */
    private final int modeSingle = 1;
    /** Updating continuously. */
    private final int modeContinuous = 2;

    /** Location update interval(ms). */
    private final int updateIntervalMs = 1 * 60 * 1000;

    /** Location module ON. */
    private final int flagOn = 1;
    /** Location module OFF. */
    private final int flagOff = 0;

    /** Location module enabled. */
    private final int flagTrue = 1;

    private boolean running;
    /** How to request updates; 0 uses the best provider. */
    private int locationMode;
    /** Single or continuous update. */
    private int updateType;

    /**
     * Timeout (ms) for a location update; -1 disables the timeout.
     */
    int timeoutMs;

    /**
     * True from starting a request until a fix or an error arrives. A timeout message that fires
     * after a fix finds it false and does nothing.
     */
    boolean awaitingFix;

    /**
     * Controller.
     * 
     * @param parent
     *            Manager for controlling this.
     */
    public MyLocation(ExtensionManager parent) {
        super(parent);
        locationManager = null;
        running = false;
        timeoutMs = 0;
        awaitingFix = false;
    }

    /**
     * Reports an error to the runtime and stops the location updates.
     * 
     * @param errcode
     *            Error codes indicating the cause of the stop.
     */
    final void setLocationErrorChange(final int errcode) {
        // Reports the error code with all location values 0, then removes the updates and clears
        // running.
        awaitingFix = false;
        RuntimeLog.logDebug("setLocationErrorChange error:" + errcode);

        com.galsanix.vividruntime.launcher.Runtime.LocationChange(
                errcode,
                0, 0, 0, 0, 0, 0, 0);

        stop();
    }

    /**
     * Only mode 0 is supported; other modes report -18.
     */
    final void startLocation() {

        try {
            switch (locationMode) {
            case 0:
                Criteria criteria = new Criteria();
                String best = locationManager.getBestProvider(criteria, true);

                // A best provider of "locmgr" is replaced by "network".
                if (best != null && best.equals("locmgr")) {
                    best = "network";
                }
                // A null best provider throws here, and the catch reports -18.
                RuntimeLog.logDebug("startLocation best:" + best.toString());
                // update every 60 s or 1 m
                locationManager.requestLocationUpdates(best, updateIntervalMs, 1, this);
                break;

            default:
                setLocationErrorChange(-18);
                break;
            }
        } catch (Exception e) {
            RuntimeLog.logError("start error[" + e.toString() + "]");

            // Startup error
            setLocationErrorChange(-18);

        }

    }

    final Handler handler = new Handler() {
        @Override
        public final void handleMessage(final Message msg) {
            switch (msg.what) {
            case 0:
                handler.removeMessages(1);
                startLocation();
                // A delay of -1 schedules no timeout. Otherwise message 1 fires after timeoutMs
                // and fails the request with -29 if no fix came first.
                if (timeoutMs != -1) {
                    // timeout is enabled
                    Message newmsg = handler
                            .obtainMessage(1);
                    handler.sendMessageDelayed(newmsg, timeoutMs);
                    awaitingFix = true;
                }
                break;

            case 1:
                RuntimeLog.logDebug("LOCATION_INVALIDATE");
                if (awaitingFix) {
                    awaitingFix = false;
                    // Stop location
                    stop();
                    setLocationErrorChange(-29);

                }
                break;

            default:
                break;
            }
        }
    };

    /**
     * Note the location(LocationListener)of the callback.
     * Sends the location to the runtime.
     * 
     * @param location
     *            GPS information
     */
    @Override
    public void onLocationChanged(final Location location) {
        // Clearing the flag turns the pending timeout message into a no-op.
        awaitingFix = false;
        com.galsanix.vividruntime.launcher.Runtime.LocationChange(0,
                location.getLatitude(),
                location.getLongitude(),
                location.getAltitude(),
                // This is the error range
                location.getAccuracy(),
                0,
                location.getBearing(), location.getSpeed());

        // In single mode the first fix ends the updates. Continuous mode keeps receiving until
        // stop.
        if (updateType == modeSingle) {
            stop();
        }
    }

    @Override
    public void onProviderDisabled(final String provider) {
        setLocationErrorChange(-29);
    }

    @Override
    public void onProviderEnabled(final String provider) {
        // nothing to do
    }

    @Override
    public void onStatusChanged(final String provider, final int status,
            final Bundle extras) {
        // Status 0 is LocationProvider.OUT_OF_SERVICE. It is reported as error -29 and the updates
        // stop.
        if (status == 0) {
            setLocationErrorChange(-29);
        }
    }

    /**
     * Turns the location updates on or off.
     * 
     * @param flags
     *            <br>
     *            0:Turn off location module<br>
     *            nonzero:Turning on location module
     * @param apiType
     *            <br>
     *            0:Location start up only once<br>
     *            nonzero:Location start up continuously
     * @param details
     *            Timeout in ms (0 means 100)
     * @return 0 on success, a negative error code otherwise
     */
    public int setEnable(final int flags, final int apiType, final int details) {

        // The service is looked up once and kept; a failed lookup returns -18 before any start.
        try {
            if (locationManager == null) {
                locationManager = (LocationManager) getContext()
                        .getSystemService(Context.LOCATION_SERVICE);
            }

        } catch (Exception e) {
            RuntimeLog.logError("LocationManger error:" + e.toString());
            return -18;
        }
        RuntimeLog.logDebug("setEnable flags:" + flags
                + " continuous:" + apiType
                + " maxage:" + details);

        int ret = 0;
        // Only 0 turns the module off. Any other value starts it, continuous when apiType is
        // nonzero.
        if (flags == flagOff) {

            stop();
        } else {

            if (apiType != 0) {
                ret = start(0, modeContinuous, details);
            } else {
                ret = start(0, modeSingle, details);
            }
        }
        return ret;
    }

    /**
     * Returns -37 when location use is not allowed and -8 when already running. It returns -18
     * without a location manager, and 0 once the start is queued.
     */
    public int start(final int mode, final int type, final int details) {
        int ret = 0;
        // checks use or not
        if (!com.galsanix.vividruntime.launcher.Runtime.isUseLocation()) {
            ret = -37;
        // already running
        } else if (running) {
            ret = -8;
        } else {
            int delay;

            // a value of 0 is set to 100
            if (details == 0) {
                delay = 100;
            } else {
                delay = details;
            }

            if (locationManager == null) {

                // Not Support

                ret = -18;
            } else {

                locationMode = mode;
                updateType = type;
                timeoutMs = delay;
                // Running is set before the asynchronous start, so a second call before it
                // executes still gets -8.
                running = true;
                // start asynchronously
                Message msg = handler.obtainMessage(0);
                handler.sendMessage(msg);
            }
        }
        return ret;
    }

    @Override
    public void stop() {
        RuntimeLog.logDebug("*** location stop ***");
        if (locationManager != null) {
        locationManager.removeUpdates(this);
        }
        running = false;
    }

}
