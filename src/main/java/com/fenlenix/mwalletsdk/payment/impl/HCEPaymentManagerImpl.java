/*
 * Routes contactless (HCE) payment requests for wallet cards to the payment provider plugin
 * registered for each card's original scheme, and sends stop, suspend, initialization and
 * selected-card queries to every provider in the plugin provider's iterator. A request by card id
 * goes through SmartPaymentTaskSupport, which runs startPayInternal either inline or in the
 * background. That path loads the card, checks the NFC adapter, then asks the security manager for
 * contactless consent. When authentication is required, the request is parked in
 * pendingPaymentContext until an AuthenticationListener callback resumes or drops it. A positive
 * timeout arms PaymentTimerHandler, whose expiry is forwarded to the active provider.
 */
package com.fenlenix.mwalletsdk.payment.impl;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.nfc.NfcAdapter;
import android.nfc.NfcManager;

import com.fenlenix.de.utility.logging.impl.DELoggerFactory;
import com.fenlenix.mwalletsdk.MWallet;
import com.fenlenix.mwalletsdk.cdcvm.authentication.AuthenticationListener;
import com.fenlenix.mwalletsdk.configuration.MWalletConfiguration;
import com.fenlenix.mwalletsdk.database.DatabaseManager;
import com.fenlenix.mwalletsdk.database.error.WalletDatabaseException;
import com.fenlenix.mwalletsdk.errors.IWalletError;
import com.fenlenix.mwalletsdk.errors.NFCNotEnabledException;
import com.fenlenix.mwalletsdk.errors.NFCNotSupportedException;
import com.fenlenix.mwalletsdk.errors.WalletCardNotFoundException;
import com.fenlenix.mwalletsdk.errors.WalletErrorBuilder;
import com.fenlenix.mwalletsdk.hce.HCEProcessor;
import com.fenlenix.mwalletsdk.hce.HCEService;
import com.fenlenix.mwalletsdk.listeners.StartPaymentListener;
import com.fenlenix.mwalletsdk.model.card.DigitizedCardType;
import com.fenlenix.mwalletsdk.model.card.WalletCard;
import com.fenlenix.mwalletsdk.payment.PaymentActivationException;
import com.fenlenix.mwalletsdk.payment.PaymentSettings;
import com.fenlenix.mwalletsdk.payment.PaymentType;
import com.fenlenix.mwalletsdk.payment.PendingPaymentContext;
import com.fenlenix.mwalletsdk.payment.internal.InternalPaymentService;
import com.fenlenix.mwalletsdk.plugin.PaymentProviderPlugin;
import com.fenlenix.mwalletsdk.provider.MWalletPluginProvider;
import com.fenlenix.mwalletsdk.security.WalletSecurityManager;
import com.fenlenix.mwalletsdk.services.AuthenticationService;
import com.fenlenix.mwalletsdk.task.SmartTaskSupport;
import com.fenlenix.mwalletsdk.task.callback.SmartStartPaymentCallback;
import com.fenlenix.mwalletsdk.utils.AndroidUtils;

import java.util.Iterator;

import org.slf4j.Logger;

public class HCEPaymentManagerImpl implements InternalPaymentService, AuthenticationListener {
    private static final Logger LOGGER = DELoggerFactory.getLogger(HCEPaymentManagerImpl.class);
    private final HCEProcessor mainProcessor;
    private final DatabaseManager databaseManager;
    /**
     * One timer serves every payment, so starting a new timeout replaces the countdown of the
     * previous one.
     */
    private PaymentTimerHandler handler;
    private NfcManager nfcManager;
    /**
     * Last value passed to suspendDefaultCardsPayments; while true, getSelectedCardForPayment
     * returns null instead of falling back to the card service's default card.
     */
    private boolean defaultPaymentsSuspended;
    private final WalletSecurityManager securityManager;
    private final AuthenticationService authenticationService;
    /**
     * Holds at most one payment waiting for user authentication; a second request that needs
     * authentication overwrites the earlier context.
     */
    private PendingPaymentContext pendingPaymentContext;
    private final MWalletPluginProvider pluginProvider;
    /**
     * Decides on each call whether payment work runs on the caller's thread or is scheduled in the
     * background, based on the configuration's multithread flag.
     */
    private SmartPaymentTaskSupport smartPaymentTaskSupport;

