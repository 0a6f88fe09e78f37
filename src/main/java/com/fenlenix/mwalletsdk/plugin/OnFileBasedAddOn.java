/*
 * Base class for plugins that supply only an identifier and initialisation. It reports NO_SCHEME
 * as its scheme and returns null from every manager and service getter. Subclasses still implement
 * getPluginId and initialize, and they override any getter they can actually serve.
 */
package com.fenlenix.mwalletsdk.plugin;

import com.fenlenix.mwalletsdk.database.DatabaseHandler;
import com.fenlenix.mwalletsdk.notifications.NotificationManager;
import com.fenlenix.mwalletsdk.payment.PaymentManager;
import com.fenlenix.mwalletsdk.remote.RemotePaymentService;
import com.fenlenix.mwalletsdk.sync.SyncDataManager;

public abstract class OnFileBasedAddOn implements PaymentProviderPlugin {

    /**
     * This public sentinel lets callers recognise a plugin that declares no payment scheme.
     */
    public final static String NO_SCHEME = "NO_SCHEME";

    @Override
    public String getSchemeName() {
        return NO_SCHEME;
    }

    @Override
    public CardManager getCardManager() {
        // A null return means this add-on offers no card management, so callers must check for
        // null before use.
        return null;
    }

    @Override
    public NotificationManager getNotificationManager(){
       return null;
    }

    @Override
    public RemotePaymentService getRemotePaymentService() {
        return null;
    }

    @Override
    public DatabaseHandler getDatabaseHandler() {
        return null;
    }

    @Override
    public SyncDataManager getSyncDataManager() {
        return null;
    }

    @Override
    public WalletEventHandler getWalletEventHandler() {
        return null;
    }

    @Override
    public PaymentManager getPaymentManager() {
        return null;
    }
}
