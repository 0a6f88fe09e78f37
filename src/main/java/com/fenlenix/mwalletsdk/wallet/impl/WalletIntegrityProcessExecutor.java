/*
 * Runs the startup integrity check of the wallet. start optionally upgrades the local database,
 * then asks the wallet service for the stored wallet, fetches that wallet's content from the
 * server and hands the returned instruments to the sync service. Outcomes reach the listener as
 * integrityCheckDone with an IntegrityResult or as integrityCheckFail with an error. The migration
 * state kept by the DatabaseCompatHelper is read at the end to tell a wallet removed by migration
 * from one never created. Token, network and database objects are taken from the MWallet
 * singleton's SDK context.
 */
package com.fenlenix.mwalletsdk.wallet.impl;

import com.fenlenix.de.motifconnector.nativekit.DEMotifRequest;
import com.fenlenix.de.motifconnector.nativekit.DEMotifResponse;
import com.fenlenix.de.motifconnector.nativekit.error.IDEError;
import com.fenlenix.de.utility.logging.impl.DELoggerFactory;
import com.fenlenix.mwalletsdk.MWallet;
import com.fenlenix.mwalletsdk.database.DatabaseManager;
import com.fenlenix.mwalletsdk.database.compat.DatabaseCompatHelper;
import com.fenlenix.mwalletsdk.database.compat.migrations.MigrationVersion;
import com.fenlenix.mwalletsdk.database.error.WalletDatabaseException;
import com.fenlenix.mwalletsdk.database.error.WalletMigrationException;
import com.fenlenix.mwalletsdk.errors.IWalletError;
import com.fenlenix.mwalletsdk.errors.WalletErrorBuilder;
import com.fenlenix.mwalletsdk.errors.impl.WalletErrorImpl;
import com.fenlenix.mwalletsdk.listeners.WalletIntegrityProcessListener;
import com.fenlenix.mwalletsdk.listeners.WalletListener;
import com.fenlenix.mwalletsdk.model.card.CardUtils;
import com.fenlenix.mwalletsdk.model.card.WalletCard;
import com.fenlenix.mwalletsdk.model.wallet.Wallet;
import com.fenlenix.mwalletsdk.network.INetworkListener;
import com.fenlenix.mwalletsdk.services.WalletService;
import com.fenlenix.mwalletsdk.sync.SyncDataResult;
import com.fenlenix.mwalletsdk.sync.WalletDataSyncService;

import java.util.List;

import org.json.JSONException;
import org.slf4j.Logger;

/**
 * It starts wallet integrity process by checking the wallet data existence in local db,
 * then syncs the local wallet content with the one held by the server.
 */
class WalletIntegrityProcessExecutor {

    private static final Logger LOGGER = DELoggerFactory.getLogger(WalletIntegrityProcessExecutor.class);

    private final WalletIntegrityProcessListener listener;
    private final WalletDataSyncService syncService;
    private final boolean migrationEnabled;
    /**
     * May be null; it is only dereferenced behind migrationEnabled.
     */
    private final DatabaseCompatHelper databaseCompatHelper;

    WalletIntegrityProcessExecutor(WalletIntegrityProcessListener listener,
                                          WalletDataSyncService syncService,
                                          DatabaseCompatHelper databaseCompatHelper,
                                          boolean migrationEnabled) {
        this.listener = listener;
        this.syncService = syncService;
        this.databaseCompatHelper = databaseCompatHelper;
        // Forcing the flag off when no helper is given lets start and handleWalletNotInitialized
        // use databaseCompatHelper without a null check; for example (true, null) yields false and
        // the upgrade step is skipped.
        this.migrationEnabled = migrationEnabled && (databaseCompatHelper != null);
    }

    /**
     * remoteSync is passed unchanged to the server content request. With migration enabled, the
     * upgrade must return before the integrity process starts, so the wallet is read from the
     * upgraded database; a WalletMigrationException ends here with WALLET_MIGRATION_FAILED and no
     * server request.
     */
    void start(WalletService walletService, final boolean remoteSync) {
        if (migrationEnabled) {
            try {
                databaseCompatHelper.upgradeDatabase();
                startIntegrityProcess(walletService, remoteSync);
            } catch (WalletMigrationException e) {
                listener.integrityCheckFail(
                        new WalletErrorImpl(IWalletError.WalletErrorCode.WALLET_MIGRATION_FAILED, e.getMessage()));
            }
        } else {
            startIntegrityProcess(walletService, remoteSync);
        }
    }

