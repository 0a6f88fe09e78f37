/*
 * Builds SDK events and broadcasts them inside the app through LocalBroadcastManager.
 * attachToApplication has to run first: until it does, and again once the Application has been
 * garbage-collected, sends are silently dropped. Each fire* helper creates an event of a category,
 * whose action is one of the ACTION_ strings, sets its "event" type and payload extras under the
 * PARAM_ keys, and sends it asynchronously with sendEvent. Receivers turn an Intent back into an
 * event with fromIntent and read the same keys.
 */
package com.fenlenix.mwalletsdk.events;

import android.app.Application;
import android.content.Intent;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.fenlenix.mwalletsdk.errors.IWalletError;
import com.fenlenix.mwalletsdk.events.impl.DefaultWalletEvent;
import com.fenlenix.mwalletsdk.model.card.WalletCard;
import com.fenlenix.mwalletsdk.model.card.WalletCardStatus;
import com.fenlenix.mwalletsdk.payment.PaymentFailStatus;

import java.lang.ref.WeakReference;

public class MWalletEventManager {

    /**
     * These strings are the category names in MWalletEventCategory, so they double as the Intent
     * actions that receivers filter on.
     */
    public static final String ACTION_PAYMENT_MWALLET = "ACTION_PAYMENT_MWALLET";
    public static final String ACTION_CARDS_MWALLET = "ACTION_CARDS_MWALLET";
    public static final String ACTION_WALLET_MWALLET = "ACTION_WALLET_MWALLET";
    public static final String ACTION_ERROR_MWALLET = "ACTION_ERROR_MWALLET";
    public static final String ACTION_OTHER_MWALLET = "ACTION_OTHER_MWALLET";

    /**
     * Extra keys. The "event" extra holds one of the PARAM_EVENT_ type values below.
     */
    public static final String PARAM_EVENT = "event";
    public static final String PARAM_CURRENT = "current_card_used";
    public static final String PARAM_INSTRUMENT_ID = "instrumentId";

    public static final String PARAM_EVENT_WALLET_CREATED = "wallet_created";
    public static final String PARAM_EVENT_WALLET_DELETED = "wallet_deleted";
    public static final String PARAM_EVENT_ERROR = "error_event";

    public static final String PARAM_EVENT_PAYMENT_STARTED = "payment_started";
    public static final String PARAM_EVENT_PAYMENT_SUCCESS = "payment_successful";
    public static final String PARAM_EVENT_PAYMENT_FAILED = "payment_failed";
    /**
     * The payment-failed and card-updated status keys are both "status". They do not clash because
     * they travel in different categories.
     */
    public static final String PARAM_EVENT_PAYMENT_FAILED_STATUS = "status";

    public static final String PARAM_EVENT_CARDS_CARD_ADDED = "card_added";
    public static final String PARAM_EVENT_CARDS_CARD_UPDATED = "card_updated";
    public static final String PARAM_EVENT_CARDS_CARD_TOKEN_UPDATED = "card_token_updated";
    public static final String PARAM_EVENT_CARDS_CARD_DELETED = "card_deleted";
    public static final String PARAM_EVENT_CARDS_CARD_UPDATED_STATUS = "status";

    public static final String PARAM_EVENT_ERROR_ERROR_CODE = "error_code";
    public static final String PARAM_EVENT_ERROR_ERROR_MESSAGE = "error_message";


    /**
     * A weak reference, so the Application is never kept alive by this class.
     */
    private static WeakReference<Application> appReference;

    /**
     * Calling it again replaces the previously attached Application.
     */
    public static void attachToApplication(@NonNull Application application) {
        appReference = new WeakReference<>(application);
    }

    /**
     * Both guards return quietly: before attachment the reference is null, and later get() returns
     * null once the Application has been collected. sendBroadcast queues the Intent and delivers
     * it to receivers on the main thread later.
     */
    public static void sendEvent(@NonNull MWalletEvent event) {
        // not attached to an application yet
        if (appReference == null) return;

        Application application = appReference.get();

        if (application == null) return;

        LocalBroadcastManager.getInstance(application).sendBroadcast(event.asIntent());
    }

