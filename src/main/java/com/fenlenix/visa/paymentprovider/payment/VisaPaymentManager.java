/*
 * Implements the wallet's payment manager for Visa cards. Activation resolves a wallet card's
 * token reference to SDK token data, selects it in the SDK, and hands both the wallet card and the
 * token key to the single VisaHCEProcessor this manager owns. startPay and activateCardForPayment
 * share the same activation path. Stop, timeout and deactivation calls are forwarded to the
 * processor, and the flag passed to handleStopPayment tells a user cancel from a timeout.
 */
package com.fenlenix.visa.paymentprovider.payment;

import com.fenlenix.de.utility.logging.impl.DELoggerFactory;
import com.fenlenix.mwalletsdk.configuration.MWalletConfiguration;
import com.fenlenix.mwalletsdk.hce.HCEProcessor;
import com.fenlenix.mwalletsdk.model.card.WalletCard;
import com.fenlenix.mwalletsdk.model.card.WalletCardStatus;
import com.fenlenix.mwalletsdk.payment.PaymentActivationException;
import com.fenlenix.mwalletsdk.payment.PaymentManager;
import com.fenlenix.mwalletsdk.payment.PaymentSettings;
import com.fenlenix.visa.paymentprovider.internal.VisaSDK;
import com.pelvinex.cbp.sdk.facade.data.TokenData;
import com.pelvinex.cbp.sdk.facade.data.TokenKey;

import org.slf4j.Logger;

public class VisaPaymentManager implements PaymentManager {

    private static final Logger LOGGER = DELoggerFactory.getLogger(VisaPaymentManager.class);

    /**
     * Created once per manager and returned by getHCEProcessor, so the card state set during
     * activation is the same state that command processing reads.
     */
    private VisaHCEProcessor hceProcessor;

    public VisaPaymentManager(MWalletConfiguration walletConfig){

        hceProcessor = new VisaHCEProcessor(walletConfig);
    }

    @Override
    public void startPay(WalletCard card, PaymentSettings settings) throws PaymentActivationException {
        LOGGER.debug("startPay {}", card.getInstrumentId());

        activatePaymentInternal(card);
    }

    @Override
    public void stopPayment() {
        LOGGER.debug("stopPayment");

        hceProcessor.handleStopPayment(true);
    }

    @Override
    public boolean canPay(WalletCard card) {
        // Checks only the wallet card's own status and token reference; the SDK is not consulted.
        return card != null && card.getCardStatus() == WalletCardStatus.Active &&
                card.getTokenReference() != null;
    }

    @Override
    public HCEProcessor getHCEProcessor() {
        return hceProcessor;
    }

    @Override
    public boolean isPaymentInitialized() {
        return hceProcessor.isPaymentInitialized();
    }

    @Override
    public void activateCardForPayment(WalletCard card) throws PaymentActivationException {
        LOGGER.debug("Activate visa card for payment {}", card.getInstrumentId());

        activatePaymentInternal(card);
    }

    /**
     * Throws PaymentActivationException at the first failing check: a missing token reference,
     * missing SDK token data, or a status other than exactly "ACTIVE" (a null status fails too).
     * In each of these cases the processor's state is left unchanged.
     */
    private void activatePaymentInternal(WalletCard card) throws PaymentActivationException {
        LOGGER.debug("activatePaymentInternal {}", card.getInstrumentId());

        String cardRef = card.getTokenReference();
        if (cardRef == null){
            throw new PaymentActivationException("card TokenReference is null");
        }

        TokenData digitalCard = VisaSDK.getInstance().getDigitalCard(cardRef);
        if (digitalCard == null) {
            throw new PaymentActivationException("TokenData is null");
        }

        String cardStatus = digitalCard.getTokenStatus();
        if (cardStatus == null || !cardStatus.equals("ACTIVE")){
            LOGGER.error("digital card is not ACTIVE, cannot continue selecting the digital card! Status :{}", cardStatus);
            throw new PaymentActivationException("TokenData is not active");
        }

        activateDigitalCardForPayment(digitalCard, card);
    }

    private void activateDigitalCardForPayment(TokenData digitalCard, WalletCard card) throws PaymentActivationException {

        try{
            LOGGER.debug("Try activate digitalCard");

            TokenKey tokenKey = digitalCard.getTokenKey();
            // The card is selected in the SDK before the processor is updated. If selection
            // throws, the setters are skipped and the processor keeps its previous cards; the
            // original exception is only logged.
            VisaSDK.getInstance().selectCard(tokenKey);

            hceProcessor.setSelectedCard(card);
            hceProcessor.setDigitalCard(tokenKey);
        }
        catch (Exception e){
            LOGGER.error("activateDigitalCard exception {}", e.getMessage(), e);
            throw new PaymentActivationException("visa digital card selection fail");
        }
    }

    @Override
    public void onDeactivated(int reason) {

        hceProcessor.onDeactivated(reason);
    }

    @Override
    public void onPaymentTimeout() {
        LOGGER.debug("onPaymentTimeout");

        // False marks the stop as a timeout rather than a user cancel.
        hceProcessor.handleStopPayment(false);
    }

    @Override
    public void suspendDefaultCardsPayments(boolean suspend) {

    }

    @Override
    public WalletCard getSelectedCardForPayment() {
        return null;
    }
}
