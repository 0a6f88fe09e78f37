/*
 * Fans one notification out to the notification managers of all plugins from the plugin provider
 * and combines their answers. A WALLET notification that no plugin handled is an error, while an
 * unhandled OTHER notification just returns false.
 */
package com.fenlenix.mwalletsdk.notifications.impl;

import com.fenlenix.de.utility.logging.impl.DELoggerFactory;
import com.fenlenix.mwalletsdk.notifications.InvalidWalletPushException;
import com.fenlenix.mwalletsdk.notifications.Notification;
import com.fenlenix.mwalletsdk.notifications.NotificationManager;
import com.fenlenix.mwalletsdk.notifications.NotificationType;
import com.fenlenix.mwalletsdk.plugin.PaymentProviderPlugin;
import com.fenlenix.mwalletsdk.provider.MWalletPluginProvider;
import com.fenlenix.mwalletsdk.services.NotificationService;

import java.util.Iterator;

import org.slf4j.Logger;

public class CompositeNotificationManager implements NotificationManager,NotificationService {

    private final MWalletPluginProvider pluginProvider;
    private static final Logger LOGGER = DELoggerFactory.getLogger(CompositeNotificationManager.class);

    public CompositeNotificationManager(MWalletPluginProvider pluginProvider) {
        this.pluginProvider = pluginProvider;
    }

    @Override
    public boolean processNotifications(Notification notification) throws InvalidWalletPushException {
        LOGGER.debug("processNotification {}",notification);
        boolean processed = false;
        // The loop does not stop at the first success, so every plugin with a manager sees the
        // notification; an exception from one plugin ends the loop and propagates.
        for (Iterator<PaymentProviderPlugin> it = pluginProvider.providersIterator(); it.hasNext();) {
            PaymentProviderPlugin plugin = it.next();
            if (plugin.getNotificationManager() != null && plugin.getNotificationManager().processNotifications(notification))
                processed = true;
        }
        LOGGER.debug("processNotification completed. processed:{}",processed);
        // Example: no plugin returns true, so WALLET throws and OTHER returns false.
        if(notification.getType() == NotificationType.WALLET) {
            if (!processed)
                throw new InvalidWalletPushException("Wallet notification not processed");
            else return true;
        }
        else
            return processed;
    }
}
