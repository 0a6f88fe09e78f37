/*
 * Merchant inputs for one remote payment: amount, numeric currency and country codes, a type byte,
 * the requested cryptogram type and date.
 */
package com.sylatix.mpsdk.componentinterface;

import java.util.Date;

/**
 * The merchant's data for a remote payment.
 */
public interface DsrpTransactionContext {
    long getTransactionAmount();

    int getCurrencyCode();

    int getCountryCode();

    byte getTransactionType();

    RemoteCryptogramType getCryptogramType();

    int getOptionalUnpredictableNumber();

    Date getTransactionDate();
}
