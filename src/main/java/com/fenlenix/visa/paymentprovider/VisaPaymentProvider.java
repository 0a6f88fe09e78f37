/*
 * Plugs Visa support into the wallet SDK. Creating an instance registers Motif error mappings and
 * a VisaDatabaseHandler. initialize starts VisaSDK, wraps the SDK network manager, sets up device
 * enrollment and builds the card, notification, payment and sync managers that the getters return;
 * until initialize runs, those getters return null. Wallet lifecycle events reach the provider
 * through the WalletEventHandler. Creation stores an enrollment flag and the user email as wallet
 * extra properties. Deletion and the V1-to-V2 migration reset and reinitialize VisaSDK. Failures
 * surface as RuntimeException.
 */
package com.fenlenix.visa.paymentprovider;

import com.fenlenix.de.motifconnector.nativekit.DEMotifResponse;
import com.fenlenix.de.utility.logging.impl.DELoggerFactory;
import com.fenlenix.mwalletsdk.MWallet;
import com.fenlenix.mwalletsdk.configuration.MWalletConfiguration;
import com.fenlenix.mwalletsdk.context.MWalletSdkContext;
import com.fenlenix.mwalletsdk.database.DatabaseHandler;
import com.fenlenix.mwalletsdk.database.compat.migrations.MigrationVersion;
import com.fenlenix.mwalletsdk.errors.IWalletError;
import com.fenlenix.mwalletsdk.errors.WalletErrorBuilder;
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
import com.fenlenix.visa.paymentprovider.card.VisaCardManager;
import com.fenlenix.visa.paymentprovider.data.VisaDatabaseHandler;
import com.fenlenix.visa.paymentprovider.data.VisaSyncDataManager;
import com.fenlenix.visa.paymentprovider.data.VisaWalletExtDictionary;
import com.fenlenix.visa.paymentprovider.error.VisaSDKInitException;
import com.fenlenix.visa.paymentprovider.internal.VisaDeviceEnrollManager;
import com.fenlenix.visa.paymentprovider.internal.VisaSDK;
import com.fenlenix.visa.paymentprovider.network.VisaNetworkManager;
import com.fenlenix.visa.paymentprovider.notification.VisaNotificationManager;
import com.fenlenix.visa.paymentprovider.payment.VisaPaymentManager;
import com.fenlenix.visa.paymentprovider.services.VisaReplenishmentDelegate;

import java.util.List;

import org.json.JSONObject;
import org.slf4j.Logger;

public class VisaPaymentProvider implements PaymentProviderPlugin {
    private static final Logger LOGGER = DELoggerFactory.getLogger(VisaPaymentProvider.class);

    public static final String VISA_SCHEME_NAME = "VISA";

    /**
     * Motif error codes that extendsErrorDictionary maps to wallet error codes.
     */
    public static final String MOTIF_VISA_SERVICE_EXCEPTION = "E:V_VISA_SERVICE_EXCEPTION";
    public static final String ERROR_VISA_SERVICE_DIGITIZATION_DECLINED = "E:VISA_SERVICE_DIGITIZATION_DECLINED";

    private VisaCardManager cardManager;
    /**
     * Built together with the provider, unlike the other managers; its instance initializer
     * registers the Visa wallet table columns.
     */
    private VisaDatabaseHandler databaseHandler = new VisaDatabaseHandler();
    private VisaPaymentManager paymentManager;
    private VisaNotificationManager notificationManager;
    private VisaSyncDataManager visaSyncDataManager;

    {
        // Instance initializer: it runs on every construction, so each new provider registers both
        // mappings again in the static WalletErrorBuilder.
        extendsErrorDictionary();
    }

    private void extendsErrorDictionary() {
        WalletErrorBuilder.addMotifErrorMapping(
                ERROR_VISA_SERVICE_DIGITIZATION_DECLINED,
                IWalletError.WalletErrorCode.DIGITIZATION_DECLINED
        );
        WalletErrorBuilder.addMotifErrorMapping(
                MOTIF_VISA_SERVICE_EXCEPTION,
                IWalletError.WalletErrorCode.NOT_AVAILABLE_AT_THE_MOMENT
        );
    }

    @Override
    public String getPluginId() {
        return "VISA_PAYMENT_PROVIDER";
    }