    public HCEPaymentManagerImpl(Application context,
                                 MWalletPluginProvider pluginProvider,
                                 HCEProcessor mainProcessor,
                                 DatabaseManager databaseManager,
                                 WalletSecurityManager securityManager,
                                 AuthenticationService authenticationService,
                                 MWalletConfiguration configuration
    ) {
        this.pluginProvider = pluginProvider;
        this.mainProcessor = mainProcessor;
        this.databaseManager = databaseManager;
        this.handler = new PaymentTimerHandler();
        this.securityManager = securityManager;
        this.authenticationService = authenticationService;
        // getSystemService can return null on devices without NFC, and checkNFCStatus reports that
        // case as not supported.
        this.nfcManager = (NfcManager) context.getSystemService(Context.NFC_SERVICE);
        smartPaymentTaskSupport = new SmartPaymentTaskSupport(configuration.isMultiThreadEnabled());
    }

    @Override
    public HCEProcessor getHCEProcessor() {
        return mainProcessor;
    }

    @Override
    public void startPay(WalletCard card, PaymentSettings paymentSettings) throws PaymentActivationException {
        LOGGER.debug("startPay {}", card);
        if (card == null) throw new PaymentActivationException("card is null");
        LOGGER.debug("card.getOriginalScheme {}", card.getOriginalScheme());
        PaymentProviderPlugin paymentProvider = pluginProvider.getProviderByScheme(card.getOriginalScheme());
        LOGGER.debug("paymentProvider: " + paymentProvider);
        if (paymentProvider == null || paymentProvider.getPaymentManager() == null) {
            LOGGER.debug("paymentPlugin for {} not found", card.getOriginalScheme());
            throw new PaymentActivationException("Payment Plugin not found for scheme " + card.getOriginalScheme());
        } else if (!paymentProvider.getPaymentManager().canPay(card)) {
            throw new PaymentActivationException("Invalid card for payment");
        }
        paymentProvider.getPaymentManager().startPay(card, paymentSettings);

        // The timer is armed only after the plugin's startPay returns normally; a zero or negative
        // timeout leaves any timer that is already running untouched.
        if (paymentSettings.getTimeout() > 0) {
            startTimer(paymentSettings.getTimeout());
        }
    }

    @Override
    public void startPay(final String cardId, final PaymentSettings paymentSettings, final StartPaymentListener listener) {
        // Returns at once when the work is scheduled in the background; the outcome reaches the
        // caller only through the listener.
        smartPaymentTaskSupport.smartStartPay(cardId, paymentSettings, listener);
    }

    /**
     * Invoked by SmartPaymentTaskSupport, in background when multithreading is enabled
     */
    private void startPayInternal(String cardId, PaymentSettings paymentSettings, StartPaymentListener listener) {
        // The card is looked up before NFC is checked, so an unknown id is reported even when NFC
        // is off; database errors are wrapped in PaymentActivationException, while the other
        // exceptions reach the listener unchanged.
        try {
            WalletCard walletCard = getWalletCard(cardId);
            checkNFCStatus();
            processStartPay(walletCard, paymentSettings, listener);
        } catch (WalletDatabaseException e) {
            LOGGER.error("startPay exception {}", e.getMessage(), e);
            listener.startPaymentFailed(WalletErrorBuilder.fromException(
                    new PaymentActivationException(e)));
        } catch (WalletCardNotFoundException | NFCNotSupportedException | NFCNotEnabledException e) {
            listener.startPaymentFailed(WalletErrorBuilder.fromException(e));
        }
    }

    /**
     * A missing NfcManager or a missing default adapter both mean NFC is not supported; an adapter
     * that exists but is switched off means NFC is not enabled.
     */
    private void checkNFCStatus() throws NFCNotSupportedException, NFCNotEnabledException {
        if (nfcManager == null) {
            throw new NFCNotSupportedException();
        } else {
            NfcAdapter adapter = nfcManager.getDefaultAdapter();
            if (adapter == null)
                throw new NFCNotSupportedException();
            else if (!adapter.isEnabled())
                throw new NFCNotEnabledException();
        }
    }

