/*
 * A Runnable that posts one system notification showing a title and a message. On Android 8 and
 * later, where a channel is required, it creates its channel first.
 */
package com.dorbefen.locationmanager.util;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.os.Build;

/**
 * Shows a title and message as a system notification.
 */
public class ErrorNotification implements Runnable {
    private static final String CHANNEL_ID = "TSLocationManager";
    /**
     * Fixed id: each new notification replaces the one shown before.
     */
    private static final int NOTIFICATION_ID = 9000;

    private final Context context;
    private final String title;
    private final String message;

    public ErrorNotification(Context context, String title, String message) {
        this.context = context;
        this.title = title;
        this.message = message;
    }

    @Override
    public void run() {
        NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        Notification.Builder builder;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // Re-creating an existing channel id is allowed, so each run can do this without a
            // check.
            manager.createNotificationChannel(new NotificationChannel(CHANNEL_ID, CHANNEL_ID, NotificationManager.IMPORTANCE_DEFAULT));
            builder = new Notification.Builder(context, CHANNEL_ID);
        } else {
            builder = new Notification.Builder(context);
        }
        // Big-text style shows the whole message when expanded; the content text alone is cut to
        // one line.
        builder.setSmallIcon(android.R.drawable.stat_notify_error)
                .setContentTitle(title)
                .setContentText(message)
                .setStyle(new Notification.BigTextStyle().bigText(message));
        manager.notify(NOTIFICATION_ID, builder.build());
    }
}
