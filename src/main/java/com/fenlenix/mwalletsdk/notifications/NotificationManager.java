package com.fenlenix.mwalletsdk.notifications;

/**
 * Push layout: "custom" holds a JSON string, its notificationContent must be HCE_WALLET, and its
 * hcewallet object carries walletId, eventType and instrument.
 */
public interface NotificationManager {


    /** This is the top level tag that holds the push message json*/
    String MOTIF_RNS_MESSAGE_TAG = "custom";

    /** This is the second level tag that tells the type of the message*/
    String MOTIF_RNS_CONTENT_TAG = "notificationContent";
    /** This is the second level tag value for the the hce messages*/
    String HCEWALLET_RNS_CONTENT_TAG = "HCE_WALLET";

    /** This is the third level tag that In HCE messages, wraps walletId, eventType, instrument etc.*/
    String HCEWALLET_RNS_OBJECT_TAG = "hcewallet";

    String HCEWALLET_RNS_PAYLOAD_OBJECT_TAG = "payload";

    /** this is the tag of the instrument inside the hcewallet object. It contains the card's object*/
    String HCEWALLET_RNS_INSTRUMENT_OBJECT_TAG = "instrument";

    String HCEWALLET_RNS_WALLETID_TAG = "walletId";

    String HCEWALLET_RNS_STATUS_TAG = "status";

    /** Here are the value status and event type that we can receive */
    String HCEWALLET_RNS_STATUS_ACTIVE_VALUE    = "ACTIVE";
    String HCEWALLET_RNS_STATUS_SUSPENDED_VALUE = "SUSPENDED";
    String HCEWALLET_RNS_STATUS_DELETED_VALUE   = "DELETED";
    String HCEWALLET_RNS_EVENT_TYPE_MC_VALUE        = "MC_TOKEN_UPDATED";

    String HCEWALLET_RNS_EVENTTYPE_TAG = "eventType";

    String HCEWALLET_RNS_INSTRUMENTID_TAG = "instrumentId";

    /**
     * Returns whether this manager handled the notification.
     */
    boolean processNotifications(Notification notification) throws InvalidWalletPushException;

}
