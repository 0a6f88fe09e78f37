package com.fenlenix.mwalletsdk.database.dao;

import com.fenlenix.mwalletsdk.database.error.WalletDatabaseException;
import com.fenlenix.mwalletsdk.database.tables.InvalidCardTable;
import com.fenlenix.mwalletsdk.model.card.WalletCard;
import com.fenlenix.mwalletsdk.model.card.WalletCardStatus;

import java.util.List;

/**
 * Same card operations as CardDao, but backed by InvalidCardTable and its CardValues. It has no
 * default-payment-card operations, so cards here are never chosen for HCE payments through this
 * interface.
 */
public interface InvalidCardDao {

    /**
     * Get the card with the specified ID
     *
     * @param cardId the card ID
     * @return the card
     */
    WalletCard getCardById(final String cardId) throws WalletDatabaseException;

    /**
     * Get the card tokenReference with the specified ID
     *
     * @param cardId the card ID
     * @return tokenReference
     */
    String getTokenReferenceByCardId(final String cardId) throws WalletDatabaseException;

    /**
     * Get the card with the specified Token Reference
     *
     * @param tokenReference Token Reference
     * @return the card
     */
    WalletCard getCardByTokenReference(final String tokenReference) throws WalletDatabaseException;

    /**
     * Store the informed card into the local data source.
     *
     * @param card the card to store
     */
    void insertCard(final InvalidCardTable.CardValues card, boolean override) throws WalletDatabaseException;

    /**
     * Update the status of the card
     *
     * @param newStatus the new status to set
     */
    void updateCardStatus(final String cardId, final WalletCardStatus newStatus) throws WalletDatabaseException;

    /**
     * Deletes the card from local data source
     */
    void deleteCardById(String instrumentId) throws WalletDatabaseException;

    /**
     * Deletes all cards from local data source
     */
    void deleteAllCards() throws WalletDatabaseException;

    /**
     * Get all available cards
     *
     * @return the list of available cards
     */
    List<WalletCard> getAllAvailableCards() throws WalletDatabaseException;

    /**
     * Update card.
     *
     * @param instrumentId the instrument id of the card to be updated
     * @param card         the card values to update
     */
    void updateCard(final String instrumentId, final InvalidCardTable.CardValues card) throws WalletDatabaseException;

}
