package com.sylatix.mchipengine;

import com.sylatix.mchipengine.transactiondata.ContactlessLogData;

/**
 * What a transaction engine reports to the engine that started it.
 */
public interface TransactionEventListener2 {

    void onNotReceivedApduWithinTimeLimit();

    void onTransactionProcessingFinished(ContactlessLogData logData);
}
