/*
 * Sends a provision request for the token reference taken from the session, wrapped by
 * buildCmsDRequest into a secured body, as a POST to the provision path, and turns the reply into
 * a DigitizedCard. send builds and posts the request, parseResponse turns the raw bytes into a
 * ProvisionResponse, and handleResponse builds the card profile with the stored mobile keys before
 * handing the card to the listener. Every failure in sending or handling goes through
 * notifyRequestError with REMOVE_FROM_QUEUE, which marks the command failed and reports a session
 * error for the token.
 */
package com.sylatix.mpsdk.remotemanagement.command;

import com.sylatix.mpsdk.componentinterface.DigitizedCard;
import com.sylatix.mpsdk.componentinterface.crypto.CommunicationParametersProvider;
import com.sylatix.mpsdk.componentinterface.crypto.RemoteManagementCrypto;
import com.sylatix.mpsdk.componentinterface.crypto.WalletIdentificationDataProvider;
import com.sylatix.mpsdk.componentinterface.crypto.keys.DekEncryptedData;
import com.sylatix.mpsdk.componentinterface.crypto.keys.RMKekEncryptedData;
import com.sylatix.mpsdk.componentinterface.http.HttpException;
import com.sylatix.mpsdk.componentinterface.http.HttpManager;
import com.sylatix.mpsdk.componentinterface.http.HttpMethod;
import com.sylatix.mpsdk.componentinterface.remotemanagement.CommunicationRetryParametersProvider;
import com.sylatix.mpsdk.componentinterface.remotemanagement.RemoteManagementException;
import com.sylatix.mpsdk.remotemanagement.commands.RemoteManagementListener;
import com.sylatix.mpsdk.remotemanagement.json.profile.DomainProfileBuilder;
import com.sylatix.mpsdk.remotemanagement.json.request.ProvisionRequest;
import com.sylatix.mpsdk.remotemanagement.json.response.CmsDBaseResponse;
import com.sylatix.mpsdk.remotemanagement.json.response.ProvisionResponse;
import com.sylatix.mpsdk.remotemanagement.queue.CommandState;
import com.sylatix.mpsdk.remotemanagement.queue.CommandStatus;
import com.sylatix.mpsdk.remotemanagement.queue.ErrorAction;
import com.sylatix.mpsdk.remotemanagement.session.SessionHolder;
import com.sylatix.mpsdk.utils.bytes.ByteArray;
import com.sylatix.mpsdk.utils.log.McbpLoggerInstance;

import java.security.GeneralSecurityException;

/**
 * Provision remote management command
 */
public final class ProvisionCommand extends AbstractRemoteRequest {

    /**
     * Token reference read once from the session in the constructor; used in the request and in
     * every listener callback, so a later change of session does not change the target token.
     */
    private String tokenUniqueReference;

    public ProvisionCommand(final String id,
                            final HttpManager httpManager,
                            final RemoteManagementCrypto crypto,
                            final SessionHolder sessionHolder,
                            final WalletIdentificationDataProvider walletIdentificationDataProvider,
                            final RemoteManagementListener callback,
                            final CommunicationParametersProvider communicationParameters,
                            final CommunicationRetryParametersProvider communicationRetryParameters) {
        super(id, httpManager, crypto, sessionHolder, walletIdentificationDataProvider, callback,
                communicationParameters, communicationRetryParameters);

        // Requires a current session with session data when the command is built; a null session
        // here throws before the command exists.
        tokenUniqueReference = sessionHolder.getSession().sessionData.getTokenUniqueReference();
    }

    @Override
    public void send() {
        try {
            ProvisionRequest provisionRequest =
                    new ProvisionRequest(tokenUniqueReference, getRequestId());

            McbpLoggerInstance.getInstance();
            provisionRequest.toString();

            // The plain request JSON is passed through buildCmsDRequest and the result is
            // serialised again before posting; each of the three catches below maps one failure
            // kind to its own error code, and all of them remove the command from the queue.
            String provisionSecureData = buildCmsDRequest(provisionRequest.buildAsJson()).buildAsJson();
            sendRequest(provisionSecureData);
        } catch (HttpException e) {
            notifyRequestError(ErrorAction.REMOVE_FROM_QUEUE, "SDK_COMMUNICATION_ERROR",
                    "Failed to execute Provision HTTP request", e);
        } catch (GeneralSecurityException e) {
            notifyRequestError(ErrorAction.REMOVE_FROM_QUEUE, "SDK_CRYPTO_OPERATION_FAILED",
                    "Failed to execute provision command", e);
        } catch (RemoteManagementException e) {
            notifyRequestError(ErrorAction.REMOVE_FROM_QUEUE, e.getErrorCode(), e.getMessage(), e);
        }
    }

