/*
 * Merchant-side inputs to a remote payment: amount, country, currency, date, type, unpredictable
 * number, and the cryptogram format to produce.
 */
package com.sylatix.mchipengine.walletinterface.walletdatatypes;

import com.sylatix.mchipengine.walletinterface.walletcommonenumeration.CryptogramDataType;

public interface DsrpInputData {

    byte[] getAmount();

    byte[] getCountryCode();

    byte[] getCurrencyCode();

    CryptogramDataType getCryptogramType();

    byte[] getTransactionDate();

    byte getTransactionType();

    byte[] getUnpredictableNumber();
}
