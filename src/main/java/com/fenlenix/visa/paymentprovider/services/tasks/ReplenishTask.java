/*
 * Task for regular replenishment. For each token key it resolves the token id through VisaSDK,
 * then calls the delegate's replenishCardByTokenKey with a listener bound to that key. Each
 * success, or each failure the delegate flags for notifying, is reported through
 * ReplenishmentSupport.sendNotification. Every outcome counts the token down in the base class, so
 * the completion listener runs once all tokens have answered.
 */
package com.fenlenix.visa.paymentprovider.services.tasks;

import android.content.Context;

import com.fenlenix.de.utility.logging.impl.DELoggerFactory;
import com.fenlenix.visa.paymentprovider.internal.VisaReplenishmentListener;
import com.fenlenix.visa.paymentprovider.internal.VisaSDK;
import com.fenlenix.visa.paymentprovider.services.ReplenishmentSupport;
import com.fenlenix.visa.paymentprovider.services.VisaReplenishmentDelegate;
import com.pelvinex.cbp.sdk.facade.data.TokenKey;

import java.util.ArrayList;

import org.slf4j.Logger;

public class ReplenishTask extends AbstractReplenishTask {

    private static final Logger LOGGER = DELoggerFactory.getLogger(ReplenishTask.class);

    @Override
    protected void processReplenishment(ArrayList<TokenKey> tokens,
                                        VisaReplenishmentDelegate delegate,
                                        Context applicationContext) {
        LOGGER.debug("processReplenishment impl {}", tokens);

        // Each list entry gets its own request and listener; duplicate keys lead to separate
        // requests, and each one counts down once.
        for (TokenKey token : tokens) {
            replenishToken(token, delegate, applicationContext);
        }
    }

    private void replenishToken(final TokenKey tokenKey, VisaReplenishmentDelegate delegate,
                                final Context applicationContext) {
        LOGGER.debug("replenishToken token {}", tokenKey);

        // In the success callback this outer tokenId is hidden by a parameter of the same name;
        // the failure log uses this outer value because that callback has no id parameter.
        final String tokenId = VisaSDK.getInstance().getTokenIDFromTokenKey(tokenKey);
        delegate.replenishCardByTokenKey(tokenId, new VisaReplenishmentListener() {
            @Override
            public void onReplenishmentDone(final String requestId, final String tokenId) {
                LOGGER.debug("onReplenishmentDone tokenId {}", tokenId);
                // The report uses the captured key; the request id passed to the callback is not
                // used.
                ReplenishmentSupport.sendNotification(applicationContext, true, tokenKey);
                ReplenishTask.this.decCounterAndCheckCompletion();
            }

            @Override
            public void onReplenishmentFail(boolean sendNotification, final String errorCode) {
                LOGGER.debug("onReplenishmentFail tokenId {}: sendNotification {} , message {}",
                        tokenId, sendNotification, errorCode);
                // Failures marked for no notification are only logged, but they still count down,
                // which keeps the batch able to finish.
                if (sendNotification) {
                    ReplenishmentSupport.sendNotification(applicationContext, false, tokenKey,
                            errorCode);
                }
                ReplenishTask.this.decCounterAndCheckCompletion();
            }
        });
    }

}