    @Override
    CmsDBaseResponse parseResponse(byte[] response) {
        // Must stay paired with handleResponse, which casts its argument to ProvisionResponse.
        return ProvisionResponse.valueOf(response);
    }

    @Override
    void handleResponse(CmsDBaseResponse response) {
        ProvisionResponse provisionResponse = (ProvisionResponse)response;
        // Without stored communication parameters there is no encrypted DEK for the profile
        // builder, so the command fails before any decryption is tried.
        if (!communicationParameters.hasCommunicationParameters()) {
            notifyRequestError(ErrorAction.REMOVE_FROM_QUEUE, "MOBILE_KEYS_MISSING",
                    "Failed to decrypt provision response", null);
            return;
        }

        try {
            DekEncryptedData iccDek = null;
            String iccKek = provisionResponse.getIccKek();
            // The ICC KEK is optional: a null, empty or whitespace-only value leaves iccDek null,
            // and null is what the profile builder then receives.
            if (iccKek != null && !iccKek.trim().isEmpty()) {
                iccDek = new DekEncryptedData(ByteArray.of(iccKek).getBytes());
            }
            RMKekEncryptedData encryptedDek = communicationParameters.getEncryptedMobileKeys().getEncryptedDek();
            // The card profile, the optional ICC DEK and the encrypted DEK from the stored mobile
            // keys are combined by the builder; a GeneralSecurityException here skips all three
            // steps below.
            DigitizedCard card = DomainProfileBuilder.build(provisionResponse.getCardProfile(), iccDek, encryptedDek, crypto);
            // State and queue status are set before the listener runs, so a listener that inspects
            // the command already sees it as succeeded and due for removal.
            setStatusCode(CommandState.COMPLETED_SUCCEEDED);
            requestStatus = CommandStatus.REMOVE_FROM_QUEUE;
            listener.onCardUpdated(card, tokenUniqueReference);
        } catch (GeneralSecurityException e) {
            notifyRequestError(ErrorAction.REMOVE_FROM_QUEUE, "SDK_CRYPTO_OPERATION_FAILED",
                    "Unable to decrypt mobile keys", e);
        }
    }

    /**
     * Stores the error code and queue action and marks the command failed; only REMOVE_FROM_QUEUE
     * reaches the listener, so any other action fails silently and leaves the queue to act on the
     * stored action.
     */
    @Override
    void notifyRequestError(ErrorAction errorAction, String errorCode, String errorMessage, Exception exception) {
        this.errorCode = errorCode;
        setStatusCode(CommandState.COMPLETED_FAILED);
        action = errorAction;
        if (action == ErrorAction.REMOVE_FROM_QUEUE) {
            listener.onSessionError(tokenUniqueReference, errorCode, errorMessage, exception);
        }
    }

    @Override
    public void cancel() {
        // A command that is PROCESSING or has a non-retryable error only reports CANCELED to the
        // listener and keeps its state and queue action; any other state becomes CANCELED and is
        // removed from the queue.
        if (getStatusCode() == CommandState.PROCESSING) {
            listener.onSessionError(tokenUniqueReference, "CANCELED",
                    "Another request is already in process", null);
        } else if (getStatusCode() == CommandState.RESPONSE_ERROR_NOT_RETRYABLE) {
            listener.onSessionError(tokenUniqueReference, "CANCELED",
                    "Duplicate Request", null);
        } else {
            setStatusCode(CommandState.CANCELED);
            listener.onSessionError(tokenUniqueReference, "CANCELED",
                    "Provision command cancelled or Could not get a valid session from CMS-D", null);
            action = ErrorAction.REMOVE_FROM_QUEUE;
        }
    }

    @Override
    public HttpMethod getHttpMethod() {
        return HttpMethod.POST;
    }

    @Override
    public boolean equals(Object object) {
        // Always false, so an equality check never matches a provision command against any object.
        return false;
    }

    @Override
    String getPath() {
        return "/paymentapp/1/0/provision";
    }
}
