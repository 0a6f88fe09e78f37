/*
 * Runs one remote payment at a time for a wallet card. startPayment checks the card and the
 * in-progress flag and marks the payment as started. It then either computes a DSRP cryptogram on
 * the device card or goes straight to confirming the checkout over the network. The DSRP step
 * reports through a MasterpassDsrpListener, and both its success and its error lead to the same
 * confirmCheckout call, with or without output data, which getDSRPInformation turns into a JSON
 * string sent with the confirmation. The paymentInProgress flag is shared by these steps:
 * startPaymentSuccess sets it, and the network result or sendError clears it.
 */
package com.fenlenix.mcv2.paymentprovider.remote.impl;

import android.util.Log;

import com.sylatix.mpsdk.componentinterface.Card;
import com.sylatix.mpsdk.componentinterface.DsrpOutputData;
import com.sylatix.mpsdk.componentinterface.DsrpTransactionOutcome;
import com.sylatix.mpsdk.componentinterface.RemoteCryptogramType;
import com.sylatix.mpsdk.componentinterface.RolloverInProgressException;
import com.sylatix.mpsdk.utils.bytes.ByteArray;
import com.fenlenix.de.motifconnector.nativekit.DEMotifRequest;
import com.fenlenix.de.motifconnector.nativekit.DEMotifResponse;
import com.fenlenix.de.motifconnector.nativekit.error.IDEError;
import com.fenlenix.de.utility.logging.impl.DELoggerFactory;
import com.fenlenix.mcv2.paymentprovider.internal.MpSdk;
import com.fenlenix.mcv2.paymentprovider.network.MCNetworkManager;
import com.fenlenix.mcv2.paymentprovider.remote.listeners.RemotePaymentListener;
import com.fenlenix.mcv2.paymentprovider.remote.models.BillingAddress;
import com.fenlenix.mcv2.paymentprovider.remote.models.Checkout;
import com.fenlenix.mcv2.paymentprovider.remote.models.CheckoutDetails;
import com.fenlenix.mcv2.paymentprovider.remote.models.CheckoutInformation;
import com.fenlenix.mcv2.paymentprovider.remote.models.ShippingAddress;
import com.fenlenix.mcv2.paymentprovider.remote.models.dsrp.DsrpTransactionContextImpl;
import com.fenlenix.mwalletsdk.errors.IWalletError;
import com.fenlenix.mwalletsdk.errors.WalletErrorBuilder;
import com.fenlenix.mwalletsdk.model.card.WalletCard;
import com.fenlenix.mwalletsdk.model.card.WalletCardStatus;
import com.fenlenix.mwalletsdk.model.wallet.Wallet;
import com.fenlenix.mwalletsdk.network.INetworkListener;
import com.fenlenix.mwalletsdk.security.CryptoService;
import com.fenlenix.mwalletsdk.utils.CountryCode;

import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import org.json.JSONObject;
import org.slf4j.Logger;

class InternalPaymentManager {

    private static final Logger LOGGER = DELoggerFactory.getLogger(InternalPaymentManager.class);

    private final MCNetworkManager networkmanager;

    /**
     * Set once a payment passes its checks, and startPayment refuses to begin while it is true.
     * sendError and the end of the checkout confirmation clear it.
     */
    private boolean paymentInProgress = false;

    private WalletCard cardToUse = null;

    InternalPaymentManager(MCNetworkManager networkmanager) {
        this.networkmanager = networkmanager;
    }

    public boolean isPaymentInProgress() {
        return paymentInProgress;
    }

    private synchronized void setPaymentInProgress(boolean paymentInProgress) {
        this.paymentInProgress = paymentInProgress;
    }

