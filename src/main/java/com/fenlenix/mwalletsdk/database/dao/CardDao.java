package com.fenlenix.mwalletsdk.database.dao;

import com.fenlenix.mwalletsdk.database.error.WalletDatabaseException;
import com.fenlenix.mwalletsdk.database.tables.CardTable;
import com.fenlenix.mwalletsdk.model.card.WalletCard;
import com.fenlenix.mwalletsdk.model.card.WalletCardStatus;

import java.util.List;

/**
 * Data access for cards kept in the local database. Every operation reports storage problems as
 * WalletDatabaseException. The default card for HCE payments can be set either from a WalletCard
 * or from its instrument id. Cards can be looked up by card id or by token reference, and the
 * token reference can also be read directly from a card id.
 */
public interface CardDao {

    /**
     * Get the card with the specified ID
     *
     * @param cardId the card ID
     * @return the card
     */
    WalletCard getCardById(final String cardId) throws WalletDatabaseException;

    /**
     * Get the tokenReference of a card specified by ID
     *
     * @param cardId the card ID
     * @return the card tokenReference
     */
    String getTokenReferenceByCardId(final String cardId) throws WalletDatabaseException;

    /**
     * Store the informed card into the local data source.
     *
     * @param card the card to store
     */
    void insertCard(final CardTable.CardValues card, boolean override) throws WalletDatabaseException;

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
     * Deletes all cards from local datasource
     */
    void deleteAllCards() throws WalletDatabaseException;

    /**
     * Get all available cards
     *
     * @return the list of available cards
     */
    List<WalletCard> getAllAvailableCards() throws WalletDatabaseException;

    /**
     * Gets the default card for payments
     *
     * @return the default card
     */
    WalletCard getDefaultCardForHCEPayments() throws WalletDatabaseException;

    /**
     * Sets the default card for payments
     *
     * @param card the card to set
     * @return true if successful, false otherwise
     */
    boolean setDefaultCardForHCEPayments(final WalletCard card) throws WalletDatabaseException;

    /**
     * Sets the default card for payments
     *
     * @param cardInstrumentId the card id to set as default card
     * @return true if successful, false otherwise
     */
    boolean setDefaultCardForHCEPayments(final String cardInstrumentId) throws WalletDatabaseException;

    /**
     * Update card.
     *
     * @param instrumentId the instrument id of the card to be updated
     * @param card         the card values to update
     */
    void updateCard(final String instrumentId, final CardTable.CardValues card) throws WalletDatabaseException;

    /**
     * Checks if there is a default card for HCE defined
     *
     * @return true if default card for HCE is defined, false otherwise
     * @throws WalletDatabaseException a wallet related exception
     */
    boolean isDefaultHCECardDefined() throws WalletDatabaseException;

    /**
     * Get the Card data for the card with the specified Token Reference
     *
     * @param tokenReference Token Reference
     * @return the card
     */
    WalletCard getCardByTokenReference(String tokenReference) throws WalletDatabaseException;
}
