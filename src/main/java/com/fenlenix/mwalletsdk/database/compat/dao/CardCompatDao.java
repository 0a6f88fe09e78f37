package com.fenlenix.mwalletsdk.database.compat.dao;

import com.fenlenix.mwalletsdk.database.error.WalletDatabaseException;
import com.fenlenix.mwalletsdk.model.card.WalletCard;

import java.util.List;

/**
 * Card related Dao.
 */
public interface CardCompatDao {

    /**
     * Get all available cards.
     *
     * @return the list of cards.
     */
    List<WalletCard> getAllAvailableCards() throws WalletDatabaseException;

    /**
     * Delete all cards.
     */
    void deleteAllCards() throws WalletDatabaseException;

}
