/*
 * Builds status-bar Notification objects for the app, choosing one of three paths by SDK level: on
 * SDK 8 and lower, the legacy constructor plus setLatestEventInfo; on SDK 11 and higher,
 * Notification.Builder reached through reflection; otherwise, a Notification whose contentView and
 * contentIntent fields are set directly. Each public method first resolves layout and view ids by
 * name and fills a RemoteViews with the launcher icon and label from LauncherInfo plus the
 * caller's text. A failure in one path is logged and the next path is tried. A failure while
 * preparing the views ends in a null return. The banner variant also downloads its image
 * synchronously through loadBitmap.
 */
package com.norratro.utils.android;

import android.app.Notification;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Build;
import android.widget.RemoteViews;

import java.io.InputStream;
import java.lang.reflect.Constructor;
import java.lang.reflect.Method;
import java.net.HttpURLConnection;
import java.net.URL;
import java.text.SimpleDateFormat;

/**
 * Notification生成ライブラリ
 * 
 */
public final class NotificationHelper {

    /**
     * 特定の大きい、見やすいNotificationViewを生成する
     * @param context
     * @param requestCode
     * @param message
     * @param time
     * @param attachIntent
     */
    public static Notification createLargeIconNotification(Context context,
            int requestCode, String message, long time,
            PendingIntent attachIntent) {
        // Returns null only when the outer try fails, for example while resolving resources or
        // building the RemoteViews. An inner path that throws is logged and the next path is
        // tried. requestCode is used only when attachIntent is null, to create the default
        // PendingIntent.
        Notification bnotification = null;
        try {
            // Resource ids are looked up by name at run time, so these names must exist in the
            // host app's resources. Resources.getIdentifier yields 0 for a missing name.
            int ggee_notification_largeicon = context.getResources()
                    .getIdentifier("ggee_notification_largeicon", "layout",
                            context.getPackageName());
            int ggee_id_large_notification_image = context.getResources()
                    .getIdentifier("ggee_id_large_notification_image", "id",
                            context.getPackageName());
            int ggee_id_large_notification_title = context.getResources()
                    .getIdentifier("ggee_id_large_notification_title", "id",
                            context.getPackageName());
            int ggee_id_large_notification_message = context.getResources()
                    .getIdentifier("ggee_id_large_notification_message", "id",
                            context.getPackageName());
            int ggee_id_large_notification_time = context.getResources()
                    .getIdentifier("ggee_id_large_notification_time", "id",
                            context.getPackageName());

            RemoteViews contentView = new RemoteViews(
                    context.getPackageName(),
                    ggee_notification_largeicon);
            // The image view gets the launcher icon and the title gets the launcher label, both
            // from LauncherInfo, so callers supply only the message and time.
            contentView.setImageViewResource(
                    ggee_id_large_notification_image,
                    LauncherInfo.getLauncherIconId(context));
            contentView
                    .setTextViewText(
                            ggee_id_large_notification_title,
                            context.getString(LauncherInfo
                                    .getLauncherLabelId(context)));
            contentView.setTextViewText(
                    ggee_id_large_notification_message,
                    message);
            // Pattern kk:mm gives a 24-hour clock whose hours run 1 to 24, so 13:05 shows as
            // "13:05" and five past midnight as "24:05". A new formatter is made on every call, so
            // none is shared between threads.
            String date = new SimpleDateFormat("kk':'mm").format(time);
            contentView.setTextViewText(
                    ggee_id_large_notification_time,
                    date);

            if (attachIntent == null) {
                // 遷移先はランチャーActivity
                Intent newIntent = new Intent(Intent.ACTION_MAIN);
                // FLAG_ACTIVITY_NEW_TASK lets the Activity start from a non-Activity context.
                // CLEAR_TOP closes activities above an instance that is already running in the
                // task instead of stacking another.
                newIntent.setClassName(context,
                        LauncherInfo.getLauncherActivity(context));
                newIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                newIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                // Different requestCode values keep otherwise equal Intents from sharing one
                // PendingIntent.
                attachIntent = PendingIntent.getActivity(context,
                        requestCode,
                        newIntent,
                        Intent.FLAG_ACTIVITY_NEW_TASK);
            }
            try {
                // On SDK 8 and lower the notification is built from the launcher label and the
                // message only. The RemoteViews prepared above is not used on this path.
                if (Build.VERSION.SDK_INT <= 8) {
                    bnotification = new Notification(LauncherInfo.getLauncherIconId(context),
                            message,
                            time);
                    bnotification.setLatestEventInfo(
                            context,
                            context.getString(LauncherInfo
                                    .getLauncherLabelId(context)),
                            message,
                            attachIntent);
                    // FLAG_AUTO_CANCEL makes the notification disappear when the user taps it.
                    bnotification.flags = bnotification.flags | Notification.FLAG_AUTO_CANCEL;
                    return bnotification;
                }
            } catch (Exception e) {
                RuntimeLog.logException(e);
            }

            try {
                // Each setter is looked up by exact signature, so a missing class or method throws
                // here and control falls through to the field-based path below.
                if (Build.VERSION.SDK_INT >= 11) {
                    // Notification.Builderはリフレクションで呼び出す
                    Class<?> c = Class.forName("android.app.Notification$Builder");
                    Constructor<?> constructor = c.getConstructor(Context.class);

                    Method setContentIntent = c.getMethod("setContentIntent", PendingIntent.class);
                    Method setTicker = c.getMethod("setTicker", CharSequence.class);
                    Method setSmallIcon = c.getMethod("setSmallIcon", int.class);
                    Method setAutoCancel = c.getMethod("setAutoCancel", boolean.class);
                    Method setContent = c.getMethod("setContent", RemoteViews.class);

                    Method build;
                    // build() is looked up on SDK 16 and higher; below that, getNotification()
                    // produces the Notification.
                    if (Build.VERSION.SDK_INT >= 16) {
                        build = c.getMethod("build");
                    } else {
                        build = c.getMethod("getNotification");
                    }

                    Object receiver = constructor.newInstance(context);
                    setContentIntent.invoke(receiver, attachIntent);
                    setTicker.invoke(receiver, message);
                    // The builder path uses the push icon as the small status-bar icon, while the
                    // legacy and fallback paths use the launcher icon.
                    setSmallIcon.invoke(receiver, LauncherInfo
                            .getPushIconId(context));
                    setAutoCancel.invoke(receiver, true);
                    setContent.invoke(receiver, contentView);

                    return (Notification) build.invoke(receiver);
                }
            } catch (Exception e) {
                RuntimeLog.logDebugWithThrowable("notification error", e);
            }

            // Reached on SDK 9 and 10, or when a path above threw. It stamps the current time
            // rather than the time argument and attaches the custom RemoteViews through the
            // contentView field.
            bnotification = new Notification(LauncherInfo.getLauncherIconId(context),
                    message,
                    System.currentTimeMillis());
            bnotification.contentView = contentView;
            bnotification.contentIntent = attachIntent;
            bnotification.flags = bnotification.flags | Notification.FLAG_AUTO_CANCEL;
        } catch (Exception e) {
            // Any failure before a notification is returned, including unresolved resources, gives
            // null, which callers must check.
            RuntimeLog.logErrorWithThrowable("getBannerStyle error", e);
            bnotification = null;
        }
        return bnotification;
    }

