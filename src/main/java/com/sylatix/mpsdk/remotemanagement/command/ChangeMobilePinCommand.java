/*
 * Builds a change-mobile-PIN request for the remote management server, sends it, and turns the
 * outcome into listener callbacks. The constructor fixes the request's ids. send() encrypts the
 * new PIN under the wallet's DEK, wraps the JSON in a CmsDRequest envelope and posts it.
 * handleResponse maps the server result to success, incorrect PIN or failure. Every failure passes
 * through reportError, which calls onHttpRetryError when a referenceId is set and onRequestFailed
 * otherwise. Commands are equal when their referenceId matches ignoring case, so the queue's
 * duplicate check treats two such commands as one.
 */
package com.sylatix.mpsdk.remotemanagement.command;

import com.sylatix.mpsdk.componentinterface.crypto.CommunicationParametersProvider;
import com.sylatix.mpsdk.componentinterface.crypto.PinDataProvider;
import com.sylatix.mpsdk.componentinterface.crypto.RemoteManagementCrypto;
import com.sylatix.mpsdk.componentinterface.crypto.WalletIdentificationDataProvider;
import com.sylatix.mpsdk.componentinterface.crypto.keys.DekEncryptedData;
import com.sylatix.mpsdk.componentinterface.http.HttpException;
import com.sylatix.mpsdk.componentinterface.http.HttpManager;
import com.sylatix.mpsdk.componentinterface.http.HttpMethod;
import com.sylatix.mpsdk.componentinterface.remotemanagement.CommunicationRetryParametersProvider;
import com.sylatix.mpsdk.componentinterface.remotemanagement.RemoteManagementException;
import com.sylatix.mpsdk.remotemanagement.commands.RemoteManagementListener;
import com.sylatix.mpsdk.remotemanagement.json.encrypted.CmsDRequest;
import com.sylatix.mpsdk.remotemanagement.json.request.ChangeMobilePinRequest;
import com.sylatix.mpsdk.remotemanagement.json.response.ChangeMobilePinResponse;
import com.sylatix.mpsdk.remotemanagement.json.response.CmsDBaseResponse;
import com.sylatix.mpsdk.remotemanagement.queue.CommandState;
import com.sylatix.mpsdk.remotemanagement.queue.CommandStatus;
import com.sylatix.mpsdk.remotemanagement.queue.ErrorAction;
import com.sylatix.mpsdk.remotemanagement.session.SessionHolder;
import com.sylatix.mpsdk.utils.log.McbpLoggerInstance;

import java.security.GeneralSecurityException;
import java.util.UUID;

public class ChangeMobilePinCommand extends AbstractRemoteRequest {

    /**
     * handleResponse compares the server result against these strings ignoring case.
     */
    private final String successResult = "SUCCESS";
    private final String incorrectPinResult = "INCORRECT_PIN";
    private final String invalidInputResult = "INVALID_INPUT";

    protected String referenceId;
    protected String requestId2;

    protected ChangeMobilePinRequest request;
    protected final PinDataProvider pinDataProvider;

    public ChangeMobilePinCommand(String requestId, HttpManager httpManager, RemoteManagementCrypto remoteManagementCrypto, SessionHolder sessionHolder, WalletIdentificationDataProvider walletIdentificationDataProvider, RemoteManagementListener remoteManagementListener, CommunicationParametersProvider communicationParametersProvider, String referenceId, PinDataProvider pinDataProvider, CommunicationRetryParametersProvider communicationRetryParametersProvider) {
        super(requestId, httpManager, remoteManagementCrypto, sessionHolder, walletIdentificationDataProvider, remoteManagementListener, communicationParametersProvider, communicationRetryParametersProvider);

        this.referenceId = referenceId;
        // A fresh random UUID per command instance, sent with the request id and referenceId.
        this.requestId2 = UUID.randomUUID().toString();
        this.pinDataProvider = pinDataProvider;

        // The request is built once here, and send() only adds the encrypted PIN to it, so a
        // resend of this command reuses the same ids.
        this.request = new ChangeMobilePinRequest(super.getRequestId(), this.referenceId, this.requestId2);

        // Logged before send() sets the new PIN, so the log holds only the ids.
        McbpLoggerInstance.getInstance().logDebug(request.toString());
    }

    @Override
    CmsDBaseResponse parseResponse(byte[] bytes) {
        // handleResponse casts to ChangeMobilePinResponse and relies on this method producing that
        // type.
        return ChangeMobilePinResponse.valueOf(bytes);
    }

