/*
 * Builds and posts Motif wallet-service requests for the Visa token lifecycle: device and card
 * enrollment, provisioning and its confirmation, replenishment (plain, ODA and confirm), and token
 * suspend, resume and delete. Each public method builds a request for the WALLET service with the
 * matching VisaMotifOperation name and puts its arguments in as header fields. Some methods then
 * set a linear retry policy before handing the request and the caller's listener to the inherited
 * postRequest. The methods return nothing, so results reach the caller only through that listener.
 * A JSONException in the try block is passed to the listener through sendRequestParseError rather
 * than thrown to the caller.
 */
package com.fenlenix.visa.paymentprovider.network;

import com.fenlenix.de.motifconnector.nativekit.DEMotifRequest;
import com.fenlenix.mwalletsdk.network.INetworkListener;
import com.fenlenix.mwalletsdk.network.INetworkManager;
import com.fenlenix.mwalletsdk.network.MotifService;
import com.fenlenix.mwalletsdk.network.impl.DecorableNetworkManager;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Visa Network Manager
 * Connects to Motif Services for Visa APIs
 *
 */
public class VisaNetworkManager extends DecorableNetworkManager {

    /**
     * The parent manager goes to DecorableNetworkManager, whose inherited builder, post, retry and
     * error methods every call below uses.
     */
    public VisaNetworkManager(final INetworkManager parent) {
        super(parent);
    }

    /**
     * Converts the service enum with toString() and the operation to its wire name, then delegates
     * to the inherited string-based builder. The boolean passes through unchanged: it is true for
     * enrollment, provisioning and token status calls, and false only for the three replenishment
     * calls.
     */
    private DEMotifRequest buildRequestForService(final MotifService service, final VisaMotifOperation operation, boolean requireWalletSession) {
        return buildRequestForService(service.toString(), operation.getName(), requireWalletSession);
    }

    /** Enroll Device **/
    public void visaEnrollDevice(final String walletId,
                                 final String deviceToken,
                                 final JSONObject deviceInfo,
                                 INetworkListener listener)
    {
        // Enrollment passes true for requireWalletSession and sets no custom retry policy, so the
        // request posts with whatever retry behaviour the inherited builder gives it.
        final DEMotifRequest request = buildRequestForService(MotifService.WALLET, VisaMotifOperation.VISA_ENROLL_DEVICE, true);
        try {
            request.addHeaderField("walletId", walletId);
            request.addHeaderField("deviceToken", deviceToken);
            // deviceInfo goes in as a JSONObject header value rather than a string, unlike the
            // identifier fields around it.
            request.addHeaderField("deviceInfo", deviceInfo);
            postRequest(request, listener);
        } catch (JSONException e) {
            // Any JSONException in the try block skips the remaining steps, including postRequest
            // if it has not yet run, and goes to the listener instead of to the caller. Every
            // method below ends with the same pattern.
            sendRequestParseError(listener, e);
        }
    }

    /** Enroll PAN **/
    public void visaEnrollCard(final String walletId,
                               final String deviceToken,
                               final String instrumentId,
                               INetworkListener listener)
    {
        // Despite the card name, this sends the enroll PAN operation, with instrumentId
        // identifying which card to enroll.
        final DEMotifRequest request = buildRequestForService(MotifService.WALLET, VisaMotifOperation.VISA_ENROLL_PAN, true);
        try {
            request.addHeaderField("walletId", walletId);
            request.addHeaderField("deviceToken", deviceToken);
            request.addHeaderField("instrumentId", instrumentId);
            postRequest(request, listener);
        } catch (JSONException e) {
            sendRequestParseError(listener, e);
        }
    }

    /** Provision Token **/
    public void visaProvisionToken(final String walletId,
                                   final String deviceToken,
                                   final String instrumentId,
                                   final String mailAddress,
                                   INetworkListener listener)
    {
        final DEMotifRequest request = buildRequestForService(MotifService.WALLET, VisaMotifOperation.VISA_PROVISION, true);
        try {
            request.addHeaderField("walletId", walletId);
            request.addHeaderField("deviceToken", deviceToken);
            request.addHeaderField("instrumentId", instrumentId);
            request.addHeaderField("mailAddress", mailAddress);
            // Retry policy with argument 1 is set here. Provisioning, its confirmation and all
            // three replenishment calls set it before posting; enrollment and the suspend, resume
            // and delete calls do not.
            setCustomLinearRetryPolicy(request, 1);
            postRequest(request, listener);
        } catch (JSONException e) {
            sendRequestParseError(listener, e);
        }
    }

    /** Confirm Provisioning **/
    public void visaConfirmProvisioning(final String walletId,
                                        final String deviceToken,
                                        final String instrumentId,
                                        final JSONObject provisionAckRequest,
                                        INetworkListener listener)
    {
        final DEMotifRequest request = buildRequestForService(MotifService.WALLET, VisaMotifOperation.VISA_PROVISION_CONFIRM, true);
        try {
            request.addHeaderField("walletId", walletId);
            request.addHeaderField("deviceToken", deviceToken);
            request.addHeaderField("instrumentId", instrumentId);
            // The acknowledgement JSON travels as the provisionAckRequest header, next to the same
            // wallet, device and instrument identifiers that visaProvisionToken sends.
            request.addHeaderField("provisionAckRequest", provisionAckRequest);
            setCustomLinearRetryPolicy(request, 1);
            postRequest(request, listener);
        } catch (JSONException e) {
            sendRequestParseError(listener, e);
        }
    }

