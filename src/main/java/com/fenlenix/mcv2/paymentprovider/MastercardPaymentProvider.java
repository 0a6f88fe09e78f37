/*
 * Implements the wallet SDK's payment-provider plugin for the Mastercard scheme. initialize builds
 * the card, payment, notification, sync and Masterpass managers, then starts the Mastercard
 * payment library and MPSDK; after that the getters return those instances. The card manager is
 * shared: the notification and sync managers receive it, and it is registered with the MpSdk
 * singleton as a card event listener. Wallet events reach the handler from getWalletEventHandler.
 * On creation, Mastercard identifiers from the response header are stored on the wallet; on
 * deletion, MCBP state is reset; on a V1-to-V2 migration, the MCBP database is deleted and the
 * library restarted. Before initialize, every getter returns null except the one for the database
 * handler.
 */
package com.fenlenix.mcv2.paymentprovider;

import android.database.sqlite.SQLiteDatabase;

import com.sylatix.mpsdk.implementation.MasterCardMobilePaymentLibraryInitializer;
import com.sylatix.mpsdk.interfaces.McbpInitializer;
import com.fenlenix.de.motifconnector.nativekit.DEMotifResponse;
import com.fenlenix.de.utility.logging.impl.DELoggerFactory;
import com.fenlenix.mcv2.paymentprovider.card.MCCardManager;
import com.fenlenix.mcv2.paymentprovider.data.MCDatabaseHandler;
import com.fenlenix.mcv2.paymentprovider.data.MCSyncDataManager;
import com.fenlenix.mcv2.paymentprovider.device.DeviceEnrollManager;
import com.fenlenix.mcv2.paymentprovider.internal.MPSDKInitializer;
import com.fenlenix.mcv2.paymentprovider.internal.MpSdk;
import com.fenlenix.mcv2.paymentprovider.network.MCNetworkManager;
import com.fenlenix.mcv2.paymentprovider.notification.MCNotificationManager;
import com.fenlenix.mcv2.paymentprovider.payment.MCPaymentManager;
import com.fenlenix.mcv2.paymentprovider.remote.MasterpassService;
import com.fenlenix.mcv2.paymentprovider.remote.impl.MasterpassServiceImpl;
import com.fenlenix.mwalletsdk.MWallet;
import com.fenlenix.mwalletsdk.configuration.MWalletConfiguration;
import com.fenlenix.mwalletsdk.context.MWalletSdkContext;
import com.fenlenix.mwalletsdk.database.DatabaseHandler;
import com.fenlenix.mwalletsdk.database.compat.migrations.MigrationVersion;
import com.fenlenix.mwalletsdk.database.error.WalletDatabaseException;
import com.fenlenix.mwalletsdk.errors.WalletErrorBuilder;
import com.fenlenix.mwalletsdk.errors.WalletNotFoundException;
import com.fenlenix.mwalletsdk.model.ExtProperty;
import com.fenlenix.mwalletsdk.model.wallet.Wallet;
import com.fenlenix.mwalletsdk.model.wallet.WalletCreateRequest;
import com.fenlenix.mwalletsdk.notifications.NotificationManager;
import com.fenlenix.mwalletsdk.payment.PaymentManager;
import com.fenlenix.mwalletsdk.plugin.CardManager;
import com.fenlenix.mwalletsdk.plugin.PaymentProviderPlugin;
import com.fenlenix.mwalletsdk.plugin.WalletEventHandler;
import com.fenlenix.mwalletsdk.remote.RemotePaymentService;
import com.fenlenix.mwalletsdk.sync.SyncDataManager;

import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;
import org.slf4j.Logger;

/**
 * Provides access to card management, payment and other managers for
 * Mastercard-type cards.
 *
 * Use only to create a payment plugin for MWallet SDK.
 */
public class MastercardPaymentProvider implements PaymentProviderPlugin, MastercardPluginApi {

    /**
     * Obtained once when the class loads; if DELoggerFactory has not been initialised by then,
     * this stays the no-op logger for the life of the class.
     */
    private static final Logger LOGGER = DELoggerFactory.getLogger(MastercardPaymentProvider.class);

    public static final String MASTERCARD_SCHEME = "MASTERCARD";
    private static final String MCV2_PAYMENT_PROVIDER = "MCV2PaymentProvider";

    private MCCardManager cardManager;
    private MCPaymentManager paymentManager;
    private MasterpassService masterpassService;
    private MCNotificationManager notificationManager;
    private MCSyncDataManager syncDataManager;

    private final MCDatabaseHandler databaseHandler;
    private MPSDKInitializer sdkInitializer;