    /**
     * The checks run in order: first a payment already running, then a card whose status is not
     * Active, and either one aborts through sendError before anything else happens. DSRP is tried
     * only when the merchant asks for it, the card's scheme is MASTERCARD, the token reference
     * resolves to a device card and that card supports DSRP. A missing device card aborts with
     * CARD_NOT_PRESENT. Otherwise startPaymentSuccess always runs first, so onPaymentReady fires
     * before any cryptogram or network work.
     */
    public void startPayment(final Wallet w, final WalletCard card, final CheckoutInformation checkoutInformation, final String shippingAddressId, final String billingAddressId, final boolean consentPairing, final RemotePaymentListener listener) throws RolloverInProgressException {

        if (isPaymentInProgress()) {
            sendError(listener, WalletErrorBuilder.buildError(IWalletError.WalletErrorCode.GENERAL_ERROR, "Payment already in progress."));
            return;
        }
        if (card.getCardStatus() != WalletCardStatus.Active) {
            sendError(listener, WalletErrorBuilder.buildError(IWalletError.WalletErrorCode.CARD_BLOCKED, "The card chosen for the payment is not active."));
            return;
        }

        if (checkoutInformation.getMerchant().getIsDSRP()) {
            //the chosen card must have a tokenReference in order to run DSRP
            if (card.getOriginalScheme().equals("MASTERCARD")) {
                // The wallet card's token reference is the id used to look the card up in the
                // device card manager.
                Card mpCard = MpSdk.getInstance().getMcbp().getCardManager().getCardById(card.getTokenReference());

                if (mpCard == null) {
                    sendError(listener, WalletErrorBuilder.buildError(IWalletError.WalletErrorCode.CARD_NOT_PRESENT, "The card chosen for the payment is not present"));
                    return;
                }

                if (mpCard.isDsrpSupported()) {
                    startPaymentSuccess(card, listener);
                    processDSRP(mpCard, w, checkoutInformation, new MasterpassDsrpListener() {
                        @Override
                        public void onRemotePaymentComplete(DsrpOutputData outputData) {
                            Log.i("onRemotePaymentComplete", "confirmCheckout WITH DSRP");
                            confirmCheckout(w, card, checkoutInformation, shippingAddressId, billingAddressId, listener, consentPairing, outputData);
                        }

                        // A failed DSRP run does not abort the payment: the checkout is still
                        // confirmed, only without DSRP data, because getDSRPInformation returns
                        // null for a null output.
                        @Override
                        public void onRemotePaymentError(IWalletError error) {
                            confirmCheckout(w, card, checkoutInformation, shippingAddressId, billingAddressId, listener, consentPairing, null);
                        }
                    });
                    // Returns here because in this branch confirmCheckout is reached only through
                    // the listener callbacks above.
                    return;
                } else {
                    startPaymentSuccess(card, listener);
                    confirmCheckout(w, card, checkoutInformation, shippingAddressId, billingAddressId, listener, consentPairing, null);
                }
            } else {
                //fall back to the "standard" payment
                startPaymentSuccess(card, listener);
                confirmCheckout(w, card, checkoutInformation, shippingAddressId, billingAddressId, listener, consentPairing, null);
            }
        } else {
            startPaymentSuccess(card, listener);
            confirmCheckout(w, card, checkoutInformation, shippingAddressId, billingAddressId, listener, consentPairing, null);
        }

    }

