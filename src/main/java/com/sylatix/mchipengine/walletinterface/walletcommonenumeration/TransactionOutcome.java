/*
 * How a transaction ended, as given by ContactlessLog.getTransactionOutcome.
 */
package com.sylatix.mchipengine.walletinterface.walletcommonenumeration;

public enum TransactionOutcome {
    AUTHORIZE_ONLINE, AUTHENTICATE_OFFLINE, DECLINE_BY_CARD, DECLINE_BY_TERMINAL, WALLET_ACTION_REQUIRED
}
