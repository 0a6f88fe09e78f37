/*
 * A single database operation that yields a T or fails with WalletDatabaseException.
 */
package com.fenlenix.mwalletsdk.database.dao;

import com.fenlenix.mwalletsdk.database.error.WalletDatabaseException;

/**
 * Interface for database operations
 */
public interface DBRunnable<T> {
    T onRun() throws WalletDatabaseException;
}
