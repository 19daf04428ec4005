/*
 * Runs as a Service that keeps the app in the foreground with an ongoing notification while told
 * to, and drops that state when told to go to the background. onCreate finds startForeground and
 * stopForeground by reflection, falls back to setForeground, and throws if neither is present.
 * startNotification and removeNotification then call whichever methods were found. onBind, onStart
 * and onStartCommand all pass their intent to handleCommand, which decides by action. The
 * FOREGROUND action builds a notification whose tap opens the named activity, and the BACKGROUND
 * action removes it.
 */
package com.norratro.utils.android;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import com.galsanix.vividruntime.launcher.AppIcons;
import com.galsanix.vividruntime.launcher.StringIds;
import com.norratro.config.ServiceFacade;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

public class ForegroundService extends Service {
    /**
     * Parameter types passed to getMethod for each reflective lookup.
     */
    private static final Class[] setForegroundSignature = new Class[] {
        boolean.class
    };
    private static final Class[] startForegroundSignature = new Class[] {
        int.class, Notification.class
    };
    private static final Class[] stopForegroundSignature = new Class[] {
        boolean.class
    };

    private NotificationManager notificationManager;
    private Method setForegroundMethod;
    private Method startForegroundMethod;
    private Method stopForegroundMethod;
    /**
     * Argument arrays are allocated once and refilled on every call instead of being created each
     * time.
     */
    private Object[] setForegroundArgs = new Object[1];
    private Object[] startForegroundArgs = new Object[2];
    private Object[] stopForegroundArgs = new Object[1];

    @Override
    public void onCreate() {
        notificationManager = (NotificationManager)getSystemService(NOTIFICATION_SERVICE);

        try {
            // getMethod on the runtime class finds public methods, including those inherited from
            // Service.
            startForegroundMethod = getClass().getMethod("startForeground", startForegroundSignature);
            stopForegroundMethod = getClass().getMethod("stopForeground", stopForegroundSignature);
            // Returning here skips the setForeground lookup once both newer methods are found.
            return;
        } catch (NoSuchMethodException e) {
            // If either lookup fails, both are cleared, so the newer pair is used only when both
            // exist.
            startForegroundMethod = stopForegroundMethod = null;
        }

        try {
            setForegroundMethod = getClass().getMethod("setForeground", setForegroundSignature);
        } catch (NoSuchMethodException e) {
            // Thrown from onCreate when neither API exists, so the service cannot be created.
            throw new IllegalStateException("OS doesn't have Service.startForeground OR Service.setForeground!");
        }
    }

    /**
     * This is a wrapper around the stopForeground method, uses
     * setForeground when stopForeground is not available.
     * @param id Notification id to cancel
     */
    private void removeNotification(int id){
        if (stopForegroundMethod != null) {
            // The TRUE argument asks stopForeground to remove the notification as well.
            stopForegroundArgs[0] = Boolean.TRUE;
            try {
                stopForegroundMethod.invoke(this, stopForegroundArgs);
            } catch (InvocationTargetException e) {
                RuntimeLog.logDebug("Unable to invoke stopForeground:" + e);
            } catch (IllegalAccessException e) {
                RuntimeLog.logDebug("Unable to invoke stopForeground:" + e);
            }
            return;
        }

        // On the fallback path the notification has to be cancelled explicitly, and then the
        // foreground flag is cleared.
        notificationManager.cancel(id);
        setForegroundArgs[0] = Boolean.FALSE;
        invokeForegroundMethod(setForegroundMethod, setForegroundArgs);
    }

    /**
     * Reflection failures are logged at debug level and swallowed, so a failed call leaves the
     * service running in its current state.
     */
    private void invokeForegroundMethod(Method method, Object[] args) {
        try {
            method.invoke(this, args);
        } catch (InvocationTargetException e) {
            RuntimeLog.logDebug("Unable to invoke method:" + e);
        } catch (IllegalAccessException e) {
            RuntimeLog.logDebug("Unable to invoke method:" + e);
        }
    }

