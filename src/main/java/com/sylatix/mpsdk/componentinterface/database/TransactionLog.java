package com.sylatix.mpsdk.componentinterface.database;

/**
 * One payment as logged for a card.
 */
public interface TransactionLog {
    String getCardId();

    byte[] getTransactionId();

    byte[] getUnpredictableNumber();

    long getDate();

    long getAmount();

    int getCurrencyCode();

    byte getCryptogramFormat();

    boolean isValid();
}
