/*
 * Schedules or cancels periodic starts of ReplenishmentCheckService. Each call builds the same
 * PendingIntent and cancels any alarm already set with it, so repeated calls replace the schedule
 * rather than add to it.
 */
package com.pelvinex.cbp.sdk.facade.util;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.SystemClock;

import com.pelvinex.cbp.sdk.facade.activeaccountmanagement.ReplenishmentCheckService;

public final class SchedulerUtil {

    private SchedulerUtil() {
    }

    /**
     * Runs the replenishment check every {@code intervalMillis}; a value of 0 or less cancels it.
     */
    public static void setupReplenishmentScheduler(Context context, long intervalMillis) {
        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        PendingIntent pendingIntent = PendingIntent.getService(context, 0,
                new Intent(context, ReplenishmentCheckService.class),
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        alarmManager.cancel(pendingIntent);
        if (intervalMillis > 0) {
            // The first run comes one interval after the call. ELAPSED_REALTIME alarms do not wake
            // a sleeping device, and inexact repeating lets the system shift each run.
            alarmManager.setInexactRepeating(AlarmManager.ELAPSED_REALTIME,
                    SystemClock.elapsedRealtime() + intervalMillis, intervalMillis, pendingIntent);
        }
    }
}