    private void createAndStorePendingContext(WalletCard walletCard, PaymentSettings paymentSettings, StartPaymentListener listener) {
        this.pendingPaymentContext = new PendingPaymentContext(walletCard, paymentSettings, listener);
    }

    private void processStartPay(WalletCard walletCard, PaymentSettings paymentSettings, StartPaymentListener listener) {
        try {
            LOGGER.debug("processStartPay {}", walletCard.getOriginalScheme());
            // Consent is requested for PaymentType.CONTACTLESS using the MWallet singleton's
            // application, not the context given to the constructor.
            WalletSecurityManager.ConsentResult consentResult = securityManager.getConsentResult(MWallet.getInstance().getApplication(), PaymentType.CONTACTLESS);
            // A null consent result is handled the same as REJECTED and produces the
            // DEVICE_LOCKED_OR_NOT_SECURE error; any value other than USER_AUTH_REQUIRED proceeds
            // straight to payment.
            if (consentResult != null && consentResult != WalletSecurityManager.ConsentResult.REJECTED) {
                if (consentResult == WalletSecurityManager.ConsentResult.USER_AUTH_REQUIRED) {
                    LOGGER.debug("Consent: USER_AUTH_REQUIRED");
                    // The context must be stored before authentication is requested, because
                    // onAuthenticationDone reads it back to resume the payment.
                    createAndStorePendingContext(walletCard, paymentSettings, listener);
                    requireAuthentication();
                } else {
                    LOGGER.debug("Consent: CAN_PROCEED_WITH_PAYMENT");
                    startPay(walletCard, paymentSettings);
                    // Success is reported only after startPay has returned without throwing; a
                    // PaymentActivationException goes to startPaymentFailed instead.
                    listener.startPaymentSuccess(walletCard);
                }
            } else {
                LOGGER.debug("Consent: REJECTED");
                listener.startPaymentFailed(WalletErrorBuilder.buildError(IWalletError.WalletErrorCode.DEVICE_LOCKED_OR_NOT_SECURE, "Start payment fail: device is locked or not secure"));
            }
        } catch (PaymentActivationException pae) {
            listener.startPaymentFailed(WalletErrorBuilder.fromException(pae));
        }
    }

    private void requireAuthentication() {
        authenticationService.requireAuthentication(this);
    }

    /**
     * Replays the card and settings captured before authentication; the card is not reloaded from
     * the database and NFC is not rechecked, and the outcome goes to the listener stored in the
     * context.
     */
    private void startPayAfterAuthentication(PendingPaymentContext pendingPaymentContext) {
        LOGGER.debug("startPayAfterAuthentication t = {}", pendingPaymentContext.getTimeStamp());
        WalletCard walletCard = pendingPaymentContext.getWalletCard();
        PaymentSettings paymentSettings = pendingPaymentContext.getPaymentSettings();
        StartPaymentListener listener = pendingPaymentContext.getListener();
        try {
            startPay(walletCard, paymentSettings);
            listener.startPaymentSuccess(walletCard);
        } catch (PaymentActivationException pae) {
            LOGGER.error("startPayAfterAuthentication fail: {}", pae.getMessage());
            listener.startPaymentFailed(WalletErrorBuilder.fromException(pae));
        }
    }

    /**
     * An inner class, so its runnables can call the enclosing manager's private start methods;
     * shouldRunInBackground and scheduleInBackground come from SmartTaskSupport.
     */
    private class SmartPaymentTaskSupport extends SmartTaskSupport {
        private SmartPaymentTaskSupport(final boolean multiThreadEnabled) {
            super(multiThreadEnabled);
        }

        private void smartStartPay(final String cardId, final PaymentSettings paymentSettings, final StartPaymentListener listener) {
            if (shouldRunInBackground()) {
                scheduleInBackground(new Runnable() {
                    @Override
                    public void run() {
                        // On the background path the caller's listener is passed wrapped in
                        // SmartStartPaymentCallback, whereas the inline path hands it over
                        // directly.
                        startPayInternal(cardId,
                                paymentSettings,
                                new SmartStartPaymentCallback(listener));
                    }
                });
            } else {
                startPayInternal(cardId, paymentSettings, listener);
            }
        }

