/*
 * Shows a single notification built from a title, a message and a tap intent. Every call uses the
 * fixed ID_SMALL_NOTIFICATION as both the pending-intent request code and the notification ID. A
 * new call therefore replaces the previous notification and, through FLAG_UPDATE_CURRENT, the
 * extras of its pending intent. On O and later it registers default_channel at default importance
 * before posting.
 */
package com.mellelix.CBMobile.firebase;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.os.Build;

import androidx.core.app.NotificationCompat;

import com.mellelix.CBMobile.R;

public class MyNotificationManager {
    public static final int ID_SMALL_NOTIFICATION = 235;
    private static final String CHANNEL_ID = "default_channel";
    private Context mCtx;
    private String url;

    public MyNotificationManager(Context mCtx) {
        this.mCtx = mCtx;

    }


    /**
     * The activity named by the caller's intent is started when the notification is tapped.
     */
    public void showSmallNotification(String title, String message, Intent intent) {

        PendingIntent resultPendingIntent = PendingIntent.getActivity(
                mCtx,
                ID_SMALL_NOTIFICATION,
                intent,
                PendingIntent.FLAG_UPDATE_CURRENT
        );
        NotificationCompat.Builder nofiCompat;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationManager channelManager = (NotificationManager) mCtx.getSystemService(Context.NOTIFICATION_SERVICE);
            channelManager.createNotificationChannel(new NotificationChannel(CHANNEL_ID, "Notifications", NotificationManager.IMPORTANCE_DEFAULT));
        }

            nofiCompat = new NotificationCompat.Builder(mCtx, CHANNEL_ID)
                    .setSmallIcon(R.drawable.alertsmall)
                    .setTicker(title)
                    .setWhen(0)
                    .setAutoCancel(true)
                    .setContentIntent(resultPendingIntent)
                    .setContentTitle(title)
                    .setSmallIcon(R.drawable.alertsmall)
                   .setLargeIcon(BitmapFactory.decodeResource(mCtx.getResources(),R.drawable.alertsmall))
                    .setContentText(message);

        Notification notification = nofiCompat.build();
        // OR adds auto-cancel while keeping the flags the builder already set.
        notification.flags |= Notification.FLAG_AUTO_CANCEL;
        NotificationManager notificationManager = (NotificationManager) mCtx.getSystemService(Context.NOTIFICATION_SERVICE);

        // Posting under the same ID each time keeps at most one of these notifications on screen.
        notificationManager.notify(ID_SMALL_NOTIFICATION, notification);

    }



}