    /**
     * 特定の大きい、見やすいNotificationViewを生成する
     * 　タイトルを付ける
     * 
     * @param context
     * @param message
     * @param time
     * @param attachIntent
     */
    public static Notification createLargeNotification(Context context,
            String message, long time,
            PendingIntent attachIntent) {
        // Uses the same three SDK paths as createLargeIconNotification, with two differences. The
        // launcher label becomes the ticker text, and attachIntent is passed on as given, with no
        // default launch target. None of its paths requests auto-cancel.
        Notification bnotification = null;
        try {
            int ggee_notification_largeicon = context.getResources()
                    .getIdentifier("ggee_notification_largeicon", "layout",
                            context.getPackageName());
            int ggee_id_large_notification_image = context.getResources()
                    .getIdentifier("ggee_id_large_notification_image", "id",
                            context.getPackageName());
            int ggee_id_large_notification_title = context.getResources()
                    .getIdentifier("ggee_id_large_notification_title", "id",
                            context.getPackageName());
            int ggee_id_large_notification_message = context.getResources()
                    .getIdentifier("ggee_id_large_notification_message", "id",
                            context.getPackageName());
            int ggee_id_large_notification_time = context.getResources()
                    .getIdentifier("ggee_id_large_notification_time", "id",
                            context.getPackageName());

            // The label is read once and reused for the layout title, the ticker and the legacy
            // content title.
            String title = context.getString(LauncherInfo.getLauncherLabelId(context));

            RemoteViews contentView = new RemoteViews(
                    context.getPackageName(),
                    ggee_notification_largeicon);
            contentView.setImageViewResource(
                    ggee_id_large_notification_image,
                    LauncherInfo.getLauncherIconId(context));
            contentView.setTextViewText(
                    ggee_id_large_notification_title,
                    title);
            contentView.setTextViewText(
                    ggee_id_large_notification_message,
                    message);
            String date = new SimpleDateFormat("kk':'mm").format(time);
            contentView.setTextViewText(
                    ggee_id_large_notification_time,
                    date);

            try {
                // On SDK 8 and lower the label serves as both ticker and content title, and the
                // message as content text.
                if (Build.VERSION.SDK_INT <= 8) {
                    bnotification = new Notification(LauncherInfo.getLauncherIconId(context),
                            title,
                            time);
                    bnotification.setLatestEventInfo(
                            context, title,
                            message, attachIntent);
                    return bnotification;
                }
            } catch (Exception e) {
                RuntimeLog.logException(e);
            }

            try {
                if (Build.VERSION.SDK_INT >= 11) {
                    Class<?> c = Class.forName("android.app.Notification$Builder");
                    Constructor<?> constructor = c.getConstructor(Context.class);

                    Method setContentIntent = c.getMethod("setContentIntent", PendingIntent.class);
                    Method setTicker = c.getMethod("setTicker", CharSequence.class);
                    Method setSmallIcon = c.getMethod("setSmallIcon", int.class);
                    Method setContent = c.getMethod("setContent", RemoteViews.class);

                    Method build;
                    // The build method is chosen by SDK level exactly as in
                    // createLargeIconNotification.
                    if (Build.VERSION.SDK_INT >= 16) {
                        build = c.getMethod("build");
                    } else {
                        build = c.getMethod("getNotification");
                    }

                    Object receiver = constructor.newInstance(context);
                    setContentIntent.invoke(receiver, attachIntent);
                    setTicker.invoke(receiver, title);
                    setSmallIcon.invoke(receiver, LauncherInfo.getPushIconId(context));
                    setContent.invoke(receiver, contentView);

                    return (Notification) build.invoke(receiver);
                }
            } catch (Exception e) {
                RuntimeLog.logDebugWithThrowable("notification error", e);
            }

            // Reached on SDK 9 and 10 or after a path above threw. It uses the current time, not
            // the time argument.
            bnotification = new Notification(LauncherInfo.getLauncherIconId(context),
                    title, System.currentTimeMillis());
            bnotification.contentView = contentView;
            bnotification.contentIntent = attachIntent;

        } catch (Exception e) {
            // Resolution or RemoteViews failures end in a null return.
            RuntimeLog.logErrorWithThrowable("getBannerStyle error", e);
            bnotification = null;
        }

        return bnotification;
    }