        private void smartStartPayAfterAuthentication(final PendingPaymentContext pendingPaymentContext) {
            if (shouldRunInBackground()) {
                scheduleInBackground(new Runnable() {
                    @Override
                    public void run() {
                        startPayAfterAuthentication(pendingPaymentContext);
                    }
                });
            } else {
                startPayAfterAuthentication(pendingPaymentContext);
            }
        }
    }


    /**
     * A null result from the card DAO becomes WalletCardNotFoundException carrying the id;
     * database failures propagate to the caller.
     */
    private WalletCard getWalletCard(String cardId) throws WalletDatabaseException, WalletCardNotFoundException {
        WalletCard walletCard = databaseManager.getCardDao().getCardById(cardId);
        if (walletCard == null) {
            throw new WalletCardNotFoundException(cardId);
        }
        return walletCard;
    }

    /**
     * The callback forwards to this manager's onPaymentTimeout and therefore to the active
     * provider; it runs on the java.util.Timer thread, not on the thread that called startPay.
     */
    private void startTimer(int timeout) {
        LOGGER.debug("startTimer {}", timeout);
        handler.startTimer(new PaymentTimerHandler.TimerListener() {
            @Override
            public void onPaymentTimeout() {
                HCEPaymentManagerImpl.this.onPaymentTimeout();
            }
        }, timeout);
    }

    @Override
    public void stopPayment() {
        // stopTimer sits inside the loop, so it runs once for each provider that has a payment
        // manager and does not run when no provider has one.
        Iterator<PaymentProviderPlugin> it = pluginProvider.providersIterator();
        while (it.hasNext()) {
            PaymentProviderPlugin paymentPluginProvider = it.next();
            if (paymentPluginProvider == null || paymentPluginProvider.getPaymentManager() == null) {
                continue;
            }
            paymentPluginProvider.getPaymentManager().stopPayment();
            stopTimer();
        }
    }

    private void stopTimer() {
        handler.stopTimer();
    }

    @Override
    public void suspendDefaultCardsPayments(boolean flag) {
        // The flag is stored before forwarding, so getSelectedCardForPayment respects it even when
        // no provider has a payment manager.
        this.defaultPaymentsSuspended = flag;
        Iterator<PaymentProviderPlugin> it = pluginProvider.providersIterator();
        while (it.hasNext()) {
            PaymentProviderPlugin paymentPluginProvider = it.next();
            if (paymentPluginProvider == null || paymentPluginProvider.getPaymentManager() == null) {
                continue;
            }
            paymentPluginProvider.getPaymentManager().suspendDefaultCardsPayments(flag);
        }
    }

    @Override
    public boolean setAppAsPreferredHCEService(Activity activity, boolean flag) {
        if (flag) {
            return AndroidUtils.setPreferredService(activity, MWallet.getInstance().getApplication(), HCEService.class);
        } else {
            return AndroidUtils.unsetPreferredService(activity);
        }

    }

    @Override
    public boolean canPay(WalletCard card) {
        // Cards digitized as ONFILE are rejected before any plugin lookup; every other card also
        // needs a plugin, a payment manager and that manager's own canPay approval.
        if (card == null || card.getDigitizationType() == DigitizedCardType.ONFILE) {
            return false;
        }
        LOGGER.debug("card.getOriginalScheme {}", card.getOriginalScheme());
        PaymentProviderPlugin paymentProvider = pluginProvider.getProviderByScheme(card.getOriginalScheme());
        LOGGER.debug("paymentProvider: " + paymentProvider);
        if (paymentProvider == null || paymentProvider.getPaymentManager() == null || !paymentProvider.getPaymentManager().canPay(card)) {
            LOGGER.debug("card cannot pay of paymentPlugin for {} not found ", card.getOriginalScheme());
            return false;
        }
        return true;
    }

    @Override
    public boolean canPay(String cardId) throws WalletCardNotFoundException {
        WalletCard walletCard;
        try {
            walletCard = getWalletCard(cardId);
            return canPay(walletCard);
        } catch (WalletDatabaseException e) {
            LOGGER.error("startPay exception {}", e.getMessage(), e);
        }
        return false;
    }

