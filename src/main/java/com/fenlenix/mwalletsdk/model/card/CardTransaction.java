package com.fenlenix.mwalletsdk.model.card;

/**
 * A helper interface describing a card transaction
 */
public interface CardTransaction {

    /**
     * Amount and dates are plain strings. This interface does not check their format.
     */
    String getMerchantInfo();

    String getDescription();

    String getAmount();

    String getTransactionDate();

    String getCurrency();

    String getSettlementDate();
}
