/*
 * Reconciles the cards stored on the device with the card list fetched from the server, then asks
 * the server to purge instruments that lack a counterpart. syncWalletContent loads the local
 * cards. applyCardSyncProcedure pairs each one with its online card by instrument id, lets the
 * SyncDataManager of that card's scheme plugin decide the outcome, and collects the ids to purge.
 * applyMotifSyncPolicy sends those ids in one network request, and NetworkToSyncAdapter turns the
 * network callback into onSyncDone or onSyncFail on the sync listener.
 */
package com.fenlenix.mwalletsdk.sync.impl;

import com.fenlenix.de.motifconnector.nativekit.DEMotifRequest;
import com.fenlenix.de.motifconnector.nativekit.DEMotifResponse;
import com.fenlenix.de.motifconnector.nativekit.error.IDEError;
import com.fenlenix.de.utility.logging.impl.DELoggerFactory;
import com.fenlenix.mwalletsdk.database.DatabaseManager;
import com.fenlenix.mwalletsdk.database.error.WalletDatabaseException;
import com.fenlenix.mwalletsdk.errors.WalletErrorBuilder;
import com.fenlenix.mwalletsdk.model.card.CardUtils;
import com.fenlenix.mwalletsdk.model.card.WalletCard;
import com.fenlenix.mwalletsdk.model.wallet.Wallet;
import com.fenlenix.mwalletsdk.network.INetworkListener;
import com.fenlenix.mwalletsdk.network.INetworkManager;
import com.fenlenix.mwalletsdk.plugin.PaymentProviderPlugin;
import com.fenlenix.mwalletsdk.provider.MWalletPluginProvider;
import com.fenlenix.mwalletsdk.security.DeviceTokenProvider;
import com.fenlenix.mwalletsdk.sync.SyncDataManager;
import com.fenlenix.mwalletsdk.sync.SyncDataResult;
import com.fenlenix.mwalletsdk.sync.WalletDataSyncService;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.slf4j.Logger;

public class WalletDataSyncServiceImpl implements WalletDataSyncService {

    private static final Logger LOGGER = DELoggerFactory.getLogger(WalletDataSyncServiceImpl.class);

    private final DatabaseManager databaseManager;
    private final INetworkManager networkManager;
    private final MWalletPluginProvider pluginProvider;
    private final DeviceTokenProvider deviceTokenProvider;

    /**
     * The collaborators are stored exactly as given; none of them is checked for null here.
     */
    public WalletDataSyncServiceImpl(DatabaseManager databaseManager, INetworkManager networkManager, MWalletPluginProvider pluginProvider, DeviceTokenProvider deviceTokenProvider) {
        this.databaseManager = databaseManager;
        this.networkManager = networkManager;
        this.pluginProvider = pluginProvider;
        this.deviceTokenProvider = deviceTokenProvider;
    }

    @Override
    public void syncWalletContent(Wallet motifWallet, List<WalletCard> onlineCardList, SyncWalletContentListener listener) {
        try {
            // A WalletDatabaseException raised while loading the local cards is turned into a
            // wallet error and reported through onSyncFail, so no matching is attempted.
            applyCardSyncProcedure(onlineCardList, databaseManager.getCardDao().getAllAvailableCards(), motifWallet, listener);
        } catch (WalletDatabaseException e) {
            LOGGER.error("getEnrolledCardsWithOnlineSync error {} , {}", e.getMessage(), e);
            listener.onSyncFail(WalletErrorBuilder.fromException(e));
        }
    }