    @Override
    public boolean isPaymentInitialized() {
        // Returns true as soon as any provider reports an initialized payment, and false when none
        // does, including when the iterator is empty.
        Iterator<PaymentProviderPlugin> it = pluginProvider.providersIterator();
        while (it.hasNext()) {
            PaymentProviderPlugin paymentPluginProvider = it.next();
            if (paymentPluginProvider == null || paymentPluginProvider.getPaymentManager() == null) {
                continue;
            }
            if (paymentPluginProvider.getPaymentManager().isPaymentInitialized()) return true;
        }
        return false;
    }

    @Override
    public WalletCard getSelectedCardForPayment() {
        LOGGER.debug("getSelectedCardForPayment start");
        WalletCard walletCard = null;
        // The first non-null card in iterator order wins: if provider A returns null and provider
        // B returns card X, X is returned; if every provider returns null and defaults are not
        // suspended, the card service's default card is used.
        Iterator<PaymentProviderPlugin> it = pluginProvider.providersIterator();
        while (it.hasNext()) {
            PaymentProviderPlugin paymentPluginProvider = it.next();
            if (paymentPluginProvider == null || paymentPluginProvider.getPaymentManager() == null) {
                continue;
            }
            walletCard = paymentPluginProvider.getPaymentManager().getSelectedCardForPayment();
            if (walletCard != null) {
                break;
            }
        }
        if (walletCard == null) {
            LOGGER.debug("Selected card not found: use default hce card ? {} ", defaultPaymentsSuspended);
            if (!defaultPaymentsSuspended) return MWallet.getCardService().getDefaultCardForPayment();
        }
        LOGGER.debug("Selected card {}", walletCard);
        return walletCard;
    }

    @Override
    public void activateCardForPayment(WalletCard walletCard) throws PaymentActivationException {
        LOGGER.debug("activateCardForPayment {}", walletCard);
        // Does nothing when no plugin or payment manager matches the card's scheme; the card must
        // not be null because its scheme is read first.
        PaymentProviderPlugin paymentProvider = pluginProvider.getProviderByScheme(walletCard.getOriginalScheme());
        if (paymentProvider != null && paymentProvider.getPaymentManager() != null) {
            paymentProvider.getPaymentManager().activateCardForPayment(walletCard);
        }
    }

    @Override
    public void onPaymentTimeout() {
        LOGGER.debug("onPaymentTimeout");
        // Forwarded only to the provider reported as active, not looked up by scheme; with no
        // active provider the timeout is ignored.
        PaymentProviderPlugin paymentProvider = pluginProvider.getActivePaymentProvider();
        if (paymentProvider != null) {
            paymentProvider.getPaymentManager().onPaymentTimeout();
        }
    }

    @Override
    public void onDeactivated(int reason) {
        // Like a timeout, a deactivation reason reaches only the active provider, if there is one.
        PaymentProviderPlugin paymentProvider = pluginProvider.getActivePaymentProvider();
        if (paymentProvider != null) {
            paymentProvider.getPaymentManager().onDeactivated(reason);
        }
    }

    public PendingPaymentContext getPendingPaymentContext() {
        return pendingPaymentContext;
    }

    /**
     * Drops the parked payment without notifying its listener.
     */
    public void resetPendingPayment() {
        pendingPaymentContext = null;
    }

    @Override
    public void onAuthenticationDone() {
        LOGGER.debug("onAuthenticationDone: check pendind request context");
        // The context is read and cleared before dispatching, so each parked payment is resumed at
        // most once and a repeated callback finds null and does nothing.
        PendingPaymentContext pendingPaymentContext = getPendingPaymentContext();
        resetPendingPayment();
        if (pendingPaymentContext != null)
            smartPaymentTaskSupport.smartStartPayAfterAuthentication(pendingPaymentContext);
    }

    @Override
    public void onAuthenticationFailed() {
        // A failed authentication only discards the pending payment; its listener receives no
        // callback from this method.
        LOGGER.debug("onAuthenticationFailed: delete pending");
        resetPendingPayment();
    }
}
