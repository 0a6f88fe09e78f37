/*
 * Handles pushed wallet notifications for Visa cards by dispatching on the event type to one of
 * three handlers, all of which act through the shared VisaCardManager. Key status updates start a
 * replenishment whose outcome is reported through ReplenishmentSupport. Token updates map the
 * instrument's status string to unblock, block or delete, and card metadata updates replace the
 * stored card data. Each handler catches and logs its own exceptions, so processNotifications
 * returns true for any recognised event even when handling fails. It returns false for non-wallet
 * notifications and unknown event types.
 */
package com.fenlenix.visa.paymentprovider.notification;

import android.content.Context;

import com.fenlenix.de.utility.logging.impl.DELoggerFactory;
import com.fenlenix.mwalletsdk.MWallet;
import com.fenlenix.mwalletsdk.events.MWalletEventManager;
import com.fenlenix.mwalletsdk.model.card.WalletCard;
import com.fenlenix.mwalletsdk.model.card.WalletCardStatus;
import com.fenlenix.mwalletsdk.notifications.InvalidWalletPushException;
import com.fenlenix.mwalletsdk.notifications.Notification;
import com.fenlenix.mwalletsdk.notifications.NotificationManager;
import com.fenlenix.mwalletsdk.notifications.NotificationType;
import com.fenlenix.visa.paymentprovider.card.VisaCardManager;
import com.fenlenix.visa.paymentprovider.internal.VisaReplenishmentListener;
import com.fenlenix.visa.paymentprovider.internal.VisaSDK;
import com.fenlenix.visa.paymentprovider.services.ReplenishmentSupport;
import com.pelvinex.cbp.sdk.facade.data.TokenKey;

import org.json.JSONObject;
import org.slf4j.Logger;

/**
 *
 * Handles Visa Wallet Notifications
 *
 */
public class VisaNotificationManager implements NotificationManager {

  private static final Logger      LOGGER =                                         DELoggerFactory.getLogger(VisaNotificationManager.class);
  /**
   * These event type values are compared by exact equality against notification.getEventType() to
   * choose a handler.
   */
  private final static String      HCEWALLET_RNS_EVENT_TYPE_VISA_VALUE                = "VISA_TOKEN_UPDATED";
  private static final String      HCEWALLET_RNS_EVENT_TYPE_VISA_KEY_STATUS_UPDATED_VALUE = "VISA_KEY_STATUS_UPDATED";
  private static final String      HCEWALLET_RNS_EVENT_TYPE_VISA_CARD_METADATA_UPDATE = "VISA_CARD_METADATA_UPDATED";
  /**
   * Every card change made in this class, whether a data update, replenishment, status change or
   * deletion, goes through this one manager.
   */
  private final VisaCardManager cardManager;

  /**
   * Needed cardManager to call the blockUnblockCard or deleteCard methods
   * @param cardManager the cardManager instance
   */
  public VisaNotificationManager(VisaCardManager cardManager) {
    this.cardManager = cardManager;
  }

  @Override
  public boolean processNotifications(Notification notification) throws InvalidWalletPushException {
    LOGGER.debug("VisaNotificationManager {}", notification);

    // Only WALLET-type notifications are examined; returning false reports that this manager did
    // not handle the notification.
    if (notification.getType() != NotificationType.WALLET) { // not Wallet related notification
      return false;
    }

    // equals is called on the constants, so a null event type matches nothing and ends in the
    // final return false instead of throwing.
    if (HCEWALLET_RNS_EVENT_TYPE_VISA_KEY_STATUS_UPDATED_VALUE.equals(notification.getEventType())) {
      handleVisaTokenStatusUpdate(notification);
      return true;
      
    } else if (HCEWALLET_RNS_EVENT_TYPE_VISA_VALUE.equals(notification.getEventType())) {
      handleVisaUpdateCardStatus(notification);
      return true;
      
    } else if (HCEWALLET_RNS_EVENT_TYPE_VISA_CARD_METADATA_UPDATE.equals(notification.getEventType())) {
      handleVisaCardUpdate(notification);
      return true;
    }

    return false;
  }

  /**
   * Replaces the stored data for the notified instrument with the card carried in the
   * notification, keyed by that card's own instrumentId. A missing instrument becomes an exception
   * that the catch below logs.
   */
  private void handleVisaCardUpdate(Notification notification) {
    try {
      WalletCard newCard = notification.getInstrument();
      if (newCard == null) {
        throw new RuntimeException("instrument is null from notification");
      }
      cardManager.updateCardData(newCard.getInstrumentId(), newCard);
    } catch (Exception e) {
      LOGGER.error("handleVisaTokenStatusUpdate exception {} {}", e.getMessage(), e);
    }
  }