    /**
     * Same guards as sendEvent. sendBroadcastSync runs any matching receivers before it returns.
     */
    public static void sendEventSync(@NonNull MWalletEvent event) {
        // not attached to an application yet
        if (appReference == null) return;

        Application application = appReference.get();

        if (application == null) return;

        LocalBroadcastManager.getInstance(application).sendBroadcastSync(event.asIntent());
    }

    /**
     * Gives a bare event that has a category and no extras.
     */
    public static MWalletEvent createEvent(MWalletEventCategory category) {
        return new DefaultWalletEvent(category);
    }

    /**
     * Adds the instrument id and the masked PAN, under the key "current_card_used". The String-id
     * overloads set only the instrument id.
     */
    private static void addCardData(@NonNull MWalletEvent event, @NonNull WalletCard card) {
        event.putExtra(PARAM_INSTRUMENT_ID, card.getInstrumentId());
        event.putExtra(PARAM_CURRENT, card.getDigitizedMaskedPan());
    }

    /**
     * A null type leaves out the "event" extra altogether, so receivers have to handle it being
     * absent.
     */
    private static void addEventType(@NonNull MWalletEvent event, @Nullable @SuppressWarnings("SameParameterValue") String type) {
        if (type != null) {
            event.putExtra(PARAM_EVENT, type);
        }
    }

    @NonNull
    public static MWalletEvent createPaymentEvent() {
        return createEvent(MWalletEventCategory.PAYMENT);
    }

    /**
     * Builds a payment event from a card, so it carries both the card's instrument id and its
     * masked PAN.
     */
    @SuppressWarnings("SameParameterValue")
    @NonNull
    public static MWalletEvent createPaymentEvent(@NonNull WalletCard card, @Nullable String type) {
        MWalletEvent event = createEvent(MWalletEventCategory.PAYMENT);
        addCardData(event, card);
        addEventType(event, type);

        return event;
    }

    /**
     * Builds a payment event that carries only the instrument id.
     */
    @NonNull
    public static MWalletEvent createPaymentEvent(@NonNull String instrumentId, @Nullable String type) {
        MWalletEvent event = createEvent(MWalletEventCategory.PAYMENT);
        event.putExtra(PARAM_INSTRUMENT_ID, instrumentId);
        addEventType(event, type);

        return event;
    }

    /**
     * Builds a card event from a card, adding the instrument id, the masked PAN and the optional
     * event type.
     */
    @NonNull
    public static MWalletEvent createCardEvent(@NonNull WalletCard card, @Nullable String type) {
        MWalletEvent event = createEvent(MWalletEventCategory.CARD);
        addCardData(event, card);
        addEventType(event, type);

        return event;
    }

    /**
     * The card fire* helpers use this overload, so their events carry only the instrument id and
     * the type.
     */
    @NonNull
    public static MWalletEvent createCardEvent(@NonNull String instrumentId, @Nullable String type) {
        MWalletEvent event = createEvent(MWalletEventCategory.CARD);
        event.putExtra(PARAM_INSTRUMENT_ID, instrumentId);
        addEventType(event, type);

        return event;
    }

    @NonNull
    public static MWalletEvent createWalletEvent() {
        return createEvent(MWalletEventCategory.WALLET);
    }

    @NonNull
    public static MWalletEvent createErrorEvent() {
        return createEvent(MWalletEventCategory.ERROR);
    }

    /**
     * Builds an error event and sets its type only when one is given.
     */
    @NonNull
    public static MWalletEvent createErrorEvent(@Nullable String type) {
        MWalletEvent event = createErrorEvent();
        addEventType(event, type);

        return event;
    }

    public static void fireCardAdded(@NonNull String instrumentId) {
        sendEvent(createCardEvent(instrumentId, PARAM_EVENT_CARDS_CARD_ADDED));
    }

    public static void fireCardUpdated(@NonNull String instrumentId) {
        sendEvent(createCardEvent(instrumentId, PARAM_EVENT_CARDS_CARD_UPDATED));
    }