    /**
     * Notificationを生成する
     * 　バナー部分にURLからの画像を挿入する
     * 
     * @param context
     * @param title
     * @param message
     * @param banner
     * @param newsicon
     * @param attachIntent
     */
    public static Notification createBannerNotification(Context context,
            String title, String message, String banner, boolean newsicon,
            PendingIntent attachIntent) {
        // View setup and notification building are in separate try blocks here. A setup failure
        // returns null at once, while a builder failure falls back to the field-based
        // Notification. There is no SDK 8 path, so every level below 11 takes the fallback.
        RemoteViews contentView = null;
        Notification notification = null;
        int iconid;
        try {
            RuntimeLog.logDebug("getBannerStyle: title:" + title + " msg:" + message
                    + " banner:" + banner);
            int layout = context.getResources().getIdentifier("ggee_notification_banner",
                    "layout", context.getPackageName());
            int ggee_id_banner_notification_image = context.getResources().getIdentifier(
                    "ggee_id_banner_notification_image",
                    "id", context.getPackageName());
            int ggee_id_banner_notification_app_image = context.getResources().getIdentifier(
                    "ggee_id_banner_notification_app_image",
                    "id", context.getPackageName());
            int ggee_id_banner_notification_message = context.getResources().getIdentifier(
                    "ggee_id_banner_notification_message",
                    "id", context.getPackageName());
            // The push icon is the default small icon. newsicon swaps in a drawable looked up by
            // name, which is 0 if that drawable is not in the package.
            iconid = LauncherInfo.getPushIconId(context);
            if (newsicon) {
                iconid = context.getResources().getIdentifier("ggee_statusbar_news",
                        "drawable", context.getPackageName());
            }

            contentView = new RemoteViews(context.getPackageName(), layout);
            // The download blocks the calling thread. A null bitmap, from a bad URL, a network
            // error or undecodable data, leaves the layout's image view as declared, and the
            // notification is still built.
            Bitmap bitmap = loadBitmap(banner);
            if (bitmap != null)
                contentView.setImageViewBitmap(ggee_id_banner_notification_image, bitmap);
            contentView.setImageViewResource(ggee_id_banner_notification_app_image,
                    LauncherInfo.getLauncherIconId(context));
            contentView.setTextViewText(ggee_id_banner_notification_message,
                    message);
        } catch (Exception e) {
            RuntimeLog.logErrorWithThrowable("getBannerStyle error", e);
            return null;
        }

        try {
            if (Build.VERSION.SDK_INT >= 11) {
                Class<?> c = Class.forName("android.app.Notification$Builder");
                Constructor<?> constructor = c.getConstructor(Context.class);

                Method setContentIntent = c.getMethod("setContentIntent", PendingIntent.class);
                Method setTicker = c.getMethod("setTicker", CharSequence.class);
                Method setSmallIcon = c.getMethod("setSmallIcon", int.class);
                Method setAutoCancel = c.getMethod("setAutoCancel", boolean.class);
                Method setContent = c.getMethod("setContent", RemoteViews.class);

                Method build;
                if (Build.VERSION.SDK_INT >= 16) {
                    build = c.getMethod("build");
                } else {
                    build = c.getMethod("getNotification");
                }

                Object receiver = constructor.newInstance(context);
                setContentIntent.invoke(receiver, attachIntent);
                // The title is used as ticker text while the message appears in the layout.
                // setAutoCancel(true) removes the notification on tap.
                setTicker.invoke(receiver, title);
                setSmallIcon.invoke(receiver, iconid);
                setAutoCancel.invoke(receiver, true);
                setContent.invoke(receiver, contentView);

                return (Notification) build.invoke(receiver);
            }
        } catch (Exception e) {
            RuntimeLog.logDebugWithThrowable("notification error", e);
        }

        try {
            // The fallback gets the same small icon as the builder path, including the news icon,
            // and uses the message as ticker text.
            notification = new Notification(iconid, message, System.currentTimeMillis());
            notification.contentView = contentView;
            notification.contentIntent = attachIntent;
            notification.flags |= Notification.FLAG_AUTO_CANCEL;
        } catch (Exception e) {
            RuntimeLog.logErrorWithThrowable("getBannerStyle error", e);
            notification = null;
        }

        return notification;
    }

    /**
     * Connects to the URL, reads the response body and decodes it with BitmapFactory, blocking
     * until done. Only http and https addresses work, because any other scheme fails the cast to
     * HttpURLConnection. That failure, a malformed or null URL, or an I/O error is logged and
     * yields null. decodeStream also returns null for data it cannot decode.
     */
    private static Bitmap loadBitmap(String url) {
        Bitmap bitmap = null;

        try {
            HttpURLConnection connection = (HttpURLConnection) new URL(
                    url).openConnection();
            connection.setDoInput(true);
            connection.connect();
            InputStream input = connection.getInputStream();
            bitmap = BitmapFactory.decodeStream(input);
        } catch (Exception e) {
            RuntimeLog.logErrorWithThrowable("getImage error", e);
            bitmap = null;
        }

        return bitmap;
    }
}
