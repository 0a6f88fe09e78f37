/*
 * Stores the result of one contactless transaction for the wallet through the ContactlessLog
 * interface. The constructor stores the outcome, the terminal and transaction information and the
 * transaction identifier, and no method changes them afterwards. Each getter returns what the
 * constructor stored.
 */
package com.sylatix.mchipengine.transactiondata;

import com.sylatix.mchipengine.utils.DebugLog;
import com.sylatix.mchipengine.utils.MChipByteArray;
import com.sylatix.mchipengine.walletinterface.walletcommonenumeration.TransactionOutcome;
import com.sylatix.mchipengine.walletinterface.walletdatatypes.ContactlessLog;
import com.sylatix.mchipengine.walletinterface.walletdatatypes.TerminalInformation;
import com.sylatix.mchipengine.walletinterface.walletdatatypes.TransactionInformation;

public final class ContactlessLogData implements ContactlessLog {

    private TransactionOutcome outcome;

    private TerminalInformation terminalInfo;

    private TransactionInformation transactionInfo;

    private MChipByteArray transactionId;

    public ContactlessLogData(final TransactionOutcome outcome, final TerminalInformation terminalInfo, final TransactionInformation transactionInfo, final MChipByteArray transactionId) {

        this.outcome = outcome;
        this.terminalInfo = terminalInfo;

        this.transactionInfo = transactionInfo;

        this.transactionId = transactionId;
    }

    @Override
    public TerminalInformation getTerminalInformation() {

        return this.terminalInfo;
    }

    @Override
    public byte[] getTransactionId() {

        // Unwraps the stored MChipByteArray; if null was passed for transactionId, this call
        // throws NullPointerException.
        return this.transactionId.getBytes();
    }

    @Override
    public TransactionInformation getTransactionInformation() {

        return this.transactionInfo;
    }

    @Override
    public TransactionOutcome getTransactionOutcome() {

        return this.outcome;
    }

    @Override
    public String toString() {

        // The logger is fetched but not used, and a fixed label is returned instead of any field
        // values, so printing a log shows no transaction details.
        DebugLog.getLogger();

        return "MchipContactlessLog";
    }
}