    /** Replenishment **/
    public void visaReplenish(final String walletId,
                                        final String deviceToken,
                                        final String instrumentId,
                                        final JSONObject replenishRequest,
                                        INetworkListener listener)
    {
        // Replenishment is one of the three operations that pass false for requireWalletSession;
        // every other method in this class passes true.
        final DEMotifRequest request = buildRequestForService(MotifService.WALLET, VisaMotifOperation.VISA_REPLENISH, false);
        try {
            request.addHeaderField("walletId", walletId);
            request.addHeaderField("deviceToken", deviceToken);
            request.addHeaderField("instrumentId", instrumentId);
            // The caller's replenishRequest JSON is sent whole as a single header value.
            request.addHeaderField("replenishRequest", replenishRequest);
            setCustomLinearRetryPolicy(request, 1);
            postRequest(request, listener);
        } catch (JSONException e) {
            sendRequestParseError(listener, e);
        }
    }

    /** Replenishment ODA **/
    public void visaReplenishODA(final String walletId,
                                               final String deviceToken,
                                               final String instrumentId,
                                               INetworkListener listener)
    {
        // The ODA variant carries no request payload, only the three identifiers, and still uses
        // the linear retry policy.
        final DEMotifRequest request = buildRequestForService(MotifService.WALLET, VisaMotifOperation.VISA_REPLENISH_ODA, false);
        try {
            request.addHeaderField("walletId", walletId);
            request.addHeaderField("deviceToken", deviceToken);
            request.addHeaderField("instrumentId", instrumentId);
            setCustomLinearRetryPolicy(request, 1);
            postRequest(request, listener);
        } catch (JSONException e) {
            sendRequestParseError(listener, e);
        }
    }

    /** Confirm Replenishment **/
    public void visaReplenishConfirm(final String walletId,
                                                   final String deviceToken,
                                                   final String instrumentId,
                                                   final JSONObject replenishAckRequest,
                                                   INetworkListener listener)
    {
        final DEMotifRequest request = buildRequestForService(MotifService.WALLET, VisaMotifOperation.VISA_REPLENISH_CONFIRM, false);
        try {
            request.addHeaderField("walletId", walletId);
            request.addHeaderField("deviceToken", deviceToken);
            request.addHeaderField("instrumentId", instrumentId);
            // The acknowledgement JSON is sent as the replenishAckRequest header. It parallels
            // provisionAckRequest in visaConfirmProvisioning, but this call passes false for
            // requireWalletSession.
            request.addHeaderField("replenishAckRequest", replenishAckRequest);
            setCustomLinearRetryPolicy(request, 1);
            postRequest(request, listener);
        } catch (JSONException e) {
            sendRequestParseError(listener, e);
        }
    }

    /** Block Token **/
    public void visaBlockCard(final String walletId,
                               final String deviceToken,
                               final String instrumentId,
                               final String reason,
                               final String reasonCode,
                               INetworkListener listener)
    {
        // Blocking sends the suspend token operation. reason and reasonCode go as two separate
        // string headers, and no custom retry policy is set.
        final DEMotifRequest request = buildRequestForService(MotifService.WALLET, VisaMotifOperation.VISA_BLOCK, true);
        try {
            request.addHeaderField("walletId", walletId);
            request.addHeaderField("deviceToken", deviceToken);
            request.addHeaderField("instrumentId", instrumentId);
            request.addHeaderField("reason", reason);
            request.addHeaderField("reasonCode", reasonCode);
            postRequest(request, listener);
        } catch (JSONException e) {
            sendRequestParseError(listener, e);
        }
    }

    /** Unblock Token **/
    public void visaUnblockCard(final String walletId,
                              final String deviceToken,
                              final String instrumentId,
                              final String reason,
                              final String reasonCode,
                              INetworkListener listener)
    {
        // Mirrors visaBlockCard field for field and differs only in sending the resume token
        // operation.
        final DEMotifRequest request = buildRequestForService(MotifService.WALLET, VisaMotifOperation.VISA_UNBLOCK, true);
        try {
            request.addHeaderField("walletId", walletId);
            request.addHeaderField("deviceToken", deviceToken);
            request.addHeaderField("instrumentId", instrumentId);
            request.addHeaderField("reason", reason);
            request.addHeaderField("reasonCode", reasonCode);
            postRequest(request, listener);
        } catch (JSONException e) {
            sendRequestParseError(listener, e);
        }
    }

    /** Delete Token **/
    public void visaDeleteCard(final String walletId,
                                final String deviceToken,
                                final String instrumentId,
                                final String reason,
                                final String reasonCode,
                                INetworkListener listener)
    {
        // Sends the same five header fields as block and unblock, but with the delete token
        // operation.
        final DEMotifRequest request = buildRequestForService(MotifService.WALLET, VisaMotifOperation.VISA_DELETE, true);
        try {
            request.addHeaderField("walletId", walletId);
            request.addHeaderField("deviceToken", deviceToken);
            request.addHeaderField("instrumentId", instrumentId);
            request.addHeaderField("reason", reason);
            request.addHeaderField("reasonCode", reasonCode);
            postRequest(request, listener);
        } catch (JSONException e) {
            sendRequestParseError(listener, e);
        }
    }
}