    /**
     * Create an instance of this class.
     * The Mastercard connector provides access to card management, payment and
     * other managers for Mastercard-type cards.
     *
     * To be used only to create a payment plugin for MWallet SDK.
     *
     * @see : {@link PaymentProviderPlugin}
     */
    public MastercardPaymentProvider() {
        LOGGER.debug("MastercardPaymentProvider constructor");
        // Created in the constructor, so the database handler is available before initialize runs.
        databaseHandler = new MCDatabaseHandler();
    }

    @Override
    public void initialize(final MWalletConfiguration walletConfiguration, final MWalletSdkContext walletSdkContext) {
        LOGGER.debug("initialize start");

        // A single wrapper around the SDK network manager is shared by device enrolment, the card
        // manager and the Masterpass service.
        final MCNetworkManager networkManager = new MCNetworkManager(walletSdkContext.getNetworkManager());
        // Sets up the static device enrolment singleton that setWalletPushToken later reaches
        // through getInstance.
        DeviceEnrollManager.initialize(walletSdkContext, networkManager, walletConfiguration);
        cardManager = new MCCardManager(walletSdkContext.getDatabaseManager(), networkManager, walletConfiguration);
        paymentManager = new MCPaymentManager();
        // The notification and sync managers take the card manager, so it has to be built first.
        notificationManager = new MCNotificationManager(cardManager, walletConfiguration);
        syncDataManager = new MCSyncDataManager(cardManager);

        // Library start-up comes after the managers exist, because it ends by registering
        // cardManager as a listener.
        init(walletSdkContext, walletConfiguration);

        initMasterpassService(walletSdkContext, networkManager);

        LOGGER.debug("initialize end");
    }

    private void init(final MWalletSdkContext walletSdkContext, final MWalletConfiguration walletConfiguration) {
        LOGGER.debug("init");

        initMasterCardSDK(walletSdkContext, walletConfiguration);
    }

    private void initMasterCardSDK(final MWalletSdkContext walletSdkContext, final MWalletConfiguration walletConfiguration) {
        // Initialises the payment library for the host application and passes its MCBP initializer
        // on to MPSDK; the V1-to-V2 migration runs this path again.
        final McbpInitializer mcbpInitializer =
                MasterCardMobilePaymentLibraryInitializer.INSTANCE
                        .forApplication(walletSdkContext.getApplication())
                        .initialize()
                        .getMcbpInitializer();

        initMpSdk(mcbpInitializer, walletSdkContext, walletConfiguration);
    }

    /**
     * Initialize MPSDK
     */
    private void initMpSdk(final McbpInitializer mcbpInitializer,
                           final MWalletSdkContext walletSdkContext,
                           final MWalletConfiguration configuration) {
        LOGGER.debug("initMpSdk");
        // Keeps a fresh initializer from the overridable factory method, so a subclass can supply
        // a different MPSDKInitializer.
        sdkInitializer = getInitializer();
        sdkInitializer.initialize(mcbpInitializer, walletSdkContext, configuration);
        // Registers cardManager with the MpSdk singleton; each run of initMasterCardSDK, including
        // the migration restart, registers it again.
        addListeners();
    }

    protected MPSDKInitializer getInitializer() {
        return new MPSDKInitializer();
    }

    private void initMasterpassService(MWalletSdkContext context, MCNetworkManager mcNetworkManager) {
        // The same instance serves as both the remote payment service and the Masterpass service.
        this.masterpassService = new MasterpassServiceImpl(context, mcNetworkManager);
    }

    private void addListeners() {
        LOGGER.debug("Add listeners");
        MpSdk.getInstance().addCardEventListener(cardManager);
    }

    @Override
    public CardManager getCardManager() {
        return cardManager;
    }

    @Override
    public DatabaseHandler getDatabaseHandler() {
        return databaseHandler;
    }

    @Override
    public PaymentManager getPaymentManager() {
        return paymentManager;
    }

    @Override
    public NotificationManager getNotificationManager() {
        return notificationManager;
    }

    @Override
    public WalletEventHandler getWalletEventHandler() {
        // Each call returns a new handler, and its callbacks delegate to the private handle
        // methods below.
        return new WalletEventHandler() {
            @Override
            public void onBeforeWalletCreate(WalletCreateRequest walletCreateRequest,
                                             JSONObject requestHeader) {
                // do nothing
            }

            @Override
            public void onAfterWalletCreated(Wallet wallet,
                                             DEMotifResponse motifResponse,
                                             WalletCreateRequest walletCreateRequest) {
                LOGGER.debug("onAfterWalletCreated");
                handleOnAfterWalletCreated(wallet, motifResponse, walletCreateRequest);
            }

            @Override
            public void onWalletDeleted(boolean isLocalDelete) {
                LOGGER.debug("onWalletDeleted onlyLocal:{}", isLocalDelete);
                handleOnWalletDeleted(isLocalDelete);
            }

            @Override
            public void onWalletMigrated(List<MigrationVersion> migrations) {
                handleWalletMigration (migrations);
            }
        };
    }

