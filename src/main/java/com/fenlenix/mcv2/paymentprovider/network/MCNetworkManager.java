/*
 * Builds and posts wallet-service requests for the card lifecycle and for the checkout, address
 * and pairing calls, on top of an INetworkManager handed to the DecorableNetworkManager base.
 * Apart from downloadCertificate, every public method follows the same path. It picks an
 * MCMotifOperation, builds a MotifService.WALLET request through the private overload, and adds
 * walletId and deviceToken plus its own header fields. It then posts the request with the caller's
 * listener. A JSONException raised while filling the request is not thrown to the caller but
 * passed to sendRequestParseError with that same listener.
 */
package com.fenlenix.mcv2.paymentprovider.network;

import com.fenlenix.de.motifconnector.nativekit.DEMotifRequest;
import com.fenlenix.de.utility.logging.impl.DELoggerFactory;
import com.fenlenix.mcv2.paymentprovider.internal.adapters.CertificateListenerAdapter;
import com.fenlenix.mcv2.paymentprovider.internal.listeners.CertificateDownloadListener;
import com.fenlenix.mcv2.paymentprovider.remote.models.BillingAddress;
import com.fenlenix.mcv2.paymentprovider.remote.models.ShippingAddress;
import com.fenlenix.mwalletsdk.network.INetworkListener;
import com.fenlenix.mwalletsdk.network.INetworkManager;
import com.fenlenix.mwalletsdk.network.MotifService;
import com.fenlenix.mwalletsdk.network.impl.DecorableNetworkManager;

import org.json.JSONException;
import org.slf4j.Logger;

public class MCNetworkManager extends DecorableNetworkManager {

    private static final Logger LOGGER = DELoggerFactory.getLogger(MCNetworkManager.class);

    /**
     * Header keys for optional and call-specific values; walletId, deviceToken and instrumentId
     * are written as literals in each method instead.
     */
    private static final String FIELD_DSRP_CHECKOUT_DATA = "DSRP";
    private static final String FIELD_SHIPPING = "shipping";
    private static final String FIELD_BILLING = "billing";
    private static final String FIELD_CHECKOUT_STATUS = "checkoutStatus";
    private static final String FIELD_CHECKOUTID = "checkoutId";
    private static final String FIELD_PAIRINGID = "pairingId";
    private static final String FIELD_CHECKOUT_LIST_PAGE_SIZE = "pageSize";
    private static final String FIELD_SHIPPING_ADDRESS_IDS = "shippingIds";
    private static final String FIELD_BILLING_ADDRESS_IDS = "billingIds";
    private static final String FIELD_GCM_PUSH_TOKEN = "gcmPushToken";
    private static final String FIELD_CONSENT_PAIRING = "consentPairing";
    private static final String FIELD_CONNECTIONID = "connectionId";
    private static final String FIELD_DATE_FROM = "dateFrom";
    private static final String FIELD_DATE_TO = "dateTo";


    public MCNetworkManager(INetworkManager networkManager) {
        super(networkManager);
    }

    /**
     * Turns the enums into the strings the inherited buildRequestForService takes: the service's
     * toString() and the operation's wire name. The flag is passed through unchanged.
     */
    private DEMotifRequest buildRequestForService(MotifService service, MCMotifOperation operation, boolean forwardClientIdHeader) {
        return buildRequestForService(service.toString(), operation.getName(), forwardClientIdHeader);
    }

    /**
     * Sends no walletId or deviceToken and passes false for the flag. The caller's listener is
     * wrapped in a CertificateListenerAdapter before posting, so the response goes to the adapter
     * rather than straight to the listener.
     */
    public void downloadCertificate(CertificateDownloadListener listener) {
        DEMotifRequest request = buildRequestForService(MotifService.WALLET, MCMotifOperation.MASTERCARD_GET_PK_CERTIFICATE, false);
        postRequest(request, new CertificateListenerAdapter(listener));
    }

