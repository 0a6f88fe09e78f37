/*
 * Completion listener that stops one service class when a replenishment task finishes, by passing
 * an explicit intent for that class to stopService. The context is held weakly. If the context has
 * been collected, the stop is skipped and only an error is logged.
 */
package com.fenlenix.visa.paymentprovider.services.tasks;

import android.app.Service;
import android.content.Context;
import android.content.Intent;

import com.fenlenix.de.utility.logging.impl.DELoggerFactory;

import java.lang.ref.WeakReference;

import org.slf4j.Logger;

public class StopServiceCompletionListener implements TaskCompletionListener {

    private static final Logger LOGGER = DELoggerFactory.getLogger(
            StopServiceCompletionListener.class);

    private final WeakReference<Context> contextRef;
    private final Class<? extends Service> serviceClass;

    public StopServiceCompletionListener(Context context,
                                         Class<? extends Service> serviceClass) {
        this.contextRef = new WeakReference<>(context);
        this.serviceClass = serviceClass;
    }

    @Override
    public void onCompleted() {
        LOGGER.debug("onCompleted: try to stop service: {}", serviceClass);
        Context c = contextRef.get();

        if (c != null) {
            // Stopping a service that is not running has no effect, so a repeated completion does
            // no harm.
            c.stopService(new Intent(c, serviceClass));
        } else {
            LOGGER.error("unable to stop service: context is null", serviceClass);
        }
    }
}
