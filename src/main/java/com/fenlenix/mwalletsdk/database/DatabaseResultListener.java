package com.fenlenix.mwalletsdk.database;

import com.fenlenix.mwalletsdk.database.error.WalletDatabaseException;

import java.util.List;

/**
 * Base interface providing a mean to notify callers about data retrieval
 * success or failure inside a database operation class. Parameter is the class
 * type of the data retrieved.
 *
 *
 */
public interface DatabaseResultListener<T> {

    /**
     * this function will be called on successful database operation
     *
     * @param list
     *            list of instances retrieved from the database
     */
    void onSuccess(List<T> list);

    /**
     * this function will be called on database operation error
     *
     * @param dbException
     *            exception thrown while querying the database
     */
    void onError(WalletDatabaseException dbException);
}
