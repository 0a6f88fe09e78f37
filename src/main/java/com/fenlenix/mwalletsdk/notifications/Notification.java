/*
 * Turns an incoming push message, given as a Bundle or a string map, into a Notification
 * classified as WALLET or OTHER. The static createNotification factories feed createByBundleData,
 * which parses the "custom" extra as JSON and marks the message WALLET only when its
 * notificationContent is HCE_WALLET; a missing value or bad JSON yields OTHER. For WALLET, the
 * constructor runs initAsWalletNotification, which requires the hcewallet object with a non-empty
 * walletId and eventType and throws otherwise. The instrument accessors then read the "instrument"
 * object inside hcewallet and turn any failure into InvalidWalletPushException.
 */
package com.fenlenix.mwalletsdk.notifications;

import android.os.Bundle;

import com.fenlenix.de.utility.logging.impl.DELoggerFactory;
import com.fenlenix.mwalletsdk.model.card.CardUtils;
import com.fenlenix.mwalletsdk.model.card.WalletCard;

import java.util.Map;

import org.json.JSONObject;
import org.slf4j.Logger;

public class Notification {

    /**
     * Key under which createNotification(String, Bundle) writes the sender into the caller's
     * bundle; the map-based factory does not add it.
     */
    public static final String FROM_TAG = "from";

    private static final Logger LOGGER = DELoggerFactory.getLogger(Notification.class);

    private NotificationType type;
    private String from;
    private JSONObject notification;
    private String eventType;
    /**
     * The hcewallet object inside the parsed message, set only for WALLET notifications; for OTHER
     * it stays null, so the instrument accessors fail and throw InvalidWalletPushException.
     */
    private JSONObject hceWalletNotification;
    private String walledId;
    private Bundle extras;

    private Notification(String from, Bundle extras, NotificationType type, JSONObject notificationJSON) throws InvalidWalletPushException {
        LOGGER.debug("Notification <init> from = {} ; extras = {}; type = {}; notificationJSON = {}", from, extras, type, notificationJSON);
        this.from = from;
        this.extras = extras;
        this.type = type;
        this.notification = notificationJSON;
        // notificationJSON is null for OTHER notifications, so parsing runs only for WALLET.
        if (type == NotificationType.WALLET)
            initAsWalletNotification();
    }


    private Notification(String from, Bundle extras, NotificationType type) throws InvalidWalletPushException {
        this(from, extras, type, null);
    }

    /**
     * The fields are assigned only after every check passes, so a thrown exception leaves them
     * unset and the constructor returns no Notification.
     */
    private void initAsWalletNotification() throws InvalidWalletPushException {
        LOGGER.debug("initAsWalletNotification: start parsing");
        final JSONObject hceWalletNotification = notification.optJSONObject(NotificationManager.HCEWALLET_RNS_OBJECT_TAG);
        if (hceWalletNotification == null)
            throw new InvalidWalletPushException("notification has invalid hcewallet");

        final String walletId = hceWalletNotification.optString(NotificationManager.HCEWALLET_RNS_WALLETID_TAG);


        // optString returns an empty string for an absent key, so the isEmpty test is what catches
        // a missing walletId.
        if (walletId == null || walletId.isEmpty())
            throw new InvalidWalletPushException("Missing wallet id from notification");

        final String eventType = hceWalletNotification.optString(NotificationManager.HCEWALLET_RNS_EVENTTYPE_TAG);
        if (eventType == null || eventType.isEmpty())
            throw new InvalidWalletPushException("Missing event type: don't know what to do");


        LOGGER.debug("initAsWalletNotification: walletId = {} ; eventType = {} ; hceWalletNotification = {}", walletId, eventType, notification);
        this.hceWalletNotification = hceWalletNotification;
        this.walledId = walletId;
        this.eventType = eventType;
    }

    public JSONObject getNotification() {
        return notification;
    }

    public NotificationType getType() {
        return type;
    }

    public String getEventType() {
        return eventType;
    }

    public Bundle getExtras() {
        return extras;
    }

    public String getWalledId() {
        return walledId;
    }

    /**
     * InvalidWalletPushException from the lookup is rethrown unchanged, while any other failure,
     * such as one from CardUtils.fromJSON, is wrapped with its message and cause.
     */
    public WalletCard getInstrument() throws InvalidWalletPushException {
        try {
            JSONObject instrumentJSON = getInstrumentAsJSON();
            if (instrumentJSON == null)
                return null;
            return CardUtils.fromJSON(instrumentJSON);
        } catch (InvalidWalletPushException e) {
            throw e;
        } catch (Exception ex) {
            throw new InvalidWalletPushException(ex.getMessage(), ex);
        }
    }

