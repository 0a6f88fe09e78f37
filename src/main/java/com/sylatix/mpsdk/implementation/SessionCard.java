/*
 * Card contract for a payment session. It extends Card with APDU exchange, close and refresh, and
 * transaction log storage. It also gives access to the current single use key, which
 * TransactionCredentialsManager fetches, clears after use and marks used by ATC from a background
 * thread.
 */
package com.sylatix.mpsdk.implementation;

import com.sylatix.mpsdk.componentinterface.Card;
import com.sylatix.mpsdk.componentinterface.ContactlessPaymentNotSupportedException;
import com.sylatix.mpsdk.componentinterface.SingleUseKey;
import com.sylatix.mpsdk.componentinterface.SingleUseKeyStatus;
import com.sylatix.mpsdk.componentinterface.database.TransactionLog;
import com.sylatix.mpsdk.componentinterface.database.exception.InvalidInput;

interface SessionCard extends Card {
    byte[] sendCommand(byte[] apdu) throws ContactlessPaymentNotSupportedException;

    void close();

    void refresh();

    void storeTransactionLog(TransactionLog transactionLog) throws InvalidInput;

    SingleUseKey getSingleUseKey();

    void clearSingleUseKey();

    void markSingleUseKeyStatus(int atc, SingleUseKeyStatus.Status status);
}
