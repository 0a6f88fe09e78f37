/*
 * Contract that each payment provider plugin implements. A plugin identifies itself, is
 * initialised with a configuration and the SDK context, and names its payment scheme. It also
 * hands out the managers and services it supports.
 */
package com.fenlenix.mwalletsdk.plugin;

import com.fenlenix.mwalletsdk.configuration.MWalletConfiguration;
import com.fenlenix.mwalletsdk.context.MWalletSdkContext;
import com.fenlenix.mwalletsdk.database.DatabaseHandler;
import com.fenlenix.mwalletsdk.notifications.NotificationManager;
import com.fenlenix.mwalletsdk.payment.PaymentManager;
import com.fenlenix.mwalletsdk.remote.RemotePaymentService;
import com.fenlenix.mwalletsdk.sync.SyncDataManager;

public interface PaymentProviderPlugin {

    /**
     * Plugin unique identifier.
     */
    String getPluginId();

    /**
     * Initialise the plugin.
     */
    void initialize(MWalletConfiguration pluginConfiguration, MWalletSdkContext sdkContext);

    /**
     * Payment scheme name.
     */
    String getSchemeName();

    /* Managers and services */
    CardManager getCardManager();
    /**
     * Any of these getters may return null, as OnFileBasedAddOn does for all of them.
     */
    DatabaseHandler getDatabaseHandler();
    RemotePaymentService getRemotePaymentService();
    SyncDataManager getSyncDataManager();
    /**
     * Returns the handler that receives the wallet lifecycle callbacks.
     */
    WalletEventHandler getWalletEventHandler();
    NotificationManager getNotificationManager();
    PaymentManager getPaymentManager();
}