    /**
     * The jwt argument is sent as the walletId header; every method below maps it the same way.
     */
    public void mastercardUnregisterDevice(String jwt, String deviceToken, INetworkListener listener) {
        try {
            DEMotifRequest request = buildRequestForService(MotifService.WALLET, MCMotifOperation.MASTERCARD_UNREGISTER_DEVICE, true);
            request.addHeaderField("walletId", jwt);
            request.addHeaderField("deviceToken", deviceToken);

            postRequest(request, listener);
        } catch (JSONException e) {
            sendRequestParseError(listener, e);
        }
    }

    /**
     * Register, RNS update and downloadCertificate pass false as the last build argument; all
     * other calls pass true. The seven values are added with no null checks.
     */
    public void mastercardRegisterDevice(String jwt, String deviceToken, String fingerprint, String gcmPushToken, String rgk, String pubKeyFingerprint, String encryptedPin, INetworkListener listener) {
        try {
            DEMotifRequest request = buildRequestForService(MotifService.WALLET, MCMotifOperation.MASTERCARD_REGISTER_DEVICE, false);
            request.addHeaderField("walletId", jwt);
            request.addHeaderField("deviceToken", deviceToken);
            request.addHeaderField("gcmPushToken", gcmPushToken);
            request.addHeaderField("publicKeyFingerprint", pubKeyFingerprint);
            request.addHeaderField("rgk", rgk);
            request.addHeaderField("deviceFingerprint", fingerprint);
            // The header key is "mobilePIN"; the encryptedPin string is forwarded exactly as
            // given.
            request.addHeaderField("mobilePIN", encryptedPin);

            postRequest(request, listener);
        } catch (JSONException e) {
            sendRequestParseError(listener, e);
        }
    }

    /**
     * instrumentData goes out under the "deviceInfo" key, not under a key of its own name.
     */
    public void mastercardCheckEligibility(String jwt, String deviceToken, String instrumentId, String instrumentData, INetworkListener listener) {
        try {
            DEMotifRequest request = buildRequestForService(MotifService.WALLET, MCMotifOperation.MASTERCARD_CHECK_ELIGIBILITY, true);
            request.addHeaderField("walletId", jwt);
            request.addHeaderField("deviceToken", deviceToken);
            request.addHeaderField("instrumentId", instrumentId);
            request.addHeaderField("deviceInfo", instrumentData);
            postRequest(request, listener);
        } catch (JSONException e) {
            sendRequestParseError(listener, e);
        }
    }

    /**
     * cardUid is sent as instrumentId, the same key the block, unblock and delete calls use for
     * the instrument.
     */
    public void mastercardDigitizeCard(String jwt, String deviceToken, String cardUid, INetworkListener listener) {
        try {
            DEMotifRequest request = buildRequestForService(MotifService.WALLET, MCMotifOperation.MASTERCARD_DIGITIZE_CARD, true);
            request.addHeaderField("walletId", jwt);
            request.addHeaderField("deviceToken", deviceToken);
            request.addHeaderField("instrumentId", cardUid);
            postRequest(request, listener);
        } catch (JSONException e) {
            sendRequestParseError(listener, e);
        }
    }

    /**
     * Block, unblock and delete send the same five headers and differ only in the operation;
     * freezeReason goes out as reasonCode next to reason.
     */
    public void mastercardBlockCard(String jwt, String deviceToken, String mdesInstrument, String reason, String freezeReason, INetworkListener listener) {
        try {
            DEMotifRequest request = buildRequestForService(MotifService.WALLET, MCMotifOperation.MASTERCARD_BLOCK, true);
            request.addHeaderField("walletId", jwt);
            request.addHeaderField("deviceToken", deviceToken);
            request.addHeaderField("instrumentId", mdesInstrument);
            request.addHeaderField("reason", reason);
            request.addHeaderField("reasonCode", freezeReason);
            postRequest(request, listener);
        } catch (JSONException e) {
            sendRequestParseError(listener, e);
        }
    }

    public void mastercardUnblockCard(String jwt, String deviceToken, String mdesInstrument, String reason, String freezeReason, INetworkListener listener) {
        try {
            DEMotifRequest request = buildRequestForService(MotifService.WALLET, MCMotifOperation.MASTERCARD_UNBLOCK, true);
            request.addHeaderField("walletId", jwt);
            request.addHeaderField("deviceToken", deviceToken);
            request.addHeaderField("instrumentId", mdesInstrument);
            request.addHeaderField("reason", reason);
            request.addHeaderField("reasonCode", freezeReason);
            postRequest(request, listener);
        } catch (JSONException e) {
            sendRequestParseError(listener, e);
        }
    }

