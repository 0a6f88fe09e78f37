/*
 * Task for ODA replenishment. For each token key it resolves the token id through VisaSDK, then
 * calls the delegate's ODA replenishment with a listener bound to that key. The listener reports
 * the outcome through ReplenishmentSupport.sendNotification and then counts the token down in the
 * base class. Completion therefore fires after the last token answers, whether it succeeded or
 * failed.
 */
package com.fenlenix.visa.paymentprovider.services.tasks;

import android.content.Context;
import android.util.Log;

import com.fenlenix.de.utility.logging.impl.DELoggerFactory;
import com.fenlenix.visa.paymentprovider.internal.VisaReplenishmentListener;
import com.fenlenix.visa.paymentprovider.internal.VisaSDK;
import com.fenlenix.visa.paymentprovider.services.ReplenishmentSupport;
import com.fenlenix.visa.paymentprovider.services.VisaReplenishmentDelegate;
import com.pelvinex.cbp.sdk.facade.data.TokenKey;

import java.util.ArrayList;

import org.slf4j.Logger;

public class ReplenishODATask extends AbstractReplenishTask {

    private static final Logger LOGGER = DELoggerFactory.getLogger(ReplenishODATask.class);

    @Override
    protected void processReplenishment(ArrayList<TokenKey> tokens,
                                        VisaReplenishmentDelegate delegate,
                                        Context applicationContext) {
        LOGGER.debug("processReplenishment impl {}", tokens);

        // Each entry gets its own request and listener; a duplicate key gets a second request and
        // counts down a second time.
        for (TokenKey token : tokens) {
            replenishODAofToken(delegate, applicationContext, token);
        }
    }

    private void replenishODAofToken(VisaReplenishmentDelegate delegate, final Context applicationContext,
                                     final TokenKey tokenKey) {
        Log.i("ReplenishODATask","Replenish service ODA");

        String visaCardID = VisaSDK.getInstance().getTokenIDFromTokenKey(tokenKey);
        Log.i("ReplenishODATask","TokenId  " + visaCardID);

        // The listener captures tokenKey, so the report names the key this request was made for
        // rather than the ids passed back in the callback.
        delegate.replenishODACardByTokenKey(visaCardID, new VisaReplenishmentListener() {
            @Override
            public void onReplenishmentDone(final String requestId, final String tokenId) {
                Log.i("onReplenishmentODADone",
                        "ReplenishODATask.onReplenishmentDone");
                // The report is sent before counting down, so it goes out before a possible stop
                // of the starter service.
                ReplenishmentSupport.sendNotification(applicationContext, true, tokenKey);
                ReplenishODATask.this.decCounterAndCheckCompletion();
            }

            @Override
            public void onReplenishmentFail(boolean sendNotification, final String errorCode) {
                Log.e("onReplenishmentODAFail"
                        ,"ReplenishODATask.onReplenishmentFail");
                // When the delegate asks for no notification, nothing is reported, but the token
                // is still counted down; without that the batch would never complete.
                if (sendNotification) {
                    ReplenishmentSupport.sendNotification(applicationContext, false, tokenKey,
                              errorCode);
                }
                ReplenishODATask.this.decCounterAndCheckCompletion();
            }
        });
    }
}