    /**
     * Resolves the chosen address ids against the checkout's own address lists. It then sends the
     * confirmation with the wallet id, the decrypted enforcing key, the checkout id and the card's
     * instrument id. DSRP information is attached only when the merchant carries a Dsrp block, and
     * even then it is null when dsrpData is null or cannot be encoded.
     */
    private void confirmCheckout(final Wallet w, final WalletCard card, final CheckoutInformation checkoutInformation, final String shippingAddressId, final String billingAddressId, final RemotePaymentListener listener, boolean consentPairing, DsrpOutputData dsrpData) {

        BillingAddress billingAddress = checkoutInformation.getBillingAddressById(billingAddressId);
        ShippingAddress shippingAddress = checkoutInformation.getShippingAddressById(shippingAddressId);
        final String dsrpInformation;
        if (checkoutInformation.getMerchant().getDsrp() != null) {
            // The unpredictable number sent here is the string from the merchant's Dsrp block,
            // while processDSRP built the cryptogram from the merchant's numeric unpredictable
            // number.
            dsrpInformation = getDSRPInformation(dsrpData, checkoutInformation.getMerchant().getDsrp().getUnpredictableNumber());
        } else {
            dsrpInformation = null;
        }
        networkmanager.confirmCheckout(
                w.getMotifWalletId(),
                CryptoService.getInstance().decryptData(w.getEncryptedEnforcingKey()),
                checkoutInformation.getCheckout().getCheckoutId(),
                card.getInstrumentId(),
                shippingAddress,
                billingAddress,
                consentPairing,
                dsrpInformation,
                new INetworkListener() {
                    @Override
                    public void onSuccess(DEMotifResponse response, DEMotifRequest originalRequest) {
                        // The flag is cleared before onPaymentCompleted, so the listener can start
                        // the next payment from inside the callback.
                        setPaymentInProgress(false);
                        listener.onPaymentCompleted();
                    }

                    @Override
                    public void onError(IDEError error) {
                        // A network failure becomes a wallet error and ends the payment through
                        // sendError, which also clears the flag.
                        sendError(listener, WalletErrorBuilder.fromIDEError(error));
                    }
                });
    }


    /**
     * Builds a DSRP transaction context from the checkout and merchant data and has the device
     * card compute a cryptogram synchronously. Any exception while building the context or running
     * the transaction is caught and reported through onRemotePaymentError. A result other than OK
     * is reported as NOT_AVAILABLE_AT_THE_MOMENT.
     */
    private void processDSRP(Card mpCard, Wallet w, CheckoutInformation info, MasterpassDsrpListener listener) {
        DsrpOutputData outputData;
        try {
            DsrpTransactionContextImpl.Builder contextBuilder;

            Long expectedDSRPUn = info.getMerchant().getUnpredictableNumber();
            // A missing merchant unpredictable number is replaced by 0, so the builder always
            // receives a value.
            if (expectedDSRPUn == null) {
                expectedDSRPUn = 0L;
            }

            final Long unpredictableNumber = expectedDSRPUn;

            //default to UCAF if acceptanceType is not specified...
            RemoteCryptogramType cryptogramType = RemoteCryptogramType.UCAF;
            // Only a non-null acceptance type overrides the UCAF default.
            // getCryptogramTypeFromString maps UCAF and ICC and returns null for anything else, so
            // an unknown value reaches the builder as a null type.
            if (info.getMerchant().getAcceptanceType() != null) {
                cryptogramType = getCryptogramTypeFromString(info.getMerchant().getAcceptanceType());
            }

            Checkout checkout = info.getCheckout();
            CheckoutDetails checkoutDetails = checkout.getDetails();

            Long amount = checkoutDetails.getAmount();
            Integer currencyCode = checkoutDetails.getCurrency();
            Date date = checkout.getCreateTimestamp();
            CountryCode countryCode = CountryCode.getByCode(info.getMerchant().getCountry());
            Byte transactionType = 0x01;

            contextBuilder = new DsrpTransactionContextImpl.Builder()
                    .setTransactionAmount(amount)
                    .setCurrencyCode(currencyCode)
                    .setCountryCode(countryCode.getNumeric())
                    .setTransactionType(transactionType)
                    .setCryptogramType(cryptogramType)
                    .setOptionalUnpredictableNumber(unpredictableNumber)
                    .setTransactionDate(date);

            DsrpTransactionOutcome dsrpTransactionOutcome = mpCard.processDsrpTransaction(contextBuilder.build());

            if (dsrpTransactionOutcome.getResult() == DsrpTransactionOutcome.Result.OK) {
                outputData = dsrpTransactionOutcome.getDsrpOutputData();
            } else {
                Log.i("DSRP tx outcome", dsrpTransactionOutcome.getResult().toString());
                listener.onRemotePaymentError(WalletErrorBuilder.buildError(IWalletError.WalletErrorCode.NOT_AVAILABLE_AT_THE_MOMENT, "Process Dsrp payment failed"));
                return;
            }
        } catch (Exception e) {
            listener.onRemotePaymentError(WalletErrorBuilder.fromException(e));
            return;
        }
        // This call sits outside the try block. An exception thrown from the success callback,
        // which runs the checkout confirmation, is therefore not caught here and cannot also
        // trigger onRemotePaymentError.
        listener.onRemotePaymentComplete(outputData);
    }

