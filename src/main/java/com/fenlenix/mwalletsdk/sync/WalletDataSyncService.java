package com.fenlenix.mwalletsdk.sync;

import com.fenlenix.mwalletsdk.errors.IWalletError;
import com.fenlenix.mwalletsdk.model.card.WalletCard;
import com.fenlenix.mwalletsdk.model.wallet.Wallet;

import java.util.List;

/**
 * Syncs local cards against the server. onSyncDone may still carry a SyncDataResult whose isError
 * is true.
 */
public interface WalletDataSyncService {

    /***
     * Callback of the wallet data sync operation.
     */
    public interface SyncWalletContentListener {

        /***
         * Called when data sync process has finished successfully.
         */
        void onSyncDone(SyncDataResult result);

        /***
         * Called when data sync process has stopped because of an error
         */
        void onSyncFail(IWalletError error);
    }

    /***
     * Performs wallet data sync operation, comparing the local cards from the wallet with the ones on the server.
     */
    void syncWalletContent(Wallet wallet, List<WalletCard> localCards, SyncWalletContentListener syncWalletContentListener);

}
