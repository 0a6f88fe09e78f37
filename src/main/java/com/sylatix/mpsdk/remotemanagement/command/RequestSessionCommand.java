/*
 * Opens a remote management session by posting the payment app instance id, provider id and mobile
 * key set id as plain JSON to the requestSession path under the remote management service URL.
 * send does nothing when a valid session already exists and fails early when no communication
 * parameters are stored. parseResponse returns null and handleResponse ignores its argument:
 * success just marks the command completed with WAIT_FOR_SESSION and calls onCompleted. The
 * command is never retryable, all instances compare equal, and an error that would remove it or
 * invalidate the session clears the whole queue instead.
 */
package com.sylatix.mpsdk.remotemanagement.command;

import com.sylatix.mpsdk.componentinterface.crypto.CommunicationParametersProvider;
import com.sylatix.mpsdk.componentinterface.crypto.RemoteManagementCrypto;
import com.sylatix.mpsdk.componentinterface.crypto.WalletIdentificationDataProvider;
import com.sylatix.mpsdk.componentinterface.http.HttpException;
import com.sylatix.mpsdk.componentinterface.http.HttpManager;
import com.sylatix.mpsdk.componentinterface.http.HttpMethod;
import com.sylatix.mpsdk.componentinterface.remotemanagement.CommunicationRetryParametersProvider;
import com.sylatix.mpsdk.componentinterface.remotemanagement.RemoteManagementException;
import com.sylatix.mpsdk.remotemanagement.commands.RemoteManagementListener;
import com.sylatix.mpsdk.remotemanagement.json.request.RequestSessionRequest;
import com.sylatix.mpsdk.remotemanagement.json.response.CmsDBaseResponse;
import com.sylatix.mpsdk.remotemanagement.queue.CommandState;
import com.sylatix.mpsdk.remotemanagement.queue.CommandStatus;
import com.sylatix.mpsdk.remotemanagement.queue.ErrorAction;
import com.sylatix.mpsdk.remotemanagement.session.SessionHolder;
import com.sylatix.mpsdk.utils.log.McbpLoggerInstance;

import java.security.GeneralSecurityException;

/**
 * RequestSession remote management command
 */
public final class RequestSessionCommand extends AbstractRemoteRequest {

    public RequestSessionCommand(final String requestId,
                                 final HttpManager httpManager,
                                 final RemoteManagementCrypto crypto,
                                 final SessionHolder sessionHolder,
                                 final WalletIdentificationDataProvider walletIdentificationDataProvider,
                                 final RemoteManagementListener callback,
                                 final CommunicationParametersProvider communicationParameters,
                                 final CommunicationRetryParametersProvider communicationRetryParameters) {
        super(requestId, httpManager, crypto, sessionHolder, walletIdentificationDataProvider,
                callback, communicationParameters, communicationRetryParameters);
    }

    @Override
    public void send() {
        // A session counts as active only when it exists and reports itself valid; a missing or
        // invalid session leads to a new request.
        final boolean hasActiveSession = sessionStore.getSession() != null && sessionStore.getSession().isValid();

        if (hasActiveSession) {
            // Returns without sending, changing state or calling the listener.
            return;
        }
        // Failing this check sets the queue action to CLEAR_QUEUE and no request is sent.
        if (!communicationParameters.hasCommunicationParameters()) {
            notifyRequestError(ErrorAction.REMOVE_FROM_QUEUE, "MOBILE_KEYS_MISSING",
                    "Failed to execute request session command", null);
            return;
        }

        try {
            // The body goes out as plain JSON, without buildCmsDRequest wrapping; the key set id
            // comes from the mobile keys whose presence was checked just above.
            final RequestSessionRequest requestSessionRequest = new RequestSessionRequest(new String(
                walletDataProvider.getPaymentAppInstanceId()),
                new String(walletDataProvider.getPaymentAppProviderId()),
                communicationParameters.getEncryptedMobileKeys().getKeySetId());

            McbpLoggerInstance.getInstance();
            requestSessionRequest.toString();

            sendRequest(requestSessionRequest.buildAsJson());
        } catch (HttpException e) {
            notifyRequestError(ErrorAction.REMOVE_FROM_QUEUE, "SDK_COMMUNICATION_ERROR",
                    "Failed to execute Session HTTP request", e);
        } catch (GeneralSecurityException e) {
            notifyRequestError(ErrorAction.REMOVE_FROM_QUEUE, "SDK_CRYPTO_OPERATION_FAILED",
                    "Failed to execute request session command", e);
        } catch (RemoteManagementException e) {
            notifyRequestError(ErrorAction.REMOVE_FROM_QUEUE, e.getErrorCode(), e.getMessage(), e);
        }
    }

    @Override
    void handleResponse(CmsDBaseResponse response) {
        setStatusCode(CommandState.COMPLETED_SUCCEEDED);
        // The command completes, but its queue status is WAIT_FOR_SESSION rather than
        // REMOVE_FROM_QUEUE.
        requestStatus = CommandStatus.WAIT_FOR_SESSION;
        listener.onCompleted();
    }

    @Override
    void notifyRequestError(ErrorAction errorAction, String errorCode, String errorMessage, Exception exception) {
        this.errorCode = errorCode;
        setStatusCode(CommandState.COMPLETED_FAILED);
        action = errorAction;
        // Both REMOVE_FROM_QUEUE and INVALIDATE_SESSION_AND_TRY_AGAIN become CLEAR_QUEUE before
        // the listener is told, e.g. the MOBILE_KEYS_MISSING failure in send leaves action at
        // CLEAR_QUEUE; any other action is stored as given and not reported.
        if (action == ErrorAction.REMOVE_FROM_QUEUE || action == ErrorAction.INVALIDATE_SESSION_AND_TRY_AGAIN) {
            this.action = ErrorAction.CLEAR_QUEUE;
            listener.onStepFailed(errorCode, errorMessage, exception);
        }
    }

    @Override
    public void cancel() {
        // Cancelling always marks the command CANCELED and removes only this command, unlike an
        // error, which clears the queue.
        setStatusCode(CommandState.CANCELED);
        listener.onStepFailed("CANCELED", "Request Session command cancelled", null);
        action = ErrorAction.REMOVE_FROM_QUEUE;
    }

    @Override
    public HttpMethod getHttpMethod() {
        return HttpMethod.POST;
    }

    @Override
    public boolean equals(Object object) {
        // Any two session request commands are equal, whatever their ids; any other type, or null,
        // is not equal.
        if (object instanceof RequestSessionCommand) {
            return true;
        } else {
            return false;
        }
    }

    @Override
    public boolean isRetryable() {
        // Reported as never retryable, whatever the failure.
        return false;
    }

    @Override
    public String getUrl() {
        // Built from the remote management service URL in the communication parameters plus the
        // path below.
        return communicationParameters.getRemoteManagementServiceUrl() + getPath();
    }

    @Override
    CmsDBaseResponse parseResponse(byte[] response) {
        // No reply body is parsed; handleResponse ignores its argument, so null is enough.
        return null;
    }

    @Override
    String getPath() {
        return "/paymentapp/1/0/requestSession";
    }
}
