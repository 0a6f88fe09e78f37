/*
 * Posts a plain system notification from a title and text, given either as string resource IDs or
 * as strings. Every public overload funnels into publishInternal, which builds the notification
 * with the alertsmall drawable as both small and large icon, attaches the optional tap intent and
 * posts it under a random ID, so separate calls normally add entries rather than replace one
 * another.
 */
package com.mellelix.CBMobile.firebase;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.graphics.BitmapFactory;

import com.mellelix.CBMobile.R;

import java.util.Random;

public class LocalNotificationHelper {
    public static void publish(Context context, int titleResId, int textResId, PendingIntent intent) {
        String title = context.getString(titleResId);
        String text = context.getString(textResId);
        publishInternal(context, title, text, intent);
    }

    private static void publishInternal(Context context, String title, String text, PendingIntent intent) {
        Notification.Builder builder = new Notification.Builder(context)
                .setSmallIcon(R.drawable.alertsmall)
                .setContentTitle(title)
                .setContentText(text)
                .setLargeIcon(BitmapFactory.decodeResource(context.getResources(), R.drawable.alertsmall));
        // The overloads without an intent pass null, which leaves the notification with no tap
        // action.
        if(intent != null)
            builder.setContentIntent(intent);
        Notification note;
        note = buildJellyBean(builder);
        // Plain assignment replaces any flags the builder set, leaving only auto-cancel, so a tap
        // dismisses the entry.
        note.flags = Notification.FLAG_AUTO_CANCEL;
        NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        notificationManager.notify(new Random().nextInt(), note);
    }

    public static void publish(Context context, int titleResId, int textResId) {
        publish(context, titleResId, textResId, null);
    }

    public static void publish(Context context, String title, String text) {
        publishInternal(context, title, text, null);
    }

    private static Notification buildJellyBean(Notification.Builder builder) {
        return builder.build();
    }
}