    private void handleWalletMigration (final List<MigrationVersion> migrationVersions) {
        // Migrations are handled in list order; only SDK_V1_to_V2 does any work, while other
        // versions and an empty list do nothing.
        for (final MigrationVersion migrationVersion : migrationVersions) {
            LOGGER.debug("handleWalletMigration: {}", migrationVersion.toString());
            switch (migrationVersion) {
                case SDK_V1_to_V2:
                    handleSDKMigrationV1ToV2();
                    break;
                default:
                    break;
            }
        }
    }

    private void handleSDKMigrationV1ToV2() {
        LOGGER.debug("handleSDKMigrationV1ToV2: deleteDatabase start");
        // Deletes the MCBP database file from the application's database directory before the
        // restart, so the restarted library does not open the old file.
        SQLiteDatabase.deleteDatabase(
                MWallet.getInstance().getSdkContext().getApplication().getDatabasePath("MCBP.db"));

        LOGGER.debug("handleSDKMigrationV1ToV2: reinitMastercardSDK");
        // Uses the context and configuration of the MWallet singleton, not the ones passed to
        // initialize.
        initMasterCardSDK(MWallet.getInstance().getSdkContext(), MWallet.getConfiguration());
        LOGGER.debug("handleSDKMigrationV1ToV2: reinit done");
    }

    private void handleOnWalletDeleted(boolean onlyLocal) {
        try {
            LOGGER.debug("handleOnWalletDeleted: resetToUninitializedState start");
            // Resets the MCBP library to its uninitialized state.
            MpSdk.getInstance().getMcbp().resetToUninitializedState();
            LOGGER.debug("handleOnWalletDeleted: resetToUninitializedState done");
        } catch (Exception e) {
            LOGGER.error("handleOnWalletDeleted exeption: {}", e.getMessage(), e);
        }
    }

    private void handleOnAfterWalletCreated(Wallet wallet,
                                            DEMotifResponse motifResponse,
                                            WalletCreateRequest walletCreateRequest) {
        try {
            // getString throws JSONException when a key is missing; for example, a header without
            // paymentAppInstanceId stops the method before anything is set on the wallet.
            String appInstanceId = motifResponse.getHeader().getString("paymentAppInstanceId");
            String appProviderId = motifResponse.getHeader().getString("mcPaymentAppProviderId");
            LOGGER.debug("paymentAppInstanceId : {} mcPaymentAppProviderId: {}; ", appInstanceId, appProviderId);

            ExtProperty appInstanceIdProperty = new ExtProperty<>("MC_PaymentAppInstanceId", String.class, appInstanceId);
            ExtProperty appProviderIdProperty = new ExtProperty<>("MC_PaymentAppProviderId", String.class, appProviderId);

            LOGGER.debug("attach appInstanceId as ExtProperty : {}", appInstanceIdProperty);
            LOGGER.debug("attach appProviderId as ExtProperty : {}", appProviderIdProperty);

            wallet.setExtraProperty(appInstanceIdProperty);
            wallet.setExtraProperty(appProviderIdProperty);

        } catch (JSONException e) {
            LOGGER.error("Exception in handleOnAfterWalletCreated: ", e.getMessage(), e);
            // The JSON failure is rethrown unchecked, so it propagates out of onAfterWalletCreated
            // to whoever invoked the event handler.
            throw new RuntimeException(e);
        }
    }

    @Override
    public void setWalletPushToken(String pushToken, DeviceEnrollManager.DeviceEnrollListener deviceEnrollListener) {
        LOGGER.debug("setWalletPushToken {}", pushToken);

        try {
            DeviceEnrollManager.getInstance().setRnsId(pushToken, deviceEnrollListener);
        } catch (WalletNotFoundException | WalletDatabaseException e) {
            // A missing wallet or a database error is turned into a wallet error and passed to
            // onEnrollFail rather than thrown; other exceptions still propagate to the caller.
            deviceEnrollListener.onEnrollFail(WalletErrorBuilder.fromException(e));
        }
    }

    @Override
    public RemotePaymentService getRemotePaymentService() {
        return masterpassService;
    }

    @Override
    public SyncDataManager getSyncDataManager() {
        return syncDataManager;
    }

    @Override
    public MasterpassService getMasterpassService() {
        return masterpassService;
    }

    @Override
    public String getPluginId() {
        return MCV2_PAYMENT_PROVIDER;
    }

    @Override
    public String getSchemeName() {
        return MASTERCARD_SCHEME;
    }
}
