/*
 * Reacts to contactless transaction callbacks from the payment SDK by first forwarding each one to
 * the CDCVM handler and then turning results into wallet events. A completed payment has its
 * currency and amount decoded from the contactless log, unselects the card through the MpSdk
 * singleton and fires a success or failure payment event tagged with the card's instrument id. An
 * outcome of WALLET_ACTION_REQUIRED instead asks the authentication service to require
 * authentication for a double tap. Aborts map to payment-failed events, while incidents and stop
 * notifications are only forwarded.
 */
package com.fenlenix.mcv2.paymentprovider.internal;

import com.sylatix.mchipengine.walletinterface.walletcommonenumeration.AbortReason;
import com.sylatix.mchipengine.walletinterface.walletcommonenumeration.TransactionOutcome;
import com.sylatix.mchipengine.walletinterface.walletdatatypes.ContactlessLog;
import com.sylatix.mpsdk.componentinterface.Card;
import com.sylatix.mpsdk.componentinterface.McbpLogger;
import com.sylatix.mpsdk.componentinterface.database.WalletData;
import com.sylatix.mpsdk.interfaces.TransactionEventListener;
import com.sylatix.mpsdk.utils.bytes.ByteArray;
import com.sylatix.mpsdk.utils.currency.Iso4217CurrencyUtils;
import com.sylatix.mpsdk.utils.log.McbpLoggerInstance;
import com.fenlenix.de.utility.logging.impl.DELoggerFactory;
import com.fenlenix.mcv2.paymentprovider.internal.card.CardWalletData;
import com.fenlenix.mcv2.paymentprovider.internal.cvm.WalletCdCvmHandler;
import com.fenlenix.mwalletsdk.MWallet;
import com.fenlenix.mwalletsdk.events.MWalletEvent;
import com.fenlenix.mwalletsdk.events.MWalletEventManager;
import com.fenlenix.mwalletsdk.payment.PaymentFailStatus;

import java.util.Currency;

import org.slf4j.Logger;

public class InternalTransactionEventListener implements TransactionEventListener {
    private static final Logger LOGGER = DELoggerFactory.getLogger(InternalTransactionEventListener.class);
    private McbpLogger mLogger = McbpLoggerInstance.getInstance();

    /**
     * Keys under which the amount and the currency display name are attached to the
     * completed-payment event.
     */
    public static final String PARAM_AMOUNT = "amount";
    public static final String PARAM_CURRENCY = "currency";

    private final WalletCdCvmHandler cdCvmStatusProvider;

    public InternalTransactionEventListener(WalletCdCvmHandler cdCvmStatusProvider) {
        this.cdCvmStatusProvider = cdCvmStatusProvider;
    }

    @Override
    public void onContactlessPaymentCompleted(Card card, ContactlessLog contactlessLog) {
        LOGGER.debug("onContactlessPaymentCompleted");
        cdCvmStatusProvider.onContactlessPaymentCompleted(card, contactlessLog);

        // The currency code bytes become hex text; two bytes give four digits, and the leading
        // digit is dropped to leave a three-digit numeric code, e.g. bytes 0x09 0x78 give "0978"
        // and then "978".
        String currencyCodeHex = ByteArray.of(contactlessLog.getTransactionInformation().getCurrencyCode()).toHexString();
        if (currencyCodeHex.length() == 4) {
            currencyCodeHex = currencyCodeHex.substring(1);
        }
        // An unknown numeric code yields no alphabetic code, so currency stays null and the event
        // carries a null currency name.
        String currencyCodeStr = Iso4217CurrencyUtils.getCodeFromNumericValue(currencyCodeHex);
        Currency currency = null;
        if (currencyCodeStr != null) {
            currency = Currency.getInstance(currencyCodeStr);
        }
        // The amount bytes are read as decimal digits packed two per byte, because the hex text is
        // parsed in base 10, e.g. bytes 00 00 00 00 12 50 give "000000001250" and then 1250; any
        // nibble above 9 makes Long.valueOf throw NumberFormatException.
        Long amount = Long.valueOf(ByteArray.of(contactlessLog.getTransactionInformation().getAuthorizedAmount()).toHexString());

        String instrumentId = getInstrumentIdByDigitalCard(card);
        if (contactlessLog.getTransactionOutcome() != TransactionOutcome.WALLET_ACTION_REQUIRED) {
            // The card is unselected for every outcome except WALLET_ACTION_REQUIRED, where it
            // stays selected for the double tap.
            MpSdk.getInstance().getCardSelectionManager().unselectCard();
            // even if the payment fails we need to fire the events to update the UI
            MWalletEvent event = createTransactionEvent(contactlessLog, instrumentId);
            event.putExtra(PARAM_AMOUNT, amount.longValue());
            event.putExtra(PARAM_CURRENCY, currency != null ? currency.getDisplayName() : null);
            MWalletEventManager.sendEvent(event);

        } else {
            MWallet.getAuthenticationService().requireAuthenticationForDoubleTap();
        }
    }

    /**
     * Returns null when the card has no wallet data or when CardWalletData.fromByteArray yields
     * null, so events can carry a null instrument id.
     */
    private String getInstrumentIdByDigitalCard(Card card) {
        WalletData wd = card.getWalletDataForCard();
        if (wd == null) {
            return null;
        }
        CardWalletData cwd = CardWalletData.fromByteArray(wd.getData());
        return cwd != null ? cwd.getInstrumentId() : null;
    }

    /**
     * Only AUTHORIZE_ONLINE counts as success; every other outcome fires "payment_failed".
     */
    private MWalletEvent createTransactionEvent(ContactlessLog contactlessLog, String instrumentId) {
        MWalletEvent event;
        switch (contactlessLog.getTransactionOutcome()) {
            case AUTHORIZE_ONLINE:
                mLogger.d("Transaction was successful");
                event = MWalletEventManager.createPaymentEvent(instrumentId, "payment_successful");
                break;
            default:
                mLogger.d("Transaction outcome was " + contactlessLog.getTransactionOutcome());
                event = MWalletEventManager.createPaymentEvent(instrumentId, "payment_failed");
                break;
        }
        return event;
    }

    @Override
    public void onContactlessPaymentIncident(Card card, Exception e) {
        // Only the CDCVM handler is told; no wallet event is fired for an incident.
        cdCvmStatusProvider.onContactlessPaymentIncident(card, e);
    }

    @Override
    public void onContactlessPaymentAborted(Card card, AbortReason abortReason, Exception e) {
        cdCvmStatusProvider.onContactlessPaymentAborted(card, abortReason, e);

        String instrumentId = getInstrumentIdByDigitalCard(card);
        // CARD_ERROR and TERMINAL_ERROR fire a plain failure, WALLET_CANCEL_REQUEST fires a
        // failure marked as cancelled by the user, and any other reason fires no event.
        switch (abortReason) {
            case CARD_ERROR:
            case TERMINAL_ERROR:
                MWalletEventManager.firePaymentFailed(instrumentId);
                break;
            case WALLET_CANCEL_REQUEST:
                MWalletEventManager.firePaymentFailed(instrumentId, PaymentFailStatus.CANCELLED_BY_USER);
                break;
        }
    }

    @Override
    public void onTransactionStopped() {
        cdCvmStatusProvider.onTransactionStopped();
    }
}
