/*
 * Routes incoming push notifications to whichever handler recognises them. Mastercard
 * remote-management messages are tried first: they arrive either straight from a configured sender
 * ID or wrapped in a Motif JSON under the "custom" extra, and their payload string goes to the
 * SDK's remote communication manager. Wallet token-update events come next: an active card gets
 * its credentials replenished, then its local status is synced through MCCardManager and a wallet
 * card event is fired. The sender IDs are resolved once in the constructor and compared against
 * every notification.
 */
package com.fenlenix.mcv2.paymentprovider.notification;

import android.os.Bundle;

import com.sylatix.mpsdk.componentinterface.Card;
import com.sylatix.mpsdk.componentinterface.CardManager;
import com.sylatix.mpsdk.componentinterface.database.state.CardState;
import com.fenlenix.de.utility.logging.impl.DELoggerFactory;
import com.fenlenix.mcv2.paymentprovider.card.MCCardManager;
import com.fenlenix.mcv2.paymentprovider.internal.MpSdk;
import com.fenlenix.mcv2.paymentprovider.utils.MasterCardConfig;
import com.fenlenix.mwalletsdk.configuration.MWalletConfiguration;
import com.fenlenix.mwalletsdk.events.MWalletEventManager;
import com.fenlenix.mwalletsdk.model.card.WalletCard;
import com.fenlenix.mwalletsdk.model.card.WalletCardStatus;
import com.fenlenix.mwalletsdk.notifications.InvalidWalletPushException;
import com.fenlenix.mwalletsdk.notifications.Notification;
import com.fenlenix.mwalletsdk.notifications.NotificationManager;
import com.fenlenix.mwalletsdk.notifications.NotificationType;

import org.json.JSONException;
import org.json.JSONObject;
import org.slf4j.Logger;

public class MCNotificationManager implements NotificationManager {

    private static final Logger LOGGER = DELoggerFactory.getLogger(MCNotificationManager.class);

    /**
     * Key of the notification extra that carries the JSON forwarded by Motif;
     * processAsRNSMessageFromMotif reads it.
     */
    public static final String MOTIF_NOTIFICATION_TAG = "custom";

    /**
     * Fallback sender IDs, used when the configuration gives a null or empty value.
     */
    private static final String MASTERCARD_PROD_SENDERID = "993764297204";
    private static final String MASTERCARD_MTF_SENDERID = "502118574555";
    private static final String MASTERCARD_RNS_MESSAGE_TAG = "payload";
    private static final String MOTIF_RNS_MDES_REMOTE_NOTIFICATION = "MDES_REMOTE_NOTIFICATION";
    private static final String MOTIF_TAG = "MOTIF";
    private static final String HCEWALLET_RNS_EVENT_TYPE_MC_VALUE = "MC_TOKEN_UPDATED";

    private final MCCardManager cardManager;
    /**
     * Both sender ID fields are set only by setUpMasterCardSenderIds, which falls back to the
     * defaults, so they are non-null after construction.
     */
    private String mcMtfSenderId;
    private String mcProdSenderId;

    public MCNotificationManager(MCCardManager cardManager, MWalletConfiguration configuration) {
        this.cardManager = cardManager;
        setUpMasterCardSenderIds(configuration);
    }

    private void setUpMasterCardSenderIds(MWalletConfiguration configuration){
        MasterCardConfig mcConfig = MasterCardConfig.with(configuration);
        mcMtfSenderId = mcConfig.getMtfSenderId();
        if (mcMtfSenderId == null || mcMtfSenderId.isEmpty()){
            // Default
            mcMtfSenderId = MASTERCARD_MTF_SENDERID;
        }
        mcProdSenderId = mcConfig.getProductionSenderId();
        if (mcProdSenderId == null || mcProdSenderId.isEmpty()){
            // Default
            mcProdSenderId = MASTERCARD_PROD_SENDERID;
        }
    }

