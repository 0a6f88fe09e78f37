package com.fenlenix.mwalletsdk.database;

import com.fenlenix.mwalletsdk.database.error.WalletDatabaseException;

/**
 * Base interface providing a mean to notify callers about data retrieval
 * success or failure inside a database operation class. Parameter is the class
 * type of the data retrieved.
 *
 */
public interface DatabaseOpListener<T> {

    /**
     * this function will be called on successful database operation
     *
     * @param param
     *            result of the database operation
     */
    void onSuccess(T param);


    /**
     * this function will be called on database operation error
     *
     * @param dbException
     *            exception thrown while querying the database
     */
    void onError(WalletDatabaseException dbException);

}
