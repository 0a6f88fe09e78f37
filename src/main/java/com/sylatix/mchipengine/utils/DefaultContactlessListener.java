/*
 * Implements the contactless transaction listener with three empty callbacks, so completion,
 * incident and abort reports are accepted and discarded.
 */
package com.sylatix.mchipengine.utils;

import com.sylatix.mchipengine.walletinterface.walletcallbacks.WalletContactlessTransactionListener;
import com.sylatix.mchipengine.walletinterface.walletcommonenumeration.AbortReason;
import com.sylatix.mchipengine.walletinterface.walletdatatypes.ContactlessLog;

/**
 * Used when the wallet hands no listener: the outcome goes nowhere.
 */
public final class DefaultContactlessListener implements WalletContactlessTransactionListener {

    @Override
    public void onContactlessTransactionCompleted(ContactlessLog contactlessLog) {
    }

    @Override
    public void onContactlessTransactionIncident(Exception exception) {
    }

    /**
     * The abort reason and exception are ignored here; nothing is logged or rethrown.
     */
    @Override
    public void onContactlessTransactionAbort(AbortReason abortReason, Exception exception) {
    }
}
