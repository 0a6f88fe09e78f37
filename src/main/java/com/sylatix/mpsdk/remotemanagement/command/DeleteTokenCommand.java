/*
 * Builds and sends a request asking CMS-D to delete one token, identified by its token reference,
 * together with the statuses of its single-use keys, as a command run by the remote-management
 * queue. send() sets the state to SENDING, wraps the JSON request with buildCmsDRequest and posts
 * it to the delete path through sendRequest. The response is parsed into a plain CmsDBaseResponse,
 * and handleResponse marks the command COMPLETED and removable, then reports success with the
 * token reference. Each failure caught in send and each cancel ends in an onRequestError call
 * carrying the same token reference, so the listener can tie every outcome back to the token.
 */
package com.sylatix.mpsdk.remotemanagement.command;

import com.sylatix.mpsdk.componentinterface.SingleUseKeyStatus;
import com.sylatix.mpsdk.componentinterface.crypto.CommunicationParametersProvider;
import com.sylatix.mpsdk.componentinterface.crypto.RemoteManagementCrypto;
import com.sylatix.mpsdk.componentinterface.crypto.WalletIdentificationDataProvider;
import com.sylatix.mpsdk.componentinterface.http.HttpException;
import com.sylatix.mpsdk.componentinterface.http.HttpManager;
import com.sylatix.mpsdk.componentinterface.http.HttpMethod;
import com.sylatix.mpsdk.componentinterface.remotemanagement.CommunicationRetryParametersProvider;
import com.sylatix.mpsdk.componentinterface.remotemanagement.RemoteManagementException;
import com.sylatix.mpsdk.remotemanagement.json.request.DeleteTokenRequest;
import com.sylatix.mpsdk.remotemanagement.json.response.CmsDBaseResponse;
import com.sylatix.mpsdk.remotemanagement.commands.RemoteManagementListener;
import com.sylatix.mpsdk.remotemanagement.session.SessionHolder;
import com.sylatix.mpsdk.remotemanagement.queue.CommandState;
import com.sylatix.mpsdk.remotemanagement.queue.CommandStatus;
import com.sylatix.mpsdk.remotemanagement.queue.ErrorAction;
import com.sylatix.mpsdk.utils.log.McbpLoggerInstance;

import java.security.GeneralSecurityException;

/**
 * <i>Delete Token command.</i><br>
 * <br>
 * This class implements the system 'Delete Token' command.<br>
 */
public final class DeleteTokenCommand extends AbstractRemoteRequest {

    /**
     * Token to delete: sent in the request body, passed to every listener callback, and the only
     * field equals compares.
     */
    private final String tokenReference;
    /**
     * Statuses of the token's single-use keys, stored as the array reference given and passed
     * unchanged into the request body.
     */
    private final SingleUseKeyStatus[] singleUseKeyStatuses;
    /**
     * Set from the requestId argument and passed as the first argument of DeleteTokenRequest.
     */
    private final String walletId;

    /**
     * Constructor.
     *
     * @param requestId            the request Id
     * @param httpManager          the Http Manager
     * @param remoteManagementCrypto  the Remote Management Crypto
     * @param sessionHolder        the session holder
     * @param walletIdProvider     the Wallet Identification Data Provider
     * @param callback             the Remote Management Listener
     * @param communicationParametersProvider the CMS-D parameters provider
     * @param tokenReference       the token reference
     * @param singleUseKeyStatuses the single use key statuses
     */
    public DeleteTokenCommand(final String requestId,
                              final HttpManager httpManager,
                              final RemoteManagementCrypto remoteManagementCrypto,
                              final SessionHolder sessionHolder,
                              final WalletIdentificationDataProvider walletIdProvider,
                              final RemoteManagementListener callback,
                              final CommunicationParametersProvider communicationParametersProvider,
                              final String tokenReference,
                              final SingleUseKeyStatus[] singleUseKeyStatuses,
                              final CommunicationRetryParametersProvider communicationRetryParametersProvider) {
        // The base class receives the transport, crypto, session and retry providers; listener,
        // requestStatus, action and errorCode, used below, are inherited from it.
        super(requestId, httpManager, remoteManagementCrypto, sessionHolder, walletIdProvider, callback,
                communicationParametersProvider, communicationRetryParametersProvider);
        this.tokenReference = tokenReference;
        this.singleUseKeyStatuses = singleUseKeyStatuses;
        this.walletId = requestId;
    }

    /**
     * See {@link AbstractRemoteRequest#getPath()}.
     */
    @Override
    final String getPath() {
        // Together with the POST from getHttpMethod, this path selects the delete operation.
        return "/paymentapp/1/0/delete";
    }

    /**
     * See {@link AbstractRemoteRequest#parseResponse(byte[])}.
     */
    @Override
    final CmsDBaseResponse parseResponse(final byte[] data) {
        // Only the common response type is parsed; handleResponse reads nothing from it beyond
        // reaching this point.
        return CmsDBaseResponse.valueOf(data);
    }

