/*
 * Holds the SDK's internal services and hands them out through MWalletSdkContext. The nested
 * Builder collects each service through chained setters, and build copies them into a new context
 * made with the private constructor. After that the context only reads its fields. Any service the
 * builder never received stays null, and its getter returns null.
 */
package com.fenlenix.mwalletsdk.context.impl;

import android.app.Application;

import com.fenlenix.mwalletsdk.context.MWalletSdkContext;
import com.fenlenix.mwalletsdk.database.DatabaseManager;
import com.fenlenix.mwalletsdk.network.INetworkManager;
import com.fenlenix.mwalletsdk.payment.PaymentManager;
import com.fenlenix.mwalletsdk.payment.internal.InternalPaymentService;
import com.fenlenix.mwalletsdk.security.DeviceTokenProvider;
import com.fenlenix.mwalletsdk.security.WalletSecurityManager;
import com.fenlenix.mwalletsdk.services.AuthenticationService;
import com.fenlenix.mwalletsdk.services.CardService;
import com.fenlenix.mwalletsdk.services.NotificationService;
import com.fenlenix.mwalletsdk.services.PaymentService;
import com.fenlenix.mwalletsdk.services.WalletService;
import com.fenlenix.mwalletsdk.sync.WalletDataSyncService;

import java.lang.ref.WeakReference;

/**
 * Implementation of {@link MWalletSdkContext} used to access the private services
 */
public class WalletSdkContextImpl implements MWalletSdkContext {
    private DatabaseManager databaseManager;
    private InternalPaymentService paymentManager;
    private NotificationService notificationService;
    private INetworkManager networkManager;
    private DeviceTokenProvider deviceTokenProvider;
    private WalletService walletService;
    /**
     * Holds the Application only through a weak reference, so this context does not keep the
     * Application from being collected.
     */
    private WeakReference<Application> appReference;
    private WalletSecurityManager securityManager;
    private WalletDataSyncService walletDataSyncService;
    private AuthenticationService authenticationService;
    private CardService cardService;

    /**
     * Private so that a context can only be made through Builder.build, which fills in every
     * field.
     */
    private WalletSdkContextImpl() {
    }

    @Override
    public CardService getCardService() {
        return cardService;
    }

    @Override
    public DatabaseManager getDatabaseManager() {
        return this.databaseManager;
    }

    @Override
    public PaymentManager getPaymentManager() {
        // Returns the same InternalPaymentService object that getPaymentService returns. That
        // object serves as both the PaymentManager and the PaymentService view.
        return this.paymentManager;
    }

    @Override
    public NotificationService getNotificationService() {
        return this.notificationService;
    }

    @Override
    public INetworkManager getNetworkManager() {
        return this.networkManager;
    }

    @Override
    public DeviceTokenProvider getDeviceTokenProvider() {
        return this.deviceTokenProvider;
    }

    @Override
    public WalletService getWalletService() {
        return this.walletService;
    }

    @Override
    public Application getApplication() {
        // Returns null once the Application has been collected. If setApplication was never called
        // on the builder, appReference itself is null and this call throws NullPointerException.
        return this.appReference.get();
    }

    @Override
    public WalletSecurityManager getSecurityManager() {
        return this.securityManager;
    }

    @Override
    public PaymentService getPaymentService() {
        // Returns the same object as getPaymentManager, typed as PaymentService.
        return paymentManager;
    }

    /**
     * MWalletSdkContext does not declare this getter. Callers must hold a WalletSdkContextImpl to
     * reach it, and build returns only the interface type.
     */
    public WalletDataSyncService getDataSyncService() {
        return this.walletDataSyncService;
    }

    @Override
    public AuthenticationService getAuthenticationService() {
        return this.authenticationService;
    }

    public static final class Builder {
        private DatabaseManager databaseManager;
        private InternalPaymentService paymentManager;
        private NotificationService notificationService;
        private INetworkManager networkManager;
        private DeviceTokenProvider deviceTokenProvider;
        private WalletService walletService;
        private WeakReference<Application> appReference;
        private WalletSecurityManager securityManager;
        private AuthenticationService authenticationService;
        private WalletDataSyncService walletDataSyncService;
        private CardService cardService;

        /**
         * The DatabaseManager is the only service the constructor requires. Every other service is
         * optional and stays null unless its setter is called.
         */
        public Builder(DatabaseManager databaseManager) {
            this.databaseManager = databaseManager;
        }

        public Builder setCardService(CardService cardService) {
            this.cardService = cardService;
            return this;
        }

        /**
         * Replaces the DatabaseManager given to the constructor. The last value set is the one
         * build copies.
         */
        public Builder setDatabaseManager(DatabaseManager databaseManager) {
            this.databaseManager = databaseManager;
            return this;
        }

        public Builder setPaymentManager(InternalPaymentService paymentManager) {
            this.paymentManager = paymentManager;
            return this;
        }

        public Builder setNotificationService(NotificationService notificationService) {
            this.notificationService = notificationService;
            return this;
        }

        public Builder setNetworkManager(INetworkManager networkManager) {
            this.networkManager = networkManager;
            return this;
        }

        public Builder setDeviceTokenProvider(DeviceTokenProvider deviceTokenProvider) {
            this.deviceTokenProvider = deviceTokenProvider;
            return this;
        }

        public Builder setApplication(Application application) {
            // Wraps the Application in a new WeakReference on each call. Contexts built after this
            // call share that same reference object.
            this.appReference = new WeakReference<Application>(application);
            return this;
        }

        public Builder setWalletService(WalletService walletService) {
            this.walletService = walletService;
            return this;
        }

        public Builder setSecurityManager(WalletSecurityManager securityManager) {
            this.securityManager = securityManager;
            return this;
        }

        public Builder setWalletDataSyncService(WalletDataSyncService walletDataSyncService) {
            this.walletDataSyncService = walletDataSyncService;
            return this;
        }

        public Builder setAuthenticationService(AuthenticationService authenticationService) {
            this.authenticationService = authenticationService;
            return this;
        }

        /**
         * Each call makes a new context and copies the builder's current field values into it.
         * Setter calls made afterwards do not change contexts that were already built. The service
         * objects themselves are shared by reference, not copied. Nothing is validated here, so a
         * missing service shows up later as a null from its getter.
         */
        public MWalletSdkContext build() {
            WalletSdkContextImpl context = new WalletSdkContextImpl();

            context.cardService = this.cardService;
            context.databaseManager = this.databaseManager;
            context.paymentManager = this.paymentManager;
            context.notificationService = this.notificationService;
            context.networkManager = this.networkManager;
            context.deviceTokenProvider = this.deviceTokenProvider;
            context.walletService = this.walletService;
            context.securityManager = this.securityManager;
            context.walletDataSyncService = this.walletDataSyncService;
            context.authenticationService = this.authenticationService;
            // Copies the builder's reference object, not the Application itself. If setApplication
            // was never called, this stays null and getApplication throws.
            context.appReference = this.appReference;

            return context;
        }
    }
}
