package com.fenlenix.mwalletsdk.services;

import com.fenlenix.mwalletsdk.listeners.CardListResultListener;
import com.fenlenix.mwalletsdk.listeners.CardOperationListener;
import com.fenlenix.mwalletsdk.listeners.CardResultListener;
import com.fenlenix.mwalletsdk.listeners.CardTransactionsListener;
import com.fenlenix.mwalletsdk.model.DigitizationContext;
import com.fenlenix.mwalletsdk.model.card.WalletCard;
import com.fenlenix.mwalletsdk.model.pagination.PaginationParams;

/**
 * Service responsible with wallet cards management.(enroll, remove, suspend, etc..)
 *
 * @see WalletCard
 */
public interface CardService {

    /**
     * Get the default card available for payments.
     *
     * @return WalletCard the default card for payments
     */
    WalletCard getDefaultCardForPayment();

    /**
     * Get the card with specified id.
     *
     * @param id       card ID
     * @param listener callback result
     */
    void getCardById(String id, CardResultListener listener);

    /**
     * Card operations report through their listener rather than a return value. The overloads
     * without a DigitizationContext simply omit it.
     */
    void enrollCard(WalletCard card, CardOperationListener listener, DigitizationContext digitizationContext);

    void enrollCard(WalletCard enrollCardRequest, CardOperationListener listener);

    /**
     * Enrolls by PAN and expiry date instead of by an existing WalletCard object.
     */
    void enrollCard(String pan, String expDate, CardOperationListener listener, DigitizationContext digitizationContext);

    void enrollCard(String pan, String expDate, CardOperationListener listener);

    void unEnrollCard(String cardId, CardOperationListener listener);

    void setCardAsDefault(String id, CardOperationListener listener);

    void blockCard(String id, CardOperationListener listener);

    void unblockCard(String id, CardOperationListener listener);

    void getEnrolledCards(CardListResultListener eligibleCardsListener);

    /**
     * Same listener type as getEnrolledCards. The flag chooses whether online sync is requested.
     */
    void getEnrolledCardsWithOnlineSync(CardListResultListener eligibleCardsListener, boolean synchWithTSM);

    void getEligibleCards(CardListResultListener eligibleCardsListener);

    void getInvalidatedCards(CardListResultListener eligibleCardsListener);

    /**
     * Fetches one card's transactions, limited to the page described by paginationParams.
     */
    void getCardTransactions(String cardId, PaginationParams paginationParams, CardTransactionsListener listener);
}
