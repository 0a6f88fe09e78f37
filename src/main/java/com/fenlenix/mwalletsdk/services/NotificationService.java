/*
 * Passes a single incoming Notification on for handling. Processing may throw
 * InvalidWalletPushException.
 */
package com.fenlenix.mwalletsdk.services;

import com.fenlenix.mwalletsdk.notifications.InvalidWalletPushException;
import com.fenlenix.mwalletsdk.notifications.Notification;

public interface NotificationService {
    boolean processNotifications(Notification notification) throws InvalidWalletPushException;
}
