/*
 * Builds the two Android pieces the replenishment flow needs: an intent that reports one token's
 * replenishment outcome to a service inside this app, and the notification shown while
 * replenishment runs. sendNotification puts the token key, a success or failure action code and an
 * optional status into an intent limited to this app's package, then starts it as a service.
 * createReplenishLegacyNotification registers a silent channel on API 26 and above, then fills a
 * compat builder through setupReplenishmentNotificationUI. Every method is static and no state is
 * kept between calls.
 */
package com.fenlenix.visa.paymentprovider.services;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.app.NotificationCompat;

import com.fenlenix.visa.paymentprovider.R;
import com.pelvinex.cbp.sdk.facade.data.NotificationAction;
import com.pelvinex.cbp.sdk.facade.data.TokenKey;

public class ReplenishmentSupport {

    public static void sendNotification(@NonNull Context context, boolean isSuccess,
                                        @NonNull TokenKey tokenKey) {
        // Passes a null status, so the intent carries no TOKEN_STATUS extra; the task callbacks
        // use this form for successful replenishments.
        sendNotification(context, isSuccess, tokenKey, null);
    }

    public static void sendNotification(@NonNull Context context, boolean isSuccess,
                                        @NonNull TokenKey tokenKey, @Nullable String tokenStatus) {

        Intent sdkIntent = new Intent("com.pelvinex.cbp.action.VISA_SDK_NOTIFICATION");
        sdkIntent.putExtra("TOKEN_KEY", tokenKey);

        // The same action key carries either the success code or the fail code, so a receiver
        // tells the outcome apart by reading this one extra.
        if (isSuccess) {
            sdkIntent.putExtra("com.pelvinex.cbp.action.VISA_SDK_NOTIFICATION_ACTION",
                    NotificationAction.ACTION_REPLENISH_SUCCESS.getCode());
        } else {
            sdkIntent.putExtra("com.pelvinex.cbp.action.VISA_SDK_NOTIFICATION_ACTION",
                    NotificationAction.ACTION_REPLENISH_FAIL.getCode());
        }

        // Failure callbacks pass their error code here; when the status is null the extra is left
        // out rather than stored as null.
        if (tokenStatus != null) {
            sdkIntent.putExtra("TOKEN_STATUS", tokenStatus);
        }

        String packageName = context.getPackageName();
        // Limiting the intent to this app's package means the action string can only resolve to a
        // service declared in the same app. Exceptions from startService are not caught here and
        // reach the caller.
        sdkIntent.setPackage(packageName);
        context.startService(sdkIntent);
    }

    @NonNull
    public static Notification createReplenishLegacyNotification(@NonNull Context context,
                                        @NonNull String channelId, @NonNull String channelName) {
        // Notification channels exist only from API 26; on older releases the builder ignores the
        // channel id it is given.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            String channelNameDescription = channelName;
            // IMPORTANCE_NONE keeps the notification silent. Creating a channel whose id already
            // exists updates it instead of adding a second one, so this can run on every start.
            // VISIBILITY_PRIVATE hides the content on a secure lock screen.
            NotificationChannel channel = new NotificationChannel(channelId, channelNameDescription,
                    NotificationManager.IMPORTANCE_NONE);
            channel.setLockscreenVisibility(Notification.VISIBILITY_PRIVATE);
            NotificationManager notificationManager = (NotificationManager) context.getSystemService(
                    Context.NOTIFICATION_SERVICE);
            if (notificationManager == null) {
                throw new IllegalStateException("NotificationManager is null");
            }
            notificationManager.createNotificationChannel(channel);
        }

        NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(context, channelId);
        setupReplenishmentNotificationUI(mBuilder, context);
        return mBuilder.build();
    }

    /**
     * Mutates the caller's builder in place and does not build it. The collapsed title and text
     * and the expanded big-text title and body are read from separate string resources.
     */
    private static void setupReplenishmentNotificationUI(@NonNull NotificationCompat.Builder
                                                         p_mBuilder, @NonNull Context context) {
        NotificationCompat.BigTextStyle bigTextStyle = new NotificationCompat.BigTextStyle();
        bigTextStyle.setBigContentTitle(context.getString(R.string.visa_replenish_big_title));
        bigTextStyle.bigText(context.getString(R.string.visa_replenish_big_text));

        p_mBuilder.setContentTitle(context.getString(R.string.visa_replenish_title));
        p_mBuilder.setContentText(context.getString(R.string.visa_replenish_content));
        p_mBuilder.setStyle(bigTextStyle);
        p_mBuilder.setWhen(System.currentTimeMillis());
        p_mBuilder.setSmallIcon(R.drawable.ic_visa_replenish);
    }
}