    @Override
    public void send() {

        // The encrypted DEK comes from the communication parameters, so without them the command
        // fails at once with MOBILE_KEYS_MISSING, before its state becomes IN_PROGRESS.
        if (!communicationParameters.hasCommunicationParameters()) {
            notifyRequestError(ErrorAction.REMOVE_FROM_QUEUE, "MOBILE_KEYS_MISSING", "Failed to execute set pin command", null);
            return;
        }

        try {
            setStatusCode(CommandState.IN_PROGRESS);
            // The provider already supplies the new PIN encrypted, and it is encrypted again under
            // the DEK taken from the encrypted mobile keys, using the wallet data.
            final DekEncryptedData encryptedPinData = crypto.encryptPinBlockWithDek(communicationParameters.getEncryptedMobileKeys().getEncryptedDek(),
                     walletDataProvider, pinDataProvider.getEncryptedNewPin());

            request.setNewMobilePin(encryptedPinData);

            // The base class wraps the plain request JSON in a CmsDRequest, and that envelope's
            // JSON is what gets posted.
            final CmsDRequest cmsDRequest = buildCmsDRequest(request.buildAsJson());

            final String data = cmsDRequest.buildAsJson();

            sendRequest(data);

        } catch (HttpException e) {
            // Every catch here uses REMOVE_FROM_QUEUE, so the listener is told at once and the
            // queue does not retry.
            notifyRequestError(ErrorAction.REMOVE_FROM_QUEUE, "SDK_COMMUNICATION_ERROR", "Failed to execute Set PIN HTTP request", e);
        } catch (GeneralSecurityException e) {
            notifyRequestError(ErrorAction.REMOVE_FROM_QUEUE, "SDK_CRYPTO_OPERATION_FAILED", "Failed to execute set PIN command", e);
        } catch (RemoteManagementException e) {
            notifyRequestError(ErrorAction.REMOVE_FROM_QUEUE, e.getErrorCode(), e.getMessage(), e);
        }

    }

    /**
     * errorId is -1 for generic failures and carries the remaining PIN tries for an incorrect PIN;
     * for example, CANCELED with "Duplicate Request" yields "Change Pin request is cancelled or
     * Duplicate Request".
     */
    protected void reportError(int errorId, String errorCode, String message, Exception exception) {
        String description = errorCode.equals("CANCELED") ? "Change Pin request is cancelled or "+message : message;
        if (referenceId != null) {
            listener.onHttpRetryError(referenceId, errorId, errorCode, description, exception);
        } else {
            listener.onRequestFailed(errorId, errorCode, description, exception);
        }
    }

    @Override
    void notifyRequestError(ErrorAction errorAction, String errorCode, String message, Exception exception) {
        this.errorCode = errorCode;
        setStatusCode(CommandState.FAILED);
        this.action = errorAction;
        if (this.action == ErrorAction.REMOVE_FROM_QUEUE) {
            reportError(-1, errorCode, message, exception);
        }
    }

    @Override
    void handleResponse(CmsDBaseResponse cmsDBaseResponse) {
        final ChangeMobilePinResponse response = (ChangeMobilePinResponse) cmsDBaseResponse;

        // Results are compared ignoring case. Any result other than SUCCESS or INCORRECT_PIN
        // fails the command and removes it from the queue.
        if (response.getResult().equalsIgnoreCase(successResult)) {
            setStatusCode(CommandState.SUCCESS);
            // The SUCCESS state makes the queue read this request status rather than the error
            // action.
            requestStatus = CommandStatus.REMOVE_FROM_QUEUE;

            notifyCompletion();

        } else if (response.getResult().equalsIgnoreCase(incorrectPinResult)) {
            setStatusCode(CommandState.FAILED);
            action = ErrorAction.REMOVE_FROM_QUEUE;
            // The server's remaining tries become the errorId; with 2 tries left the listener gets
            // reportError(2, "INCORRECT_MOBILE_PIN", ...). This path bypasses notifyRequestError,
            // so the errorCode field is not updated.
            reportError(response.getMobilePinTriesRemaining(), "INCORRECT_MOBILE_PIN", "Incorrect current PIN supplied to set/change PIN request", null);
        } else {
            // The server's result string becomes the error code, for example INVALID_INPUT.
            notifyRequestError(ErrorAction.REMOVE_FROM_QUEUE, response.getResult(), "Failed to execute set PIN command", null);
        }
    }

    @Override
    public void cancel() {
        // When the queue marked this command as another request in process or as a duplicate, only
        // the listener is told and the state and action stay as they are.
        if (super.getStatusCode() == CommandState.ANOTHER_REQUEST_IN_PROCESS) {
            reportError(-1, "CANCELED", "Another request is already in process", null);
            return;
        }
        if (super.getStatusCode() == CommandState.DUPLICATE) {
            reportError(-1, "CANCELED", "Duplicate Request", null);
            return;
        }
        // Any other state becomes CANCELLED, the listener gets the session failure message, and
        // then the command is marked for removal.
        setStatusCode(CommandState.CANCELLED);
        reportError(-1, "CANCELED", "Could not get a valid session from CMS-D", null);
        action = ErrorAction.REMOVE_FROM_QUEUE;
    }

    @Override
    public HttpMethod getHttpMethod() {
        return HttpMethod.POST;
    }

    /**
     * Without a referenceId the listener gets onFinished; with one it gets onPinUpdated for that
     * id.
     */
    protected void notifyCompletion() {
        if (referenceId == null) {
            listener.onFinished();
        } else {
            listener.onPinUpdated(referenceId);
        }
    }

    @Override
    String getPath() {
        return "/paymentapp/1/0/changeMobilePin";
    }

    @Override
    public boolean equals(Object o) {
        if (o instanceof ChangeMobilePinCommand) {
            ChangeMobilePinCommand command = (ChangeMobilePinCommand) o;
            // Two commands that both have a null referenceId are equal.
            return command.referenceId == null ? referenceId == null : command.referenceId.equalsIgnoreCase(referenceId);
        }
        return false;
    }
}