    /**
     * Carries the same reason and reasonCode pair as block; the operation's wire name is
     * "mcDeleteToken".
     */
    public void mastercardDeleteCard(String jwt, String deviceToken, String mdesInstrument, String reason, String freezeReason, INetworkListener listener) {
        try {
            DEMotifRequest request = buildRequestForService(MotifService.WALLET, MCMotifOperation.MASTERCARD_DELETE, true);
            request.addHeaderField("walletId", jwt);
            request.addHeaderField("deviceToken", deviceToken);
            request.addHeaderField("instrumentId", mdesInstrument);
            request.addHeaderField("reason", reason);
            request.addHeaderField("reasonCode", freezeReason);
            postRequest(request, listener);
        } catch (JSONException e) {
            sendRequestParseError(listener, e);
        }
    }

    /**
     * Sends only the push token beyond the common headers; gcmToken goes out under the
     * "gcmPushToken" key, the same key registration uses.
     */
    public void mastercardUpdateRNSInfo(String jwt, String deviceToken, String gcmToken, INetworkListener listener) {
        try {
            DEMotifRequest request = buildRequestForService(MotifService.WALLET, MCMotifOperation.MASTERCARD_UPDATE_RNS_INFO, false);
            request.addHeaderField("walletId", jwt);
            request.addHeaderField("deviceToken", deviceToken);
            request.addHeaderField("gcmPushToken", gcmToken);
            postRequest(request, listener);
        } catch (JSONException e) {
            sendRequestParseError(listener, e);
        }
    }

    /**
     * Unlike the card calls above, the request is built before the try. Only a JSONException from
     * adding fields or posting reaches sendRequestParseError.
     */
    public void getCheckoutInfo(String jwt, String deviceToken, String checkoutId, INetworkListener listener) {
        DEMotifRequest request = buildRequestForService(MotifService.WALLET, MCMotifOperation.MASTERPASS_GET_CHECKOUT_INFO, true);
        try {
            request.addHeaderField("walletId", jwt);
            request.addHeaderField("deviceToken", deviceToken);
            request.addHeaderField("checkoutId", checkoutId);

            postRequest(request, listener);
        } catch (JSONException e) {
            sendRequestParseError(listener, e);
        }
    }

    /**
     * Optional filters are added only when set: status when non-null, pageSize when above zero.
     * For example, 0 or -1 sends no pageSize header, while 20 sends pageSize 20.
     */
    public void getCheckouts(String jwt, String deviceToken, String status, int pageSize, INetworkListener listener) {
        DEMotifRequest request = buildRequestForService(MotifService.WALLET, MCMotifOperation.MASTERPASS_GET_CHECKOUTS, true);
        try {
            request.addHeaderField("walletId", jwt);
            request.addHeaderField("deviceToken", deviceToken);
            if (status != null) {
                request.addHeaderField(FIELD_CHECKOUT_STATUS, status);
            }
            if (pageSize > 0) {
                request.addHeaderField(FIELD_CHECKOUT_LIST_PAGE_SIZE, pageSize);
            }

            postRequest(request, listener);
        } catch (JSONException e) {
            sendRequestParseError(listener, e);
        }
    }

    /**
     * instrumentId and checkoutId are always sent. consentPairing is added only when true, so
     * false shows up as a missing field rather than a false value.
     */
    public void confirmCheckout(String jwt, String deviceToken, String checkoutId, String mdesInstrument, ShippingAddress shipping, BillingAddress billing, boolean consentPairing, String dsrpCheckoutData, INetworkListener listener) {
        DEMotifRequest request = buildRequestForService(MotifService.WALLET, MCMotifOperation.MASTERPASS_CONFIRM_CHECKOUT, true);
        try {
            request.addHeaderField("walletId", jwt);
            request.addHeaderField("deviceToken", deviceToken);
            request.addHeaderField("instrumentId", mdesInstrument);
            request.addHeaderField(FIELD_CHECKOUTID, checkoutId);

            if (consentPairing) {
                request.addHeaderField(FIELD_CONSENT_PAIRING, true);
            }
            if (billing != null) {
                // Address objects are turned into JSON here with toJSON, whereas
                // addOrUpdateAddresses takes its addresses already as JSON strings.
                request.addHeaderField(FIELD_BILLING, billing.toJSON());
            }
            if (shipping != null) {
                request.addHeaderField(FIELD_SHIPPING, shipping.toJSON());
            }
            // Checkout data goes out under the "DSRP" key, and only when non-null.
            if (dsrpCheckoutData != null) {
                request.addHeaderField(FIELD_DSRP_CHECKOUT_DATA, dsrpCheckoutData);
            }

            postRequest(request, listener);
        } catch (JSONException e) {
            sendRequestParseError(listener, e);
        }
    }