    /**
     * Builds the purge list from two sources: local cards whose manager returns EligibleForPurge,
     * and online cards with no local card of the same instrument id. For example, local {A, B} and
     * online {B, C}: A is passed a null online card, B is synced against its match, and C stays in
     * the map and is purged.
     */
    private void applyCardSyncProcedure(List<WalletCard> onlineCardList, List<WalletCard> localCardList, Wallet wallet, SyncWalletContentListener listener) {
        // contains - after the loop all online cards that are not purged locally
        Map<String, WalletCard> onlineCardToBeRevised = CardUtils.createIndexingMap(onlineCardList);
        // contains card that need to be purged
        List<String> instrumentsToPurge = new ArrayList<>();

        for (WalletCard localCard : localCardList) {
            String originalScheme = localCard.getOriginalScheme();
            // The plugin is looked up per card from its original scheme, so cards of different
            // schemes in one run go to different managers.
            PaymentProviderPlugin plugin = pluginProvider.getProviderByScheme(originalScheme);
            // Removing the entry marks the online card as matched, also for a card skipped below.
            // Whatever is left after the loop has no local card.
            WalletCard onlineCard = onlineCardToBeRevised.remove(localCard.getInstrumentId());

            // A card skipped here has already been removed from the map, so its online counterpart
            // is neither synced nor purged.
            if(plugin == null){
                LOGGER.warn("Plugin not found for scheme {}",originalScheme);
                continue;
            }
            if(plugin.getSyncDataManager() == null){
                LOGGER.warn("Plugin for scheme {} doesn't provide a SyncDataManager ",originalScheme);
                continue;
            }

            // A failure on one card is only logged and the loop goes on with the next. That card
            // is not added to the purge list.
            try {
                SyncDataManager syncDataManager = plugin.getSyncDataManager();
                SyncDataManager.CardSyncResult cardSyncResult = syncDataManager.onSyncCard(localCard, onlineCard);

                LOGGER.debug("Card sync result {} for card {}", cardSyncResult, localCard.getInstrumentId());

                // only EligibleForPurge is managed because other result has been managed in previous steps and onSyncCard.
                if(cardSyncResult == SyncDataManager.CardSyncResult.EligibleForPurge){
                    instrumentsToPurge.add(localCard.getInstrumentId());
                } else {
                    LOGGER.debug("No sync executed for card {} ", localCard.getInstrumentId());
                }

            } catch (Exception e) {
                LOGGER.error("applySyncProcedure error",e.getMessage(),e);
            }
        }

        // Every online card still in the map had no local card with its instrument id.
        if(onlineCardToBeRevised.size() > 0){
            // adding to the purge list all the online cards that has no correspondent locally
            for (WalletCard onlineCard : onlineCardToBeRevised.values()) {
                instrumentsToPurge.add(onlineCard.getInstrumentId());
            }
        }

        // When there is nothing to purge, the listener is answered synchronously and no network
        // request is made.
        if(instrumentsToPurge.size() == 0){
            listener.onSyncDone(SyncDataResult.buildNoSyncRequiredResult());
        } else {
            applyMotifSyncPolicy(instrumentsToPurge, wallet, listener);
        }

    }

    /**
     * All ids go in a single request, with a device token derived from the wallet's encrypted
     * enforcing key. Exceptions thrown synchronously while getting the token or starting the
     * request go to onSyncFail. Later outcomes arrive through NetworkToSyncAdapter.
     */
    private void applyMotifSyncPolicy(List<String> instrumentsToPurge, Wallet motifWallet, SyncWalletContentListener listener) {
        NetworkToSyncAdapter networkListener = new NetworkToSyncAdapter(instrumentsToPurge, listener);

        try{
            networkManager.purgeInstruments(
                    motifWallet.getMotifWalletId(),
                    deviceTokenProvider.getDeviceToken(motifWallet.getEncryptedEnforcingKey()),
                    instrumentsToPurge,
                    networkListener
            );
        } catch (Exception e){
            listener.onSyncFail(WalletErrorBuilder.fromException(e));
        }

    }

    /**
     * Keeps the same id list that was sent, so the result built on success describes exactly those
     * instruments. It does no thread switching, so the sync listener runs on whatever thread
     * delivers the network callback.
     */
    private static final class NetworkToSyncAdapter implements INetworkListener{

        private final List<String> instrumentsToPurge;
        private final SyncWalletContentListener listener;

        private NetworkToSyncAdapter(List<String> instrumentsToPurge, SyncWalletContentListener listener) {
            this.instrumentsToPurge = instrumentsToPurge;
            this.listener = listener;
        }

        @Override
        public void onSuccess(DEMotifResponse motifResponse, DEMotifRequest motifRequest) {
            try {
                // If the success response cannot be parsed into a result, the JSONException is
                // reported as a sync failure instead.
                SyncDataResult result = fromMotifResponse(motifResponse);
                listener.onSyncDone(result);
            } catch (JSONException e) {
                e.printStackTrace();
                listener.onSyncFail(WalletErrorBuilder.fromException(e));
            }
        }

        private SyncDataResult fromMotifResponse(DEMotifResponse motifResponse) throws JSONException {
            return SyncDataResult.fromSuccessResponse(instrumentsToPurge, motifResponse);
        }

        @Override
        public void onError(IDEError ideError) {
            // Network errors are converted to wallet errors and passed on directly, with no retry.
            listener.onSyncFail(WalletErrorBuilder.fromIDEError(ideError));
        }
    }
}