    /**
     * See {@link AbstractRemoteRequest#handleResponse(CmsDBaseResponse)}.
     */
    @Override
    final void handleResponse(final CmsDBaseResponse response) {
        // State and queue status are set before the listener runs, so a listener that inspects the
        // command on completion already sees COMPLETED and REMOVE_FROM_QUEUE.
        setStatusCode(CommandState.COMPLETED);
        this.requestStatus = CommandStatus.REMOVE_FROM_QUEUE;
        this.listener.onRequestCompleted(this, this.tokenReference);
    }

    /**
     * See {@link AbstractRemoteRequest#notifyRequestError(ErrorAction, String, String, Exception)}.
     */
    @Override
    final void notifyRequestError(final ErrorAction action, final String errorCode,
                                  final String errorMessage, final Exception e) {
        // Error code, FAILED state and action are recorded whatever the action is; the listener is
        // told only when the action is REMOVE_FROM_QUEUE, otherwise the error stays on the command
        // alone.
        this.errorCode = errorCode;
        setStatusCode(CommandState.FAILED);
        this.action = action;
        if (this.action == ErrorAction.REMOVE_FROM_QUEUE) {
            this.listener.onRequestError(this, this.tokenReference, errorCode, errorMessage, e);
        }
    }

    /**
     * See {@link AbstractRemoteRequest#send()}.
     */
    @Override
    public final void send() {

        // Each HttpException, GeneralSecurityException or RemoteManagementException thrown while
        // building, wrapping or sending is turned into notifyRequestError with REMOVE_FROM_QUEUE,
        // so each of them reaches the listener instead of leaving send.
        try {
            // Creates the Delete Token json request message
            setStatusCode(CommandState.SENDING);
            // Argument order is wallet id, token reference, then key statuses.
            final DeleteTokenRequest deleteTokenRequest = new DeleteTokenRequest(walletId, tokenReference,
                    singleUseKeyStatuses);
            McbpLoggerInstance.getInstance();
            deleteTokenRequest.toString();

            // Sends the Delete Token json request message to CMS-D
            sendRequest(buildCmsDRequest(deleteTokenRequest.buildAsJson()).buildAsJson());
        } catch (final HttpException he) {
            // Transport and crypto failures get fixed SDK codes; a RemoteManagementException keeps
            // its own code and message.
            notifyRequestError(ErrorAction.REMOVE_FROM_QUEUE, "SDK_COMMUNICATION_ERROR",
                    "Failed to execute Delete Token HTTP request", he);
        } catch (final GeneralSecurityException gse) {
            notifyRequestError(ErrorAction.REMOVE_FROM_QUEUE, "SDK_CRYPTO_OPERATION_FAILED",
                    "Failed to execute set Delete Token command", gse);
        } catch (final RemoteManagementException rme) {
            notifyRequestError(ErrorAction.REMOVE_FROM_QUEUE, rme.getErrorCode(), rme.getMessage(), rme);
        }
    }

    /**
     * See {@link AbstractRemoteRequest#cancel()}.
     */
    @Override
    public final void cancel() {
        // For OTHER_REQUEST_IN_PROCESS or DUPLICATE_REQUEST the listener gets a CANCELED error
        // with that reason, but state and action are left as they are; only the final branch sets
        // CANCELLED and REMOVE_FROM_QUEUE.
        if (getStatusCode() == CommandState.OTHER_REQUEST_IN_PROCESS) {
            this.listener.onRequestError(this, this.tokenReference, "CANCELED", "Another request is already in process", null);
        } else if (getStatusCode() == CommandState.DUPLICATE_REQUEST) {
            this.listener.onRequestError(this, this.tokenReference, "CANCELED", "Duplicate Request", null);
        } else {
            setStatusCode(CommandState.CANCELLED);
            this.listener.onRequestError(
                    this, this.tokenReference, "CANCELED", "Delete Token command cancelled or Could not get a valid " +
                    "session from CMS-D", null);
            // Assigned after the listener call, so during the callback the action still holds its
            // earlier value.
            this.action = ErrorAction.REMOVE_FROM_QUEUE;
        }
    }

    /**
     * See {@link AbstractRemoteRequest#getHttpMethod()}.
     */
    @Override
    public final HttpMethod getHttpMethod() {
        return HttpMethod.POST;
    }

    /**
     * See {@link java.lang.Object#equals(Object)}.
     */
    @Override
    public final boolean equals(final Object obj) {
        // Two delete commands are equal when their token references match ignoring case, e.g.
        // "abc1" and "ABC1" compare equal even if key statuses differ; any other type gives false.
        if (obj instanceof DeleteTokenCommand) {
            final DeleteTokenCommand dc = (DeleteTokenCommand) obj;
            return dc.tokenReference.equalsIgnoreCase(this.tokenReference);
        }
        return false;
    }
}
