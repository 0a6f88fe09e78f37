package com.fenlenix.mwalletsdk.database.dao;

import com.fenlenix.mwalletsdk.database.error.WalletDatabaseException;
import com.fenlenix.mwalletsdk.database.tables.WalletTable;
import com.fenlenix.mwalletsdk.errors.WalletNotFoundException;
import com.fenlenix.mwalletsdk.model.wallet.Wallet;
import com.fenlenix.mwalletsdk.model.wallet.WalletStatus;

/**
 * getWallet takes no key, so the local data source is treated as holding one wallet. The
 * where-clause form of updateWallet lets a caller restrict which rows are changed.
 */
public interface WalletDao {

    /**
     * Store the wallet into the database.
     *
     * @param wallet The wallet that should be stored
     */
    void storeWallet(Wallet wallet) throws WalletDatabaseException;

    /**
     * Get the wallet for the local data source
     *
     * @return the wallet
     */
    Wallet getWallet() throws WalletNotFoundException, WalletDatabaseException;

    /**
     * Updates the Wallet status
     *
     * @param walletStatus the new WalletStatus to set
     */
    void updateWalletStatus(final WalletStatus walletStatus) throws WalletDatabaseException;

    /**
     * Update the wallet information on the local data source
     *
     * @param updateData the updated data to be used
     */
    void updateWallet(final WalletTable.WalletContentValues updateData) throws WalletDatabaseException;

    /**
     * Updates the wallet information with the where parameter.
     *
     * @param update      the values to update
     * @param whereClause the where clause
     * @param whereArgs   arguments inside where
     */
    void updateWallet(final WalletTable.WalletContentValues update, String whereClause, String[] whereArgs) throws WalletDatabaseException;

    /**
     * Deletes the whole wallet. Should be used with caution
     */
    void deleteWallet() throws WalletDatabaseException;

}