    /**
     * This is a wrapper around the startForeground method, uses setForeground instead
     * when startForeground is not available.
     * @param notification Notification to create
     * @param id Unique id (per app) for Notification
     */
    private void startNotification(Notification notification, int id)
    {
        if (startForegroundMethod != null) {
            // The int id is autoboxed so it fits in the Object[] that invoke takes.
            startForegroundArgs[0] = id;
            startForegroundArgs[1] = notification;
            invokeForegroundMethod(startForegroundMethod, startForegroundArgs);
            return;
        }

        // fall back on setForeground()
        setForegroundArgs[0] = Boolean.TRUE;
        invokeForegroundMethod(setForegroundMethod, setForegroundArgs);
        notificationManager.notify(id, notification);
    }

    /**
     * Actually invoke onCommand logic
     */
    private void handleCommand(final Intent intent) {
        // Only the FOREGROUND and BACKGROUND actions are acted on; any other action is ignored. A
        // null intent, as delivered on a sticky restart, is ignored too.
        if (intent == null) {
            return;
        }
        if ("com.norratro.FOREGROUND".equals(intent.getAction())) {
            String title = intent.getStringExtra("title");
            // When the title extra is missing or empty, the appid extra is used as the title
            // instead.
            if (title == null || title.length() == 0) {
                title = intent.getStringExtra("appid");
            }

            final String className = intent.getStringExtra("class_name");

            Notification notification = new Notification(AppIcons.notificationIcon, title, System.currentTimeMillis());

            final Intent activityIntent = new Intent(Intent.ACTION_MAIN);
            // Without a class_name extra, the intent carries only the MAIN action and names no
            // component.
            if (className != null) {
                activityIntent.setClassName(this, className);
            }
            // The appid extra is forwarded only when isNotVividLauncher returns false.
            if (!ServiceFacade.isNotVividLauncher(getApplicationContext())) {
                activityIntent.putExtra("appid", intent.getStringExtra("appid"));
                RuntimeLog.logDebug("handleCommand appid:" + intent.getStringExtra("appid"));
            }

            // これが必要
            activityIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

            // runs when you click it, starts your activity
            activityIntent.addFlags(Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
            // FLAG_CANCEL_CURRENT drops any earlier pending intent for request code 0, so a tap
            // always uses this intent's current extras.
            final PendingIntent pi = PendingIntent.getActivity(this, 0, activityIntent, PendingIntent.FLAG_CANCEL_CURRENT);

            // When a message extra is present, the notification built above is replaced by the
            // large one from NotificationHelper.
            if (intent.hasExtra("message")) {
                notification = NotificationHelper.createLargeNotification(getApplicationContext(),
                        intent.getStringExtra("message"), System.currentTimeMillis(), pi);
            } else {
                notification.setLatestEventInfo(this, getText(StringIds.notificationTitle), title, pi);
            }

            // The resource id notificationTitle is reused as the notification id, and BACKGROUND
            // removes the notification by this same id.
            final int id = StringIds.notificationTitle;
            startNotification(notification, id);
        } else if ("com.norratro.BACKGROUND".equals(intent.getAction())) {
            removeNotification(StringIds.notificationTitle);
        }
    }


    @Override
    public IBinder onBind(Intent intent) {
        handleCommand(intent);
        // Returns null, so binding gives no interface, though the intent is still handled.
        return null;
    }

    @Override
    public void onStart(Intent intent, int startId) {
        handleCommand(intent);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        handleCommand(intent);
        // START_STICKY lets the system restart the service with a null intent, which handleCommand
        // ignores.
        return START_STICKY;
    }

    @Override
    public void onDestroy() {
        // With stopForeground the current foreground notification is removed whatever the id; on
        // the fallback path only destroyNotificationId is cancelled.
        removeNotification(StringIds.destroyNotificationId);
    }
}
