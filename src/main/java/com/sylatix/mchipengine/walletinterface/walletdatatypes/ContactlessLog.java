/*
 * Passed to the listener when a contactless transaction completes: terminal and transaction
 * details, the transaction id, and the outcome.
 */
package com.sylatix.mchipengine.walletinterface.walletdatatypes;

import com.sylatix.mchipengine.walletinterface.walletcommonenumeration.TransactionOutcome;

public interface ContactlessLog {

    TerminalInformation getTerminalInformation();

    byte[] getTransactionId();

    TransactionInformation getTransactionInformation();

    TransactionOutcome getTransactionOutcome();
}
