package com.fenlenix.mwalletsdk.sync;

import com.fenlenix.mwalletsdk.errors.IWalletError;

/**
 * A success callback can still carry a SyncDataResult whose isError is true, when any record
 * failed.
 */
public interface SyncDataListener {

    /***
     * Callback method called on data sync has succeeded
     *
     * @param syncDataResult  {@link SyncDataResult} representing the results
     */
    void onDataSyncSuccess(SyncDataResult syncDataResult);

    /***
     * Callback method called on data sync has failed
     *
     * @param exception {@link IWalletError} object that represents the error
     */
    void onDataSyncFail(IWalletError exception);
}
