package com.fenlenix.mwalletsdk.sync;

import com.fenlenix.mwalletsdk.model.card.WalletCard;

/**
 * Compares each local wallet card with its server copy and returns one CardSyncResult that decides
 * what happens to the local card.
 */
public interface SyncDataManager {

    /***
     * Indicates the result of checking if the local card from the wallet
     * needs to be updated (replaced by the remote card)
     */
    enum CardSyncResult {
        NoSync,
        EligibleForPurge,
        Deleted,
        Updated,
    }

    /***
     * Called for each synced card, comparing the local card with the remote one.
     *
     * @param localCardFromWallet  {@link WalletCard} local card object from wallet
     * @param serverCardFromOnlineService {@link WalletCard} remote card object from response
     */
    public CardSyncResult onSyncCard(WalletCard localCardFromWallet, WalletCard serverCardFromOnlineService);

}
