/*
 * Callback for a replenishment outcome: data and transaction id, or failure with a retry flag.
 */
package com.fenlenix.visa.paymentprovider.internal;

public interface VisaReplenishmentListener {

    void onReplenishmentDone(String dataValue, String transactionId);

    void onReplenishmentFail(boolean shouldRetry, String errorMessage);

}
