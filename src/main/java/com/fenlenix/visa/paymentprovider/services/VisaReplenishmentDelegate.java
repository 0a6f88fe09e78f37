/*
 * Starts a regular or an ODA replenishment of one card by its token id; the outcome is delivered
 * to the given listener.
 */
package com.fenlenix.visa.paymentprovider.services;

import com.fenlenix.visa.paymentprovider.internal.VisaReplenishmentListener;

public interface VisaReplenishmentDelegate {

    void replenishCardByTokenKey(String visaCardID, VisaReplenishmentListener listener);
    void replenishODACardByTokenKey(String visaCardID, VisaReplenishmentListener listener);
}