    public String getFrom() {
        return from;
    }

    /**
     * Yields an empty string when instrumentId is absent; a missing instrument object throws from
     * getInstrumentAsJSON instead.
     */
    public String getInstrumentId() throws InvalidWalletPushException {
        final JSONObject instrumentAsJSON = getInstrumentAsJSON();
        final String instr = instrumentAsJSON.optString(NotificationManager.HCEWALLET_RNS_INSTRUMENTID_TAG);
        return instr;
    }

    /**
     * getJSONObject throws when the key is missing or not an object, and for OTHER notifications
     * the null hceWalletNotification raises a NullPointerException; both are wrapped as
     * InvalidWalletPushException.
     */
    public JSONObject getInstrumentAsJSON() throws InvalidWalletPushException {
        try {
            return hceWalletNotification.getJSONObject(NotificationManager.HCEWALLET_RNS_INSTRUMENT_OBJECT_TAG);
        } catch (Exception ex) {
            throw new InvalidWalletPushException(ex.getMessage(), ex);
        }
    }

    /**
     * Reads the same instrument key as getInstrumentAsJSON, so both return the same object.
     */
    public JSONObject getWalletNotificationPayload() throws InvalidWalletPushException {
        try {
            return hceWalletNotification.getJSONObject(NotificationManager.HCEWALLET_RNS_INSTRUMENT_OBJECT_TAG);
        } catch (Exception ex) {
            throw new InvalidWalletPushException(ex.getMessage(), ex);
        }
    }

    /**
     * Checks the type first, so an OTHER notification fails with a clear message instead of
     * returning the null object.
     */
    public JSONObject getWalletNotification() throws InvalidWalletPushException {
        if (type != NotificationType.WALLET)
            throw new InvalidWalletPushException("type of the push != NotificationType.WALLET");
        return hceWalletNotification;
    }

    public static Notification createNotification(String from, Bundle data) throws InvalidWalletPushException {
        // Modifies the caller's bundle before parsing.
        data.putString(FROM_TAG, from);
        return createByBundleData(from, data);
    }

    public static Notification createNotification(String from, Map<String, String> data) throws InvalidWalletPushException {
        // A null map becomes an empty bundle, which then classifies as OTHER.
        return createByBundleData(from, bundleFromMap(data));
    }

    /**
     * Example: custom = {"notificationContent":"HCE_WALLET","hcewallet":{...}} gives WALLET, while
     * a missing extra, unparsable JSON or another content value gives OTHER.
     */
    private static Notification createByBundleData(String from, Bundle extras) throws InvalidWalletPushException {
        final JSONObject gluedJSON;
        try {
            final String message = extras.getString(NotificationManager.MOTIF_RNS_MESSAGE_TAG);
            if (message == null)
                return new Notification(from, extras, NotificationType.OTHER);
            gluedJSON = new JSONObject(message);

            final String messageType = gluedJSON.optString(NotificationManager.MOTIF_RNS_CONTENT_TAG);
            if (messageType == null || !messageType.equals(NotificationManager.HCEWALLET_RNS_CONTENT_TAG))
                return new Notification(from, extras, NotificationType.OTHER);
        } catch (Exception ignored) {
            // anything that cannot be parsed is treated as a non-wallet notification
            return new Notification(from, extras, NotificationType.OTHER);
        }
        // Created outside the try block, so InvalidWalletPushException from wallet validation
        // reaches the caller instead of falling back to OTHER.
        return new Notification(from, extras, NotificationType.WALLET, gluedJSON);
    }

    private static Bundle bundleFromMap(Map<String, String> map) {
        Bundle res = new Bundle();
        if (map != null)
            for (Map.Entry<String, String> entry : map.entrySet()) {
                res.putString(entry.getKey(), entry.getValue());
            }
        return res;
    }

    @Override
    public String toString() {
        final StringBuffer sb = new StringBuffer("Notification{");
        sb.append("extras=").append(extras);
        sb.append(", type=").append(type);
        sb.append(", from='").append(from).append('\'');
        sb.append(", notification=").append(notification);
        sb.append(", eventType='").append(eventType).append('\'');
        sb.append(", hceWalletNotification=").append(hceWalletNotification);
        sb.append(", walledId='").append(walledId).append('\'');
        sb.append('}');
        return sb.toString();
    }
}
