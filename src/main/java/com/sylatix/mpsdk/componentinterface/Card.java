/*
 * Gives the wallet's view of a card: identity and state, cardholder validation, the CVM model for
 * a payment context, credential count and replenishment, remote-payment support and processing,
 * and per-card wallet data that is saved and read back.
 */
package com.sylatix.mpsdk.componentinterface;

import com.sylatix.mpsdk.componentinterface.database.WalletData;
import com.sylatix.mpsdk.componentinterface.database.state.CardState;

/**
 * A digitized card as the wallet sees it.
 */
public interface Card {
    String getCardId();

    CardState getCardState();

    CardholderValidator getCardholderValidator();

    CardCvmModel getCdCvmModel(PaymentContext paymentContext);

    int getNumberOfAvailableCredentials();

    String getDisplayablePanDigits();

    String replenishCredentials();

    boolean isDsrpSupported();

    DsrpTransactionOutcome processDsrpTransaction(DsrpTransactionContext dsrpTransactionContext);

    WalletData getWalletDataForCard();

    void saveWalletDataForCard(WalletData walletData);
}
