package com.fenlenix.mwalletsdk.notifications;

/**
 * Chosen by Notification from notificationContent. Anything missing or unparsable counts as OTHER.
 */
public enum NotificationType {
    /**
     * Wallet notification (HCE_WALLET content)
     */
    WALLET,

    /**
     * Any other notification
     */
    OTHER
}