    /**
     * Sends the same headers as getCheckoutInfo, but under the FIELD_CHECKOUTID constant, which
     * holds the same "checkoutId" text as that method's literal.
     */
    public void abortCheckout(String jwt, String deviceToken, String checkoutId, INetworkListener listener) {
        DEMotifRequest request = buildRequestForService(MotifService.WALLET, MCMotifOperation.MASTERPASS_ABORT_CHECKOUT, true);
        try {
            request.addHeaderField("walletId", jwt);
            request.addHeaderField("deviceToken", deviceToken);
            request.addHeaderField(FIELD_CHECKOUTID, checkoutId);

            postRequest(request, listener);
        } catch (JSONException e) {
            sendRequestParseError(listener, e);
        }
    }

    public void getAddresses(String jwt, String deviceToken, INetworkListener listener) {
        DEMotifRequest request = buildRequestForService(MotifService.WALLET, MCMotifOperation.MASTERPASS_GET_ADDRESSES, true);
        try {
            request.addHeaderField("walletId", jwt);
            request.addHeaderField("deviceToken", deviceToken);

            postRequest(request, listener);
        } catch (JSONException e) {
            sendRequestParseError(listener, e);
        }
    }

    /**
     * Differs from getAddresses only in the operation; the headers are the same two.
     */
    public void getCustomerAddresses(String jwt, String deviceToken, INetworkListener listener) {
        DEMotifRequest request = buildRequestForService(MotifService.WALLET, MCMotifOperation.MASTERPASS_GET_CUSTOMER_ADDRESS, true);
        try {
            request.addHeaderField("walletId", jwt);
            request.addHeaderField("deviceToken", deviceToken);

            postRequest(request, listener);
        } catch (JSONException e) {
            sendRequestParseError(listener, e);
        }
    }

    /**
     * save picks the operation: true sends the save operation, false the update one. Each address
     * string is added only when non-null, so a call with only billing set carries no shipping
     * field.
     */
    public void addOrUpdateAddresses(String jwt, String deviceToken, boolean save, String shippingAddressJSON, String billingAddressJSON, INetworkListener listener) {
        MCMotifOperation operation = (save) ? MCMotifOperation.MASTERPASS_SAVE_ADDRESSES : MCMotifOperation.MASTERPASS_UPDATE_ADDRESSES;
        DEMotifRequest request = buildRequestForService(MotifService.WALLET, operation, true);
        try {
            request.addHeaderField("walletId", jwt);
            request.addHeaderField("deviceToken", deviceToken);
            if (billingAddressJSON != null) {
                request.addHeaderField(FIELD_BILLING, billingAddressJSON);
            }
            if (shippingAddressJSON != null) {
                request.addHeaderField(FIELD_SHIPPING, shippingAddressJSON);
            }
            postRequest(request, listener);
        } catch (JSONException e) {
            sendRequestParseError(listener, e);
        }
    }

    /**
     * IDs are passed as strings, and each list is added only when non-null. With both null, the
     * request carries just walletId and deviceToken.
     */
    public void deleteAddresses(String jwt, String deviceToken, String shippingIds, String billingIds, INetworkListener listener) {
        DEMotifRequest request = buildRequestForService(MotifService.WALLET, MCMotifOperation.MASTERPASS_DELETE_ADDRESSES, true);
        try {
            request.addHeaderField("walletId", jwt);
            request.addHeaderField("deviceToken", deviceToken);
            if (billingIds != null) {
                request.addHeaderField(FIELD_BILLING_ADDRESS_IDS, billingIds);
            }
            if (shippingIds != null) {
                request.addHeaderField(FIELD_SHIPPING_ADDRESS_IDS, shippingIds);
            }

            postRequest(request, listener);
        } catch (JSONException e) {
            sendRequestParseError(listener, e);
        }
    }

