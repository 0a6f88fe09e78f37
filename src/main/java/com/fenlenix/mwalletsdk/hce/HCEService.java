/*
 * Android host card emulation service that feeds each command APDU from an NFC reader into the
 * wallet's payment manager and returns its response. While no payment is initialized, the device
 * consent result is checked and the selected card is activated before the APDU is forwarded; once
 * a payment is initialized, APDUs go straight to the processor. Each failure path fires a
 * payment-failed event with its own status and answers with an error status word instead of
 * throwing. Reader deactivation reaches the payment manager only after an 800 ms timer, which a
 * newer deactivation replaces.
 */
package com.fenlenix.mwalletsdk.hce;

import android.nfc.cardemulation.HostApduService;
import android.os.Bundle;

import com.fenlenix.de.utility.logging.impl.DELoggerFactory;
import com.fenlenix.mwalletsdk.MWallet;
import com.fenlenix.mwalletsdk.events.MWalletEventManager;
import com.fenlenix.mwalletsdk.model.card.WalletCard;
import com.fenlenix.mwalletsdk.payment.PaymentFailStatus;
import com.fenlenix.mwalletsdk.payment.PaymentManager;
import com.fenlenix.mwalletsdk.payment.PaymentType;
import com.fenlenix.mwalletsdk.security.WalletSecurityManager;
import com.fenlenix.mwalletsdk.utils.HexUtils;

import java.util.Timer;
import java.util.TimerTask;

import org.slf4j.Logger;

public class HCEService extends HostApduService {

    /**
     * Delay in milliseconds between onDeactivated and the payment manager being told.
     */
    private static final long DEFAULT_DEACTIVATED_TIMER_DELAY_MS = 800; //millis
    /**
     * Holds the timer for the pending deactivation notice; a new one is created on each
     * deactivation.
     */
    private Timer deactivatedTimer;

    private static final Logger LOGGER = DELoggerFactory.getLogger(HCEService.class);

    @Override
    public byte[] processCommandApdu(byte[] apdu, Bundle bundle) {

        LOGGER.debug("processCommandApdu started");
        logCommandApdu(apdu);

        try {
            PaymentManager pm = MWallet.getPaymentManager();
            HCEProcessor processor = pm.getHCEProcessor();

            // Consent and card checks run only on the not-initialized path, so APDUs after
            // initialization skip them.
            if (pm.isPaymentInitialized()) {
                LOGGER.debug("Payment already initialized: processCommandApdu on hceProcessor");

                byte[] response = processor.processCommandApdu(apdu, bundle);
                logApduResponse(response);
                return response;
            } else {
                LOGGER.debug("Payment not initialized: check security constraint");

                //Payment not initialized: check for security constraint
                WalletSecurityManager.ConsentResult result = MWallet.getInstance().getSdkContext().getSecurityManager().getConsentResult(getApplication(), PaymentType.CONTACTLESS);

                // Only an explicit REJECTED blocks the payment; every other consent result falls
                // through to the card checks.
                if(result == WalletSecurityManager.ConsentResult.REJECTED){
                    LOGGER.error("Transaction rejected by consent");

                    firePaymentFailedForSecurity();
                    byte[] response = HCEProcessor.SW_CONDITIONS_NOT_SATISFIED;
                    logApduResponse(response);
                    return response;
                }

                LOGGER.debug("Transaction can proceed on schema with consent {}",result);

                //Security ok, go for the selected card
                WalletCard selectedCard = pm.getSelectedCardForPayment();

                // A missing card and a card that canPay refuses are treated alike, with an
                // invalid-card event and a file-not-found status.
                if (selectedCard != null && pm.canPay(selectedCard)) {
                    LOGGER.debug("selected card: {}",selectedCard.toString());
                    //activate card and payment operation
                    pm.activateCardForPayment(selectedCard);
                    LOGGER.debug("card activated: forward command apdu");

                    byte[] response = processor.processCommandApdu(apdu, bundle);
                    logApduResponse(response);
                    return response;


                } else {

                    LOGGER.warn("card is null or cannot pay");

                    firePaymentFailedForInvalidCard();
                    byte[] response = HCEProcessor.SW_FILE_NOT_FOUND;
                    logApduResponse(response);
                    return response;
                }
            }
        } catch (Exception e) {
            LOGGER.error("processCommandApdu error ", e.getMessage(), e);
            firePaymentFailed();

            byte[] response = HCEProcessor.SW_CONDITIONS_NOT_SATISFIED;
            logApduResponse(response);
            return response;
        }
    }

    public static void logCommandApdu(byte[] apdu){

        LOGGER.debug("C-APDU {}", HexUtils.printableBytesToHex(apdu));
    }

    public static void logApduResponse(byte[] response){

        LOGGER.debug("R-APDU {}", HexUtils.printableBytesToHex(response));

    }


    private void firePaymentFailedForInvalidCard() {
        MWalletEventManager.firePaymentFailed(PaymentFailStatus.CANCELLED_BY_INVALID_DEFAULT_CARD);
    }

    /**
     * @param reason constant indicating if the HCE service was deselected by the reader
     *               or because the NFC link was lost.
     */
    @Override
    public void onDeactivated(int reason) {

        LOGGER.debug("onDeactivated {}",reason);
        startDeactivatedTimer(reason);
    }

    private void notifyOnDeactivated(int reason) {
        PaymentManager pm = MWallet.getPaymentManager();
        pm.onDeactivated(reason);
    }

    private void firePaymentFailed() {
        MWalletEventManager.firePaymentFailed(PaymentFailStatus.UNKNOWN);
    }


    private void firePaymentFailedForSecurity() {
        MWalletEventManager.firePaymentFailed(PaymentFailStatus.CANCELLED_BY_DEVICE_UNSECURE);
    }




    private void startDeactivatedTimer(final int reason) {
        // Cancelling the earlier timer first means a burst of deactivations yields one notice with
        // the latest reason: calls at 0 ms and 500 ms notify once, at about 1300 ms, with the
        // second reason.
        stopDeactivatedTimer();
        //start Deactivated task with delay
        deactivatedTimer = new Timer("DEACTIVATED_TIMER");
        deactivatedTimer.schedule(new TimerTask() {
            @Override
            public void run() {
                // Runs on the Timer's own background thread, not on the service's main thread.
                notifyOnDeactivated(reason);
            }
        }, DEFAULT_DEACTIVATED_TIMER_DELAY_MS);
    }

    private void stopDeactivatedTimer() {
        if (deactivatedTimer != null) {
            deactivatedTimer.cancel();
            deactivatedTimer.purge();
        }
    }

}