    /**
     * process the received notifications
     *
     * @param notification the received notification to process
     *
     * @return the status of the notification
     */
    @Override
    public boolean processNotifications(Notification notification) throws InvalidWalletPushException {
        LOGGER.debug("processNotifications start...");

        // The Mastercard path is checked first, so a notification it claims never reaches the
        // wallet path. The RuntimeException thrown for a direct message without a payload is not
        // caught here and propagates to the caller.
        if (processMasterCardNotification(notification)) {
            LOGGER.debug("processMasterCardNotification complete");
            return true;
        }

        if (processWalletNotification(notification)) {
            LOGGER.debug("processWalletNotification complete");
            return true;
        }

        LOGGER.debug("processNotifications end without processing");

        return false;
    }

    private boolean processWalletNotification(Notification notification) throws InvalidWalletPushException {
        // Only WALLET notifications whose event type is exactly MC_TOKEN_UPDATED are consumed.
        // Anything else returns false, and processNotifications then reports the notification as
        // unprocessed.
        if (notification.getType() == NotificationType.WALLET && HCEWALLET_RNS_EVENT_TYPE_MC_VALUE.equals(notification.getEventType())) {
            WalletCard card = notification.getInstrument();
            WalletCardStatus status = card.getCardStatus();
            JSONObject instrument = notification.getInstrumentAsJSON();
            // The raw JSON status string drives updateCard. The parsed WalletCardStatus only
            // decides whether to replenish.
            String instrumentStatus = instrument.optString("status");

            // as soon as a card becomes ACTIVE, start replenish
            if (status == WalletCardStatus.Active) {
                // Replenishment is started before the local card status is updated. Its failures
                // are swallowed inside startReplenishForCard, so the update below still runs.
                startReplenishForCard(card.getTokenReference());
            }

            // update card status and data
            updateCard(card, instrumentStatus);
            return true;
        }

        return false;
    }

    private void startReplenishForCard(String tokenReferenceId) {
        try{
            if (tokenReferenceId == null || tokenReferenceId.isEmpty()) {
                LOGGER.error("startReplenishForCard with null or empty tokenReference");
                return;
            }

            CardManager cardManager = MpSdk.getInstance().getMcbp().getCardManager();
            // A token reference that the SDK card manager does not know yields null, and the card
            // is then skipped silently.
            Card card = cardManager.getCardById(tokenReferenceId);
            if (card != null) {
                if (card.getCardState() != CardState.ACTIVATED) {
                    // activate card for replenishes
                    cardManager.activateCard(card);
                }
                card.replenishCredentials();
            }
        }catch(Exception e){
            LOGGER.error("startReplenishForCard exception", e.getMessage(), e);
        }
    }

    private void updateCard(WalletCard card, String instrumentCardStatus) {
        LOGGER.debug("updateCard to {}", card);

        String instrumentID = card.getInstrumentId();
        // Status mapping: ACTIVE unblocks the card, SUSPENDED blocks it, and both refresh the card
        // data and fire a card-updated event. DELETED removes the local and digital card and fires
        // a card-deleted event. Comparisons are case-sensitive, so "active" or a missing status
        // only logs a warning and leaves the card untouched.
        if (instrumentCardStatus.equals("ACTIVE")) {
            cardManager.blockUnblockLocalAndDigitalCard(instrumentID, WalletCardStatus.Active);
            cardManager.updateCardData(instrumentID, card);
            MWalletEventManager.fireCardUpdated(instrumentID);
        } else if (instrumentCardStatus.equals("SUSPENDED")) {
            cardManager.blockUnblockLocalAndDigitalCard(instrumentID, WalletCardStatus.Blocked);
            cardManager.updateCardData(instrumentID, card);
            MWalletEventManager.fireCardUpdated(instrumentID);
        } else if (instrumentCardStatus.equals("DELETED")) {
            cardManager.deleteLocalAndDigitalCard(instrumentID);
            MWalletEventManager.fireCardDeleted(instrumentID);
        } else {
            LOGGER.warn("Update card status with unexpected status: {}", instrumentCardStatus);
        }
    }