    /**
     * Adds the status as its toString text under "status" on top of the usual card-updated event.
     */
    public static void fireCardUpdated(@NonNull String instrumentId, @NonNull WalletCardStatus cardStatus) {
        MWalletEvent event = createCardEvent(instrumentId, PARAM_EVENT_CARDS_CARD_UPDATED);
        event.putExtra(PARAM_EVENT_CARDS_CARD_UPDATED_STATUS, cardStatus.toString());
        sendEvent(event);
    }

    public static void fireCardTokenUpdated(@NonNull String instrumentId) {
        sendEvent(createCardEvent(instrumentId, PARAM_EVENT_CARDS_CARD_TOKEN_UPDATED));
    }

    public static void fireCardDeleted(@NonNull String instrumentId) {
        sendEvent(createCardEvent(instrumentId, PARAM_EVENT_CARDS_CARD_DELETED));
    }

    public static void firePaymentStarted(@NonNull String instrumentId) {
        sendEvent(createPaymentEvent(instrumentId, PARAM_EVENT_PAYMENT_STARTED));
    }

    /**
     * Sends a payment event of type "payment_successful" for the given instrument id.
     */
    public static void firePaymentSuccessfull(@NonNull String instrumentId) {
        sendEvent(createPaymentEvent(instrumentId, PARAM_EVENT_PAYMENT_SUCCESS));
    }

    /**
     * Sends a payment-failed event with the status set to UNKNOWN.
     */
    public static void firePaymentFailed(@NonNull String instrumentId) {
        firePaymentFailed(instrumentId, PaymentFailStatus.UNKNOWN);
    }

    /**
     * A null status falls back to UNKNOWN's code, so a failed-payment event always contains a
     * status extra.
     */
    public static void firePaymentFailed(@NonNull String instrumentId, @Nullable PaymentFailStatus status) {
        MWalletEvent event = createPaymentEvent(instrumentId, PARAM_EVENT_PAYMENT_FAILED);
        event.putExtra(PARAM_EVENT_PAYMENT_FAILED_STATUS, status == null ? PaymentFailStatus.UNKNOWN.getCode() : status.getCode());
        sendEvent(event);
    }

    /**
     * Used when no card is known: the event has a type and a status but no instrument id extra.
     */
    public static void firePaymentFailed(@Nullable PaymentFailStatus status) {
        MWalletEvent event = createPaymentEvent();
        addEventType(event, PARAM_EVENT_PAYMENT_FAILED);
        event.putExtra(PARAM_EVENT_PAYMENT_FAILED_STATUS, status == null ? PaymentFailStatus.UNKNOWN.getCode() : status.getCode());
        sendEvent(event);
    }

    /**
     * The code is sent as the enum's string, for example "NETWORK_ERROR", and the message is sent
     * as is, including null.
     */
    public static void fireError(IWalletError error) {
        MWalletEvent event = createErrorEvent();
        addEventType(event, PARAM_EVENT_ERROR);
        event.putExtra(PARAM_EVENT_ERROR_ERROR_CODE, error.getErrorCode().toString());
        event.putExtra(PARAM_EVENT_ERROR_ERROR_MESSAGE, error.getErrorMessage());
        sendEvent(event);
    }

    /**
     * Sends a wallet event of type "wallet_created"; it carries no other extras.
     */
    public static void fireWalletCreated() {
        MWalletEvent event = createWalletEvent();
        addEventType(event, PARAM_EVENT_WALLET_CREATED);
        sendEvent(event);
    }

    public static void fireWalletDeleted() {
        MWalletEvent event = createWalletEvent();
        addEventType(event, PARAM_EVENT_WALLET_DELETED);
        sendEvent(event);
    }

    /**
     * Counterpart to asIntent, used by receivers of these broadcasts to get an event back from an
     * Intent.
     */
    public static MWalletEvent fromIntent(Intent intent) {
        return DefaultWalletEvent.fromIntent(intent);
    }
}
