package com.fenlenix.mwalletsdk.database.compat.dao;

import com.fenlenix.mwalletsdk.database.error.WalletDatabaseException;
import com.fenlenix.mwalletsdk.errors.WalletNotFoundException;
import com.fenlenix.mwalletsdk.model.wallet.Wallet;

/**
 * Wallet Dao.
 */
public interface WalletCompatDao {

    /**
     * Get the stored wallet.
     *
     * @return the stored wallet.
     * @throws WalletNotFoundException if no wallet are stored.
     */
    Wallet getWallet() throws WalletNotFoundException, WalletDatabaseException;

    /**
     * delete wallet.
     */
    void deleteWallet() throws WalletDatabaseException;
}
