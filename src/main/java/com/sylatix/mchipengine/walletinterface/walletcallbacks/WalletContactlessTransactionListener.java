/*
 * Receives the end of a contactless transaction: a log on completion, the exception on an
 * incident, or an abort reason with its exception.
 */
package com.sylatix.mchipengine.walletinterface.walletcallbacks;

import com.sylatix.mchipengine.walletinterface.walletcommonenumeration.AbortReason;
import com.sylatix.mchipengine.walletinterface.walletdatatypes.ContactlessLog;

public interface WalletContactlessTransactionListener {

    void onContactlessTransactionCompleted(ContactlessLog contactlessLog);

    void onContactlessTransactionIncident(Exception exception);

    void onContactlessTransactionAbort(AbortReason abortReason, Exception exception);
}
