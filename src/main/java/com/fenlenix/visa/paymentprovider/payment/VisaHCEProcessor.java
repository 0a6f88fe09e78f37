/*
 * Bridges the wallet's host-card-emulation callbacks to the Visa SDK for one payment at a time. A
 * payment manager first stores the wallet card and token key through the setters. Each incoming
 * command is then checked for a usable token, marks the payment as started on its first call,
 * re-applies the cardholder-verification settings chosen by the wallet configuration, and is
 * forwarded to the SDK. When verification is needed, null is returned and the wallet is asked to
 * authenticate the user for a double tap. A link-loss deactivation completes a started transaction
 * and reports success or failure, while handleStopPayment reports a cancel or a timeout.
 */
package com.fenlenix.visa.paymentprovider.payment;

import android.os.Bundle;

import com.fenlenix.de.utility.logging.impl.DELoggerFactory;
import com.fenlenix.mwalletsdk.MWallet;
import com.fenlenix.mwalletsdk.cdcvm.CdCvmValidator;
import com.fenlenix.mwalletsdk.configuration.MWalletConfiguration;
import com.fenlenix.mwalletsdk.configuration.WalletCdCvmModel;
import com.fenlenix.mwalletsdk.events.MWalletEventManager;
import com.fenlenix.mwalletsdk.hce.HCEProcessor;
import com.fenlenix.mwalletsdk.model.card.WalletCard;
import com.fenlenix.mwalletsdk.payment.PaymentFailStatus;
import com.fenlenix.mwalletsdk.services.AuthenticationService;
import com.fenlenix.visa.paymentprovider.internal.VisaSDK;
import com.pelvinex.cbp.sdk.facade.data.ApduResponse;
import com.pelvinex.cbp.sdk.facade.data.CVMPriority;
import com.pelvinex.cbp.sdk.facade.data.CvmMode;
import com.pelvinex.cbp.sdk.facade.data.TokenKey;
import com.pelvinex.cbp.sdk.facade.data.VerifyingEntity;
import com.pelvinex.cbp.sdk.facade.data.VerifyingType;
import com.pelvinex.cbp.sdk.facade.error.CbpError;
import com.pelvinex.cbp.sdk.facade.error.SDKErrorType;

import org.slf4j.Logger;

public class VisaHCEProcessor implements HCEProcessor {

    /**
     * Response returned when no digital card is selected for payment
     */
    private static final byte[] CBP_ERROR_INVALID_CARD = {0x69, (byte)0x86};

    private static final Logger LOGGER = DELoggerFactory.getLogger(VisaHCEProcessor.class);

    private final MWalletConfiguration walletConfig;

    /**
     * Token key chosen for the current payment. It is null, or has a token id of -1, when no
     * payment is initialized, and it is passed to the SDK when the transaction completes.
     */
    private TokenKey digitalCard;

    /**
     * Selected card to be used for current transaction
     */
    private WalletCard selectedCard;

    /**
     * Flag remembering whether currently processing some payment
     */
    private boolean isPaymentStarted;

    public VisaHCEProcessor(MWalletConfiguration walletConfig){
        this.walletConfig = walletConfig;
    }

