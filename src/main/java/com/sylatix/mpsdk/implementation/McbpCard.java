/*
 * Extends the session view of a card with the wallet-side operations: PIN handling through a
 * PinDataProvider, credential deletion, card metadata and capability queries, its transaction log,
 * and stopping a contactless transaction.
 */
package com.sylatix.mpsdk.implementation;

import com.sylatix.mpsdk.componentinterface.CardAccountType;
import com.sylatix.mpsdk.componentinterface.CardProductType;
import com.sylatix.mpsdk.componentinterface.CardUmdConfig;
import com.sylatix.mpsdk.componentinterface.PaymentContext;
import com.sylatix.mpsdk.componentinterface.ProfileVersion;
import com.sylatix.mpsdk.componentinterface.crypto.PinDataProvider;
import com.sylatix.mpsdk.componentinterface.database.TransactionLog;

import java.util.Iterator;

/**
 * A card of the library: what the wallet sees of it, and what the payment session uses.
 */
interface McbpCard extends SessionCard {
    String changePin(PinDataProvider pinDataProvider);

    String setPin(PinDataProvider pinDataProvider);

    void deleteTransactionCredentials();

    CardAccountType getAccountType();

    CardProductType getProductType();

    int getCvmResetTimeout();

    int getDualTapResetTimeout();

    String getDigitizedCardId();

    /**
     * The host UMD configuration is chosen per PaymentContext.
     */
    CardUmdConfig getHostUmdConfig(PaymentContext paymentContext);

    /**
     * Supported AIDs and log entries are handed out as iterators rather than collections.
     */
    Iterator<String> getSupportedAids();

    Iterator<TransactionLog> getTransactionLog();

    ProfileVersion getVersion();

    boolean isContactlessSupported();

    boolean isOnDeviceCvmSupported();

    void stopContactlessTransaction();
}