    /**
     * Chains two asynchronous steps: the getWallet callback supplies the stored wallet, whose id
     * and whose device token feed the server content request. The token provider derives that
     * token from the wallet's encrypted enforcing key.
     */
    private void startIntegrityProcess(WalletService walletService, final boolean remoteSync) {
        walletService.getWallet(new WalletListener() {
            @Override
            public void onWalletAvailable(final Wallet wallet) {
                String deviceToken = MWallet.getInstance().getSdkContext().getDeviceTokenProvider().getDeviceToken(wallet.getEncryptedEnforcingKey());
                MWallet.getInstance().getSdkContext().getNetworkManager().getWalletContent(
                        wallet.getMotifWalletId(), deviceToken, remoteSync, new INetworkListener() {
                    @Override
                    public void onSuccess(DEMotifResponse response, DEMotifRequest request) {
                        applyDataSync(response, wallet, listener);
                    }

                    @Override
                    public void onError(IDEError ideError) {
                        IWalletError error = WalletErrorBuilder.fromIDEError(ideError);

                        // A server reply that the wallet no longer exists is a result, not a
                        // failure: local wallet data is cleared and reported through
                        // integrityCheckDone.
                        if (error.getErrorCode() == IWalletError.WalletErrorCode.WALLET_NOT_FOUND_FROM_SERVER) {
                            completeIntegrityProcessWithDelete(listener, true);
                        } else {
                            listener.integrityCheckFail(error);
                        }
                    }
                });
            }

            @Override
            public void onError(IWalletError error) {
                // A missing local wallet is also a normal result, either never created or removed
                // by migration.
                if (error.getErrorCode() == IWalletError.WalletErrorCode.WALLET_NOT_INITIALIZED) {
                    handleWalletNotInitialized(listener);
                } else {
                    listener.integrityCheckFail(error);
                }
            }
        });
    }


    /**
     * The check is WALLET_OK only once the sync reports done; the SyncDataResult is not inspected.
     * A malformed response raises JSONException before any sync starts.
     */
    private void applyDataSync(DEMotifResponse response, Wallet wallet,
                               final WalletIntegrityProcessListener listener) {
        LOGGER.debug("applyDataSync procedure");
        try {
            List<WalletCard> onlineCards = getOnlineCardsFromContent(response);

            syncService.syncWalletContent(wallet, onlineCards, new WalletDataSyncService.SyncWalletContentListener() {
                @Override
                public void onSyncDone(SyncDataResult result) {
                    listener.integrityCheckDone(WalletIntegrityProcessListener.IntegrityResult.WALLET_OK);
                }

                @Override
                public void onSyncFail(IWalletError error) {
                    // A failed sync is reported as an integrity check failure
                    listener.integrityCheckFail(error);
                }
            });
        } catch (JSONException e) {
            LOGGER.error("applyDataSync parse exception: {}", e.getMessage(), e);
            listener.integrityCheckFail(WalletErrorBuilder.fromException(e));
        }
    }

    /**
     * Instruments are read from the response header; a missing key or a non-array value raises
     * JSONException.
     */
    private List<WalletCard> getOnlineCardsFromContent(DEMotifResponse response) throws JSONException  {
        LOGGER.debug("getOnlineCardsFromContent {}", response.getHeader());

        return CardUtils.fromJSONArray(response.getHeader().getJSONArray("instruments"));
    }

    /**
     * The only caller passes onlyLocal true, so no server delete happens here. Wallet, cards and
     * pending requests are cleared in that order; a database error partway leaves the earlier
     * deletions done and is reported as WALLET_DELETE_FAIL through integrityCheckDone rather than
     * integrityCheckFail.
     */
    private void completeIntegrityProcessWithDelete(final WalletIntegrityProcessListener listener, boolean onlyLocal) {
        LOGGER.debug("completeIntegrityProcessWithDelete onlyLocal {}", onlyLocal);

        if (!onlyLocal) {
            throw new UnsupportedOperationException("Not implemented yet");
        }

        //So wallet delete is local only
        final DatabaseManager databaseManager = MWallet.getInstance().getSdkContext().getDatabaseManager();
        try {
            databaseManager.getWalletDao().deleteWallet();
            databaseManager.getCardDao().deleteAllCards();
            databaseManager.getPendingRequestDao().deleteAllPendingRequest();

            listener.integrityCheckDone(WalletIntegrityProcessListener.IntegrityResult.WALLET_DELETED_FROM_SERVER);
        } catch (WalletDatabaseException e) {
            LOGGER.error("completeIntegrityProcessWithDelete ", e.getMessage(), e);
            listener.integrityCheckDone(WalletIntegrityProcessListener.IntegrityResult.WALLET_DELETE_FAIL);
        }
    }

    /**
     * If migration is enabled and the executed migrations include SDK_V1_to_V2, the missing wallet
     * counts as WALLET_DELETED_FROM_MIGRATION. In every other case, including migration disabled,
     * it counts as WALLET_NOT_CREATED.
     */
    private void handleWalletNotInitialized(WalletIntegrityProcessListener listener) {
        if (migrationEnabled) {
            if (databaseCompatHelper.getExecutedMigrations().contains(MigrationVersion.SDK_V1_to_V2)) {
                listener.integrityCheckDone(WalletIntegrityProcessListener.IntegrityResult.WALLET_DELETED_FROM_MIGRATION);
                return;
            }
        }
        listener.integrityCheckDone(WalletIntegrityProcessListener.IntegrityResult.WALLET_NOT_CREATED);
    }
}
