package com.jalvelor.app.utils;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.os.Build;

import androidx.core.app.NotificationCompat;

/**
 * Builds notifications on a channel and posts them through NotificationManager.
 */
public class NotificationUtil {
    private final Context context;
    private final NotificationManager notificationManager;

    public NotificationUtil(Context context) {
        this.context = context;
        notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
    }

    /**
     * Android 8.0 and later post only on a channel, so the channel is created there first.
     */
    public NotificationCompat.Builder createNotificationBuilder(String channelId, String channelName) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            notificationManager.createNotificationChannel(
                    new NotificationChannel(channelId, channelName, NotificationManager.IMPORTANCE_DEFAULT));
        }
        return new NotificationCompat.Builder(context, channelId);
    }

    public Notification createNotification(String title, String text, int smallIcon, PendingIntent pendingIntent,
                                           NotificationCompat.Builder builder) {
        return builder.setContentTitle(title)
                .setContentText(text)
                .setSmallIcon(smallIcon)
                .setContentIntent(pendingIntent)
                .build();
    }

    /**
     * Posting again with the same id replaces the notification shown under it.
     */
    public void sendOrUpdateNotification(String title, String text, int smallIcon, PendingIntent pendingIntent,
                                         NotificationCompat.Builder builder, int id) {
        notificationManager.notify(id, createNotification(title, text, smallIcon, pendingIntent, builder));
    }
}