    /**
     * ICC acceptance maps to the DE55 cryptogram. Matching is exact and case-sensitive, and
     * switching on a null string would throw, so the caller checks for null before calling.
     */
    private RemoteCryptogramType getCryptogramTypeFromString(String acceptanceType) {
        switch (acceptanceType) {
            case "UCAF":
                return RemoteCryptogramType.UCAF;
            case "ICC":
                return RemoteCryptogramType.DE55;
        }
        return null;
    }

    /**
     * Records the chosen card and sets the flag before onPaymentReady, so the flag is already true
     * when the listener hears that the payment is ready.
     */
    private void startPaymentSuccess(WalletCard card, RemotePaymentListener listener) {
        this.cardToUse = card;
        setPaymentInProgress(true);
        listener.onPaymentReady();
    }

    /**
     * Clears the flag before onPaymentAborted, so the listener may retry from inside the callback.
     */
    private void sendError(RemotePaymentListener listener, IWalletError error) {
        setPaymentInProgress(false);
        listener.onPaymentAborted(error);
    }

    /**
     * Builds the JSON sent as DSRP information: the cryptogram data and type, the given
     * unpredictable number, an eciFlag for UCAF only, the device PAN, and the expiry split into
     * month and year. Returns null when there is no output data or when any step fails, for
     * example an expiry that does not parse. The confirmation then goes out without DSRP
     * information.
     */
    private String getDSRPInformation(DsrpOutputData outputData, String unpredictableNumber) {

        if (outputData == null){
            return null;
        }

        try {
            JSONObject remotePaymentParams = new JSONObject();

            // The engine gives UCAF as Base64 text and DE55 as TLV bytes, sent in hex.
            byte[] cryptogram = outputData.getTransactionCryptogramData();
            remotePaymentParams.put("DSRPData", outputData.getCryptogramType() == RemoteCryptogramType.UCAF
                    ? new String(cryptogram, StandardCharsets.US_ASCII) : ByteArray.of(cryptogram).toHexString());
            remotePaymentParams.put("DSRPDataType", outputData.getCryptogramType().toString());
            remotePaymentParams.put("unpredictableNumber", unpredictableNumber);

            if (outputData.getCryptogramType() == RemoteCryptogramType.UCAF) {
                remotePaymentParams.put("eciFlag", "02");
            }

            remotePaymentParams.put("dpan", outputData.getPan());

            String expiryString = outputData.getExpirationDate();

            // The engine's expiry arrives as yyMMdd. Parsing and reformatting it yields a
            // four-digit year and a two-digit month, and the day is dropped. SimpleDateFormat
            // places the two-digit year within a century window around the current date.
            SimpleDateFormat incoming = new SimpleDateFormat("yyMMdd", Locale.getDefault());
            Date expiry = incoming.parse(expiryString);

            String year = new SimpleDateFormat("yyyy", Locale.getDefault()).format(expiry);
            String month = new SimpleDateFormat("MM", Locale.getDefault()).format(expiry);
            remotePaymentParams.put("expiryMonth", month);
            remotePaymentParams.put("expiryYear", year);
            return remotePaymentParams.toString();
        } catch (Exception e) {
            LOGGER.error("getDSRPInformation error: {}", e.getMessage(), e);
            return null;
        }
    }
}
