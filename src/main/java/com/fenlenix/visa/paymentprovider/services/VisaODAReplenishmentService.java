/*
 * Started service that runs an ODA replenishment for each token key in the TOKENS extra, using
 * ReplenishODATask. Before it starts the task, it clears the shared auto-dismiss flag in
 * VisaReplenishmentCheckServiceStarter. Once that flag is cleared, the starter's timer does not
 * stop the starter; the task's completion listener stops it after every token has reported back.
 */
package com.fenlenix.visa.paymentprovider.services;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.util.Log;

import androidx.annotation.Nullable;

import com.fenlenix.visa.paymentprovider.services.tasks.AbstractReplenishTask;
import com.fenlenix.visa.paymentprovider.services.tasks.ReplenishODATask;
import com.fenlenix.visa.paymentprovider.services.tasks.StopServiceCompletionListener;
import com.pelvinex.cbp.sdk.facade.data.TokenKey;

import java.util.ArrayList;

public class VisaODAReplenishmentService extends Service{

    @Override
    public int onStartCommand(Intent intent, int intentFlags, int startId) {
        String TAG = "ODAReplenishService";
        Log.i(TAG, "onStartCommand");
        try {
            // A null intent or one without a TOKENS extra is ignored and leaves the flag as it
            // was.
            if ((intent != null) && intent.hasExtra("TOKENS")) {
                VisaReplenishmentCheckServiceStarter.setAutoDismiss(false);
                final ArrayList<TokenKey> tokens = intent.getParcelableArrayListExtra("TOKENS");
                AbstractReplenishTask task = new ReplenishODATask();
                task.setCompletionListener(new StopServiceCompletionListener(getApplicationContext(),
                        VisaReplenishmentCheckServiceStarter.class));
                task.processReplenishment(tokens);
            }
        } catch (Exception e) {
            Log.e(TAG,"Exception while processing replenishment intent: " + e.getMessage(), e);
            // Sets the flag back to true so that, if the starter's delayed handler has not yet
            // run, it can still stop the starter.
            VisaReplenishmentCheckServiceStarter.setAutoDismiss(true);
        }
        return START_NOT_STICKY;
    }

    @Nullable
    @Override
    public IBinder onBind(Intent intent) {
        return null; // we do not use binders with this service
    }
}