    @Override
    public byte[] processCommandApdu(byte[] commandApdu, Bundle extras) {
        // Start time in milliseconds, read by both logEnd overloads to log how long this command
        // took.
        final long sStartTime = System.currentTimeMillis();

        try {
            ApduResponse apduResponse = null;

            VisaSDK.getInstance();

            boolean paymentInitialized = isPaymentInitialized();
            // Without a usable token the fixed error bytes are returned at once, and the payment
            // is neither marked started nor sent to the SDK.
            if (!paymentInitialized){
                LOGGER.error("Payment not initialized: return CBP_ERROR_INVALID_CARD");
                return CBP_ERROR_INVALID_CARD;
            }

            //is it first processCommandApdu() call?
            if (!isPaymentStarted){
                // Because the flag is set right after, the started event fires once per payment;
                // onDeactivated and handleStopPayment reset the flag for the next one.
                LOGGER.debug("startPayment");
                firePaymentStarted();

                isPaymentStarted = true;
            }

            //apply settings on every command
            boolean deferredResponse = applyCDCVMSettings();

            // True only under the ALWAYS model when the user is not currently verified; the
            // command is then never passed to the SDK.
            if(deferredResponse){
                LOGGER.debug("deferredResponse flag is true: require authentication and terminate");
                fireUserAuthRequired();
                return null;
            }

            byte[] response = null;
            try {
                // SDK exceptions are logged and swallowed, so apduResponse stays null and a null
                // response is returned below.
                apduResponse = VisaSDK.getInstance().processCommandApdu(commandApdu, extras);
            }
            catch (Exception e){
                LOGGER.error("VisaSDK processCommandApdu exception: {}", e.getMessage(), e);
            }

            CbpError cbpError = apduResponse != null ? apduResponse.getCbpError() : null;
            // Under DEVICE_UNLOCK the terminal gets the conditions-not-satisfied status word;
            // under any other model the user is asked to authenticate and null is returned.
            if (cbpError != null && cbpError.getErrorCode() == SDKErrorType.CVM_VERIFICATION_REQUIRED.getCode()) {

                LOGGER.error("CVM Required in VcpcsService");
                LOGGER.error("apduResponse.getApduData().length = {} , cbp error - {} {}",
                        apduResponse.getApduData().length, cbpError.getErrorCode(), cbpError.getErrorMessage());

                logEnd(sStartTime);

                if (getCVMModel() == WalletCdCvmModel.DEVICE_UNLOCK) {
                    return SW_CONDITIONS_NOT_SATISFIED;
                }

                fireUserAuthRequired();
                return null;
            }

            LOGGER.debug("no cbpError");
            response = apduResponse != null ? apduResponse.getApduData() : null;

            logEnd(sStartTime);

            return response;
        }
        catch (Exception e){
            // Any other exception, for example from applying the verification settings, ends in
            // the conditions-not-satisfied status word below.
            logEnd(sStartTime, e);
        }

        return SW_CONDITIONS_NOT_SATISFIED;
    }

    /**
     * Returns true only when the model is ALWAYS and the internal validator does not report VALID,
     * and in that case the SDK settings are left unchanged. DEVICE_UNLOCK sets app-passcode
     * verification with OSC priority and false as the first argument. ALWAYS with a valid status
     * sets verified-device verification with COS priority and true. Any other model applies
     * nothing and returns false.
     */
    private boolean applyCDCVMSettings() {

        LOGGER.debug("applyCDCVMSettings");

        WalletCdCvmModel walletCdCvmModel = getCVMModel();

        if (walletCdCvmModel == WalletCdCvmModel.DEVICE_UNLOCK) {
            LOGGER.debug("use cardLike UX");

            VisaSDK.getInstance().applyCVMSettings(false, new CvmMode(VerifyingEntity.MOBILE_APP, VerifyingType.PASSCODE),
                    CVMPriority.OSC);
        }
        else if (walletCdCvmModel == WalletCdCvmModel.ALWAYS){

            LOGGER.debug("use CDCVM always UX");

            CdCvmValidator.ValidationResult result = getAuthService().getInternalCdCvmValidator().getAuthStatus(MWallet.getInstance().getApplication());

            boolean valid = result == CdCvmValidator.ValidationResult.VALID;
            if (!valid) {
                return true;
            }

            LOGGER.debug("use CDCVM always UX");

            VisaSDK.getInstance().applyCVMSettings(true, new CvmMode(VerifyingEntity.VERIFIED_MOBILE_DEVICE, VerifyingType.MOBILE_DEVICE),
                    CVMPriority.COS);
        }

        return false;
    }

    private void fireUserAuthRequired() {
        MWallet.getAuthenticationService().requireAuthenticationForDoubleTap();
    }

    private WalletCdCvmModel getCVMModel() {
        return walletConfig.getWalletCdCvmModel();
    }