    /**
     * pairingId is always added, even when null; the call has no optional fields.
     */
    public void getPairingInfo(String jwt, String deviceToken, String pairingId, INetworkListener listener) {
        DEMotifRequest request = buildRequestForService(MotifService.WALLET, MCMotifOperation.MASTERPASS_GET_PAIRING_INFO, true);
        try {
            request.addHeaderField("walletId", jwt);
            request.addHeaderField("deviceToken", deviceToken);
            request.addHeaderField(FIELD_PAIRINGID, pairingId);

            postRequest(request, listener);
        } catch (JSONException e) {
            sendRequestParseError(listener, e);
        }
    }

    /**
     * Date bounds are skipped when null or empty, unlike the other optional fields here, which
     * check only for null. For example, dateFrom "" with dateTo null sends neither bound.
     */
    public void getActivePairings(String jwt, String deviceToken, String dateFrom, String dateTo, INetworkListener listener) {
        DEMotifRequest request = buildRequestForService(MotifService.WALLET, MCMotifOperation.MASTERPASS_GET_ACTIVE_PAIRINGS, true);
        try {
            request.addHeaderField("walletId", jwt);
            request.addHeaderField("deviceToken", deviceToken);

            if (dateFrom != null && dateFrom.isEmpty() == false) {
                request.addHeaderField(FIELD_DATE_FROM, dateFrom);
            }
            if (dateTo != null && dateTo.isEmpty() == false) {
                request.addHeaderField(FIELD_DATE_TO, dateTo);
            }
            postRequest(request, listener);
        } catch (JSONException e) {
            sendRequestParseError(listener, e);
        }
    }

    /**
     * transaction_id is sent under the literal "checkoutId" key, the same text as
     * FIELD_CHECKOUTID.
     */
    public void confirmPairing(String jwt, String deviceToken, String pairingId, String transaction_id, INetworkListener listener) {
        DEMotifRequest request = buildRequestForService(MotifService.WALLET, MCMotifOperation.MASTERPASS_CONFIRM_PAIRING, true);
        try {
            request.addHeaderField("walletId", jwt);
            request.addHeaderField("deviceToken", deviceToken);
            request.addHeaderField(FIELD_PAIRINGID, pairingId);
            request.addHeaderField("checkoutId", transaction_id);
            postRequest(request, listener);
        } catch (JSONException e) {
            sendRequestParseError(listener, e);
        }
    }

    /**
     * Sends the same four headers as confirmPairing; only the operation differs.
     */
    public void abortPairing(String jwt, String deviceToken, String pairingId, String transaction_id, INetworkListener listener) {
        DEMotifRequest request = buildRequestForService(MotifService.WALLET, MCMotifOperation.MASTERPASS_ABORT_PAIRING, true);
        try {
            request.addHeaderField("walletId", jwt);
            request.addHeaderField("deviceToken", deviceToken);
            request.addHeaderField(FIELD_PAIRINGID, pairingId);
            request.addHeaderField("checkoutId", transaction_id);

            postRequest(request, listener);
        } catch (JSONException e) {
            sendRequestParseError(listener, e);
        }
    }

    /**
     * Deletes by connectionId, not pairingId, and sends it under FIELD_CONNECTIONID.
     */
    public void deletePairing(String jwt, String deviceToken, String connectionId, INetworkListener listener) {
        DEMotifRequest request = buildRequestForService(MotifService.WALLET, MCMotifOperation.MASTERPASS_DELETE_ACTIVE_PAIRING, true);
        try {
            request.addHeaderField("walletId", jwt);
            request.addHeaderField("deviceToken", deviceToken);
            request.addHeaderField(FIELD_CONNECTIONID, connectionId);

            postRequest(request, listener);
        } catch (JSONException e) {
            sendRequestParseError(listener, e);
        }
    }
    
}
