/*
 * Started service that replenishes every token key in the TOKENS extra using ReplenishTask. When
 * an intent carries that extra, the service first clears the starter's auto-dismiss flag. That
 * leaves the stop of VisaReplenishmentCheckServiceStarter to the task's
 * StopServiceCompletionListener, which runs once every token has reported done or failed. If an
 * exception occurs, the flag is set back to true so the starter's pending handler can stop the
 * service instead. START_NOT_STICKY means the system does not recreate the service with a null
 * intent after it is killed.
 */
package com.fenlenix.visa.paymentprovider.services;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import androidx.annotation.Nullable;

import com.fenlenix.de.utility.logging.impl.DELoggerFactory;
import com.fenlenix.visa.paymentprovider.services.tasks.AbstractReplenishTask;
import com.fenlenix.visa.paymentprovider.services.tasks.ReplenishTask;
import com.fenlenix.visa.paymentprovider.services.tasks.StopServiceCompletionListener;
import com.pelvinex.cbp.sdk.facade.data.TokenKey;

import java.util.ArrayList;

import org.slf4j.Logger;

public class VisaReplenishmentService extends Service {

    private static final Logger LOGGER = DELoggerFactory.getLogger(VisaReplenishmentService.class);

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        LOGGER.debug("onStartCommand");
        try {
            if (isVisaReplenishmentIntent(intent)) {
                VisaReplenishmentCheckServiceStarter.setAutoDismiss(false);
                LOGGER.debug("isVisaReplenishmentIntent");
                processReplenishment(intent);
            }
        } catch (Exception e) {
            VisaReplenishmentCheckServiceStarter.setAutoDismiss(true);
            LOGGER.error("onStartCommand fail:", e.getMessage(), e);
        }
        return START_NOT_STICKY;
    }

    /**
     * Only the presence of the key is checked. A TOKENS value that is null or an empty list still
     * goes to the task, which reports completion at once.
     */
    private boolean isVisaReplenishmentIntent(Intent intent) {
        return (intent != null) && intent.hasExtra("TOKENS");
    }

    private void processReplenishment(Intent intent) {
        LOGGER.debug("processReplenishment start");

        final ArrayList<TokenKey> tokens = intent.getParcelableArrayListExtra(
                "TOKENS");
        // Each start command creates its own task, so the token counts of overlapping commands
        // stay separate.
        AbstractReplenishTask task = new ReplenishTask();
        task.setCompletionListener(new StopServiceCompletionListener(getApplicationContext(),
                VisaReplenishmentCheckServiceStarter.class));
        task.processReplenishment(tokens);
    }

    @Nullable
    @Override
    public IBinder onBind(Intent intent) {
        return null; // we do not use binders with this service
    }

}