    public void onDeactivated(int reason) {

        // 1: deselected
        if (reason == 1) {
            LOGGER.warn("onDeactivated DEACTIVATION_DESELECTED");
        }
        // 0: link loss
        else if (reason == 0){
            LOGGER.debug("onDeactivated DEACTIVATION_LINK_LOSS");

            // On link loss without a usable token, the payment is reset and the SDK card
            // deselected, and no success or failure event fires.
            boolean paymentInitialized = isPaymentInitialized();
            if (!paymentInitialized){
                LOGGER.warn("onDeactivated link loss: Selected Token invalid or not present...");
                isPaymentStarted = false;

                //cleanup
                unselectDigitalCard();
                return;
            }

            // Only a started payment is completed; an initialized payment that never received a
            // command keeps its token.
            if (isPaymentStarted){

                // Completion must run before unselectDigitalCard, because that method sets
                // digitalCard to null and completion passes digitalCard to the SDK.
                boolean success = processTransactionComplete();

                unselectDigitalCard();

                if (success){
                    firePaymentSuccess();
                }
                else{
                    firePaymentFailed();
                }

                // The wallet card is cleared only after the event, since the fire methods read its
                // instrument id.
                unselectWalletCard();
            }
        }
        else{
            LOGGER.error("onDeactivated for different reason: {}", reason);
        }

        // Every deactivation reason ends with the started flag reset.
        isPaymentStarted = false;
    }

    private void unselectWalletCard() {
        selectedCard = null;
    }

    /**
     * digitalCard is set to null before the SDK call, so it is cleared even when deselectCard
     * throws; the result is false only in that case.
     */
    private boolean unselectDigitalCard() {
        try {
            //clean up
            digitalCard = null;

            VisaSDK.getInstance().deselectCard();
            return true;
        }
        catch (Exception e){
            LOGGER.error("deselectCard exception: {}", e.getMessage(), e);
        }

        return false;
    }

    private void firePaymentFailed() {
        String instrumentId = selectedCard != null ? selectedCard.getInstrumentId() : null;
        MWalletEventManager.firePaymentFailed(instrumentId);
    }

    private void firePaymentSuccess() {
        String instrumentId = selectedCard != null ? selectedCard.getInstrumentId() : null;
        MWalletEventManager.firePaymentSuccessfull(instrumentId);
    }

    /**
     * Maps the flag to the failure status: true gives CANCELLED_BY_USER and false gives
     * CANCELLED_BY_TIMEOUT.
     */
    private void firePaymentFailed(boolean cancelledByUser) {

        PaymentFailStatus status = cancelledByUser ? PaymentFailStatus.CANCELLED_BY_USER : PaymentFailStatus.CANCELLED_BY_TIMEOUT;

        String instrumentId = selectedCard != null ? selectedCard.getInstrumentId() : null;
        MWalletEventManager.firePaymentFailed(instrumentId, status);
    }

    /**
     * Returns false when the SDK throws, which onDeactivated reports as a failed payment.
     */
    private boolean processTransactionComplete() {
        try {
            return VisaSDK.getInstance().processTransactionComplete(digitalCard);
        }
        catch (Exception e){
            LOGGER.error("processTransactionComplete exception {}", e.getMessage(), e);
        }

        return false;
    }

    private void firePaymentStarted(){
        MWalletEventManager.firePaymentStarted(selectedCard.getInstrumentId());
    }

    private void logEnd(long sStartTime, Exception e) {
        long elapsed = System.currentTimeMillis() - sStartTime;
        LOGGER.debug("Elapsed processCommandApdu: {} exception {}", elapsed, e.getMessage());
    }

    private void logEnd(long sStartTime) {
        long elapsed = System.currentTimeMillis() - sStartTime;
        LOGGER.debug("Elapsed processCommandApdu: {}", elapsed);
    }

    //region Getters / Setters

    public void setSelectedCard(WalletCard selectedCard) {
        this.selectedCard = selectedCard;
    }

    public WalletCard getSelectedCard() {
        return selectedCard;
    }

    public void setDigitalCard(TokenKey digitalCard) {
        this.digitalCard = digitalCard;
    }

    public TokenKey getDigitalCard() {
        return digitalCard;
    }

    /**
     * For example, a token whose id is -1 counts as not initialized, just like a null token.
     */
    public boolean isPaymentInitialized() {

        if (digitalCard == null){
            return  false;
        }

        return digitalCard.getTokenId() != -1;
    }

    //endregion

    public void handleStopPayment(boolean cancelledByUser) {

        // The SDK is asked to deselect only when a token is stored.
        if (digitalCard != null){
            unselectDigitalCard();
        }

        isPaymentStarted = false;

        firePaymentFailed(cancelledByUser);
        // Cleared only after the event fires, because it reads the instrument id from selectedCard.
        selectedCard = null;
    }

    private AuthenticationService getAuthService() {
        return MWallet.getInstance().getSdkContext().getAuthenticationService();
    }
}
