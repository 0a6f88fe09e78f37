package com.fenlenix.mwalletsdk.context;

import android.app.Application;

import com.fenlenix.mwalletsdk.database.DatabaseManager;
import com.fenlenix.mwalletsdk.network.INetworkManager;
import com.fenlenix.mwalletsdk.payment.PaymentManager;
import com.fenlenix.mwalletsdk.security.DeviceTokenProvider;
import com.fenlenix.mwalletsdk.security.WalletSecurityManager;
import com.fenlenix.mwalletsdk.services.AuthenticationService;
import com.fenlenix.mwalletsdk.services.CardService;
import com.fenlenix.mwalletsdk.services.NotificationService;
import com.fenlenix.mwalletsdk.services.PaymentService;
import com.fenlenix.mwalletsdk.services.WalletService;

/**
 * Context interface used to access the private services
 */
public interface MWalletSdkContext {
    /**
     * Returns the instance of {@link CardService}
     *
     * @return {@link CardService} instance
     */
    CardService getCardService();

    /**
     * Returns the instance of {@link DatabaseManager}
     *
     * @return {@link DatabaseManager} instance
     */
    public DatabaseManager getDatabaseManager();

    /**
     * Returns the instance of {@link PaymentManager}
     *
     * @return {@link PaymentManager} instance
     */
    public PaymentManager getPaymentManager();

    /**
     * Returns the instance of {@link NotificationService}
     *
     * @return {@link NotificationService} instance
     */
    public NotificationService getNotificationService();

    /**
     * Returns the instance of {@link INetworkManager}
     *
     * @return {@link INetworkManager} instance
     */
    public INetworkManager getNetworkManager();

    /**
     * Returns the instance of {@link DeviceTokenProvider}
     *
     * @return {@link DeviceTokenProvider} instance
     */
    public DeviceTokenProvider getDeviceTokenProvider();

    /**
     * Returns the instance of {@link WalletService}
     *
     * @return {@link WalletService} instance
     */
    public WalletService getWalletService();

    /**
     * Returns the instance of {@link Application}
     *
     * @return {@link Application} instance
     */
    public Application getApplication();

    /**
     * Returns {@link WalletSecurityManager} instance
     *
     * @return {@link WalletSecurityManager} instance
     */
    public WalletSecurityManager getSecurityManager();

    /**
     * Returns {@link PaymentService} instance
     *
     * @return {@link PaymentService} instance
     */
    public PaymentService getPaymentService();

    /**
     * Returns the instance of {@link AuthenticationService}
     *
     * @return {@link AuthenticationService} instance
     */
    public AuthenticationService getAuthenticationService();
}
