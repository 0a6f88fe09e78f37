/*
 * Base for tasks that replenish a batch of tokens asynchronously and report completion once the
 * whole batch is over. The public processReplenishment checks the input, looks up the application
 * context and the replenishment delegate, sets a counter to the token count and hands off to the
 * subclass. Each per-token callback then calls decCounterAndCheckCompletion, and the completion
 * listener runs when the counter reaches zero. A null list, an empty list or an exception during
 * setup reports completion immediately.
 */
package com.fenlenix.visa.paymentprovider.services.tasks;

import android.content.Context;

import com.fenlenix.de.utility.logging.impl.DELoggerFactory;
import com.fenlenix.mwalletsdk.MWallet;
import com.fenlenix.visa.paymentprovider.VisaPaymentProvider;
import com.fenlenix.visa.paymentprovider.services.VisaReplenishmentDelegate;
import com.pelvinex.cbp.sdk.facade.data.TokenKey;

import java.util.ArrayList;
import java.util.concurrent.atomic.AtomicInteger;

import org.slf4j.Logger;

public abstract class AbstractReplenishTask {

    private static final Logger LOGGER = DELoggerFactory.getLogger(AbstractReplenishTask.class);

    /**
     * Number of tokens still waiting for a callback; it is created only after the input checks
     * pass, just before the subclass starts its requests.
     */
    private AtomicInteger counter;
    private TaskCompletionListener completionListener;

    protected abstract void processReplenishment(ArrayList<TokenKey> tokens,
                                  VisaReplenishmentDelegate delegate, Context applicationContext);

    public void processReplenishment(ArrayList<TokenKey> tokens) {
        LOGGER.debug("processReplenishment {}", tokens);

        if (tokens == null) {
            LOGGER.warn("tokens are null! exit to replenish task");
            notifyFinish();
            return;
        }

        if (tokens.size() == 0) {
            LOGGER.warn("tokens is empty");
            notifyFinish();
            return;
        }

        try {
            Context applicationContext = getApplicationContext();
            VisaReplenishmentDelegate delegate = getDelegate();
            // The counter must hold the full count before any request starts, so an early callback
            // cannot bring it to zero while tokens remain.
            counter = new AtomicInteger(tokens.size());

            processReplenishment(tokens, delegate, applicationContext);

        } catch (Exception e) {
            LOGGER.error("processReplenishment fail: {} {}", e.getMessage(), e);
            notifyFinish();
        }
    }

    /**
     * Example: with three tokens the counter goes 3, 2, 1, 0, and only the third callback calls
     * notifyFinish. The <= test also fires for any callback that arrives after the count has
     * passed zero.
     */
    protected synchronized void decCounterAndCheckCompletion() {
        int value = counter.decrementAndGet();

        if (value <= 0) {
            notifyFinish();
        }
    }

    /**
     * Without a listener, finishing has no effect.
     */
    protected void notifyFinish() {
        if (completionListener != null) {
            completionListener.onCompleted();
        }
    }

    public void setCompletionListener(TaskCompletionListener completionListener) {
        this.completionListener = completionListener;
    }

    private Context getApplicationContext() {
        return MWallet.getInstance().getApplication();
    }

    private VisaReplenishmentDelegate getDelegate() {
        return MWallet.getProvider(VisaPaymentProvider.class).getReplenishmentDelegate();
    }
}