    @Override
    public void initialize(final MWalletConfiguration mWalletConfiguration, final MWalletSdkContext mWalletSdkContext) {
        LOGGER.debug("initialize VisaPaymentProvider");

        try {
            // A VisaSDKInitException is rethrown unchecked, so initialize stops before the network
            // manager or any other manager is created.
            VisaSDK.initialize(mWalletSdkContext.getApplication());
        } catch (VisaSDKInitException e) {
            LOGGER.error("Visa sdk init fail");
            throw new RuntimeException(e);
        }

        // One VisaNetworkManager is shared by device enrollment and the card manager.
        VisaNetworkManager visaNetworkManager = new VisaNetworkManager(mWalletSdkContext.getNetworkManager());

        VisaDeviceEnrollManager.initialize(mWalletSdkContext, visaNetworkManager);

        // cardManager must be built first, because the notification and sync managers built below
        // take it as a constructor argument.
        cardManager = new VisaCardManager(mWalletSdkContext, visaNetworkManager, mWalletConfiguration);
        notificationManager = new VisaNotificationManager(cardManager);
        paymentManager = new VisaPaymentManager(mWalletConfiguration);
        visaSyncDataManager = new VisaSyncDataManager(cardManager);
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
    public RemotePaymentService getRemotePaymentService() {
        // No remote payment service is provided for this scheme.
        return null;
    }

    @Override
    public NotificationManager getNotificationManager() {
        return notificationManager;
    }

    @Override
    public WalletEventHandler getWalletEventHandler() {
        // Each call returns a new anonymous handler that forwards events to this provider's
        // private methods.
        return new WalletEventHandler() {

            @Override
            public void onAfterWalletCreated(Wallet wallet, DEMotifResponse motifResponse, WalletCreateRequest request) {
                handleWalletCreated(wallet, motifResponse, request);
            }

            @Override
            public void onBeforeWalletCreate(WalletCreateRequest request, JSONObject customPartOfTheRequest) {

            }

            @Override
            public void onWalletDeleted(boolean deleteRegister) {
                handleWalletDeleted(deleteRegister);
            }

            @Override
            public void onWalletMigrated(List<MigrationVersion> migrations) {
                handleWalletMigration(migrations);
            }
        };
    }

    private void handleWalletMigration(List<MigrationVersion> migrationVersionList) {
        // Each SDK_V1_to_V2 entry in the list triggers one reinitialization, so a repeated entry
        // reinitializes twice; other versions are ignored.
        for (MigrationVersion version : migrationVersionList) {
            switch (version) {
                case SDK_V1_to_V2:
                    reinitVisaSDK();
            }
        }
    }

    private void handleWalletDeleted(boolean deleteRegister) {
        reinitVisaSDK();
    }

    private void handleWalletCreated(Wallet wallet, DEMotifResponse motifResponse, WalletCreateRequest request) {

        try {
            // A new wallet starts with enrollment flag 0, which VisaWalletUtils.isDeviceRegistered
            // reads as not registered.
            wallet.setExtraProperty(new ExtProperty<>(VisaWalletExtDictionary.IS_VISA_ENROLLED_KEY, Integer.class, 0));
            // The email is copied from the create request's parameter into the wallet, where
            // VisaWalletUtils.getUserEmail reads it back.
            String email = request.getParameterAsString(VisaWalletExtDictionary.USER_EMAIL_KEY);
            wallet.setExtraProperty(new ExtProperty<>(VisaWalletExtDictionary.USER_EMAIL_KEY, String.class, email));
        } catch (Exception e) {
            // Any failure from reading the parameter or setting either property propagates as an
            // unchecked exception.
            throw new RuntimeException(e);
        }

    }

    private void reinitVisaSDK() {
        // Uses the Application from MWallet's singleton instead of the SDK context passed to
        // initialize; a false result from resetAndReinit becomes a RuntimeException.
        if (!VisaSDK.getInstance().resetAndReinit(MWallet.getInstance().getApplication())) {
            throw new RuntimeException("Reset of VisaSDK fail");
        }
    }

    @Override
    public SyncDataManager getSyncDataManager() {
        return visaSyncDataManager;
    }

    public VisaReplenishmentDelegate getReplenishmentDelegate() {
        // The card manager also serves as the replenishment delegate, so this returns null before
        // initialize.
        return cardManager;
    }

    @Override
    public String getSchemeName() {
        return VISA_SCHEME_NAME;
    }

}