  /**
   * Handle token status update on DE
   * Replenishes the card when the notified instrument has a status
   *
   * @param notification
   */
  private void handleVisaTokenStatusUpdate(final Notification notification) {
    LOGGER.debug("handleVisaTokenStatusUpdate");
    try {
      final WalletCard walletCard = notification.getInstrument();
      if (walletCard == null) {
        throw new RuntimeException("instrument is null from notification");
      }
      // Only the presence of a status is checked, not its value, so any non-null status leads to
      // replenishment.
      if (walletCard.getCardStatus() == null) {
        throw new RuntimeException("instrument status is null from notification!");
      }
      replenishCard(walletCard);
    } catch (Exception e) {
      LOGGER.error("handleVisaTokenStatusUpdate exception {} {}", e.getMessage(), e);
    }
  }

  /**
   * Replenish the card
   *
   * @param walletCard
   */
  private void replenishCard(final WalletCard walletCard) {
    // Replenishment reports back asynchronously through the listener. On success the token key is
    // looked up from the tokenId the callback supplies; on failure it comes from the token
    // reference of the card captured from the notification.
    cardManager.replenishCard(walletCard.getInstrumentId(),
            new VisaReplenishmentListener() {

              @Override
              public void onReplenishmentDone(String instrumentId, String tokenId) {
                LOGGER.debug("onReplenishmentDone tokenId {}", tokenId);
                // Replenish success
                TokenKey tokenKey = VisaSDK.getInstance().getTokenKeyFromTokenID(tokenId);
                ReplenishmentSupport.sendNotification(getAppContext(), true, tokenKey);
              }

              @Override
              public void onReplenishmentFail(boolean sendNotificationToTA, String message) {
                LOGGER.debug("onReplenishmentFail tokenId {}: sendNotification {} , message {}", walletCard.getTokenReference(), sendNotificationToTA,
                        message);
                // A failure is reported only when the callback asks for it; otherwise it is only
                // logged.
                if (sendNotificationToTA) {
                  // Replenish failed, send notification to TA
                  TokenKey tokenKey = VisaSDK.getInstance().getTokenKeyFromTokenID(walletCard.getTokenReference());
                  ReplenishmentSupport.sendNotification(getAppContext(), false, tokenKey, message);
                }

              }
            });
  }

  private Context getAppContext() {
    // The context is fetched from the MWallet singleton on each call, so a callback gets the
    // application context as it stands when the callback runs.
    return MWallet.getInstance().getApplication().getApplicationContext();
  }

  /**
   * Method handling wallet notification updateCardStatus event
   * @param notification
   */
  private void handleVisaUpdateCardStatus(Notification notification) {
    LOGGER.debug("handleUpdateCardStatus");
    try {
      // The notification's instrument id serves as the instrumentId passed to the card manager and
      // to the fired events.
      String tokenReference = notification.getInstrumentId();

      JSONObject instrument = notification.getInstrumentAsJSON();
      // optString returns an empty string when "status" is absent, which matches no branch in
      // updateCardStatus and so changes nothing. A null instrument JSON throws here and is logged
      // by the catch.
      String status = instrument.optString("status");

      updateCardStatus(tokenReference, status);
    } catch (Exception e) {
      LOGGER.error("handleUpdateCardStatus exception", e.getMessage(), e);
    }
  }

  /**
   * Method to update card status in SDK
   * @param instrumentId
   * @param status
   */
  private void updateCardStatus(String instrumentId, String status) {
    LOGGER.debug("updateCardStatus instrumentId {} , newStatus {}", instrumentId, status);

    // Matching is exact and case-sensitive: "ACTIVE" unblocks, "SUSPENDED" blocks and "DELETED"
    // deletes, while a value such as "active" is only logged. Each branch fires its event after
    // the card manager call returns.
    if(status.equals("ACTIVE")) {
      /**
       * First we unblock the card
       */
      LOGGER.debug("Wallet notification -> unblock card: {}", instrumentId);
      cardManager.blockUnblockLocalAndDigitalCard(WalletCardStatus.Active, instrumentId);
      MWalletEventManager.fireCardUpdated(instrumentId);
      
    } else if (status.equals("SUSPENDED")) {
      /**
       * First we block the card
       */
      LOGGER.debug("Wallet notification -> block card: {}", instrumentId);
      cardManager.blockUnblockLocalAndDigitalCard(WalletCardStatus.Blocked, instrumentId);
      MWalletEventManager.fireCardUpdated(instrumentId);
      
    } else if (status.equals("DELETED")) {
      /**
       * First we delete/unenroll the card
       */
      LOGGER.debug("Wallet notification -> delete card: {}", instrumentId);
      cardManager.deleteLocalAndDigitalCard(instrumentId);
      // Deletion fires a card-deleted event, whereas the other two branches fire card-updated.
      MWalletEventManager.fireCardDeleted(instrumentId);
      
    } else {
      // Any other status changes no card and fires no event.
      LOGGER.debug("Cannot use the hce wallet notification");
    }
  }
}