    private boolean processMasterCardNotification(Notification notification) {
        String from = notification.getFrom();
        LOGGER.debug("From: {}", from);

        // Only OTHER-type notifications with a non-null sender qualify. A sender equal to one of
        // the configured IDs is treated as a direct Mastercard message; any other sender is
        // checked for a Motif wrapper.
        if (from != null && notification.getType() == NotificationType.OTHER) {
            if (isFromMastercardRemoteServices(from)) {
                // notification received from mastercard remote notification services

                return processAsDirectRSNMessage(notification);
            } else {
                return processAsRNSMessageFromMotif(notification);
            }
        }

        return false;
    }

    private boolean processAsDirectRSNMessage(Notification notification){
        Bundle extras = notification.getExtras();
        // Null extras return false, which lets processNotifications fall through to the wallet
        // path.
        if (extras == null) {
            LOGGER.warn("notification.getExtras() have a null extras");

            return false;
        }

        if (extras.containsKey(MASTERCARD_RNS_MESSAGE_TAG) == false) {
            LOGGER.error("notification.getExtras() doesn't contains payload: unexpected");
            throw new RuntimeException("invalid push notification format: payload is null");
        }

        try {
            String notificationData = extras.getString(MASTERCARD_RNS_MESSAGE_TAG);
            LOGGER.debug("Received MasterCard remote management notification: {}", notificationData);
            // handleMasterCardNotification catches its own exceptions, so once the payload is read
            // this branch returns true.
            handleMasterCardNotification(notificationData);
            return true;
        } catch (Exception e) {
            LOGGER.error("processMasterCardNotification error {}", e.getMessage(), e);
            return false;
        }
    }

    /**
     * The expected extra is a JSON string such as
     * {"sender":"MOTIF","notificationContent":"MDES_REMOTE_NOTIFICATION","payload":"..."}. Both
     * sender and content must match exactly for the notification to be claimed.
     */
    private boolean processAsRNSMessageFromMotif(Notification notification){
        // push notification from other sender so we must check further
        Bundle extras = notification.getExtras();
        if (extras == null) {
            // push notification not supported
            return false;
        }

        // is event forwarded by Motif
        String customData = extras.getString(MOTIF_NOTIFICATION_TAG);
        if (customData == null) {
            return false;
        }

        try {
            // Invalid JSON, or a missing sender or notificationContent key, raises JSONException.
            // That is caught below and returns false, so the wallet path gets a chance.
            JSONObject customDataAsJsonObject = new JSONObject(customData);
            String sender = customDataAsJsonObject.getString("sender");
            String notificationContent = customDataAsJsonObject.getString("notificationContent");
            LOGGER.debug("Motif Sender: {}, notificationContent : {}", sender, notificationContent);
            if (MOTIF_TAG.equals(sender)) {
                if (MOTIF_RNS_MDES_REMOTE_NOTIFICATION.equals(notificationContent)) {
                    LOGGER.debug("This is a motif notification from MDES: initialize processing ...");

                    try {
                        String notificationData = customDataAsJsonObject.getString(MASTERCARD_RNS_MESSAGE_TAG);
                        LOGGER.debug("Received MasterCard remote management notification: {}", notificationData);
                        handleMasterCardNotification(notificationData);
                        return true;
                    } catch (Exception e) {
                        LOGGER.error("processMasterCardNotification error {}", e.getMessage(), e);
                    }

                    // Once sender and content match, the result is true even if the payload key is
                    // absent and handling failed. The notification is therefore counted as
                    // consumed either way.
                    return true;
                }
            }
        } catch (JSONException e) {
            return false;
        }

        return false;
    }

    private void handleMasterCardNotification(String remoteNotificationData) {
        LOGGER.debug("handleMasterCardNotification  {}", remoteNotificationData);

        try {
            // Any SDK failure, including an MpSdk that is not ready, is logged and swallowed, so
            // callers cannot tell whether the payload was accepted.
            MpSdk.getInstance().getMcbp().getRemoteCommunicationManager().processNotificationData(remoteNotificationData);
        } catch (Exception e) {
            LOGGER.error("processMasterCardNotification error", e.getMessage(), e);
        }
    }

    private boolean isFromMastercardRemoteServices(String msgFrom) {
        // Exact string equality against either configured ID. A differently formatted sender value
        // will not match and goes to the Motif check instead.
        return mcMtfSenderId.equals(msgFrom) || mcProdSenderId.equals(msgFrom);
    }
}
