/*
 * Asks CMS-D for the status of one task, identified by taskId, as a queued command. send() sets
 * SENDING, builds a GetTaskStatusRequest from the request id and task id, wraps it with
 * buildCmsDRequest and posts it. The response is parsed as GetTaskStatusResponse and
 * handleResponse passes its status to the listener's onInfo. Failures and cancels are reported
 * through onRetryFailure, and equals cannot tell two task-status commands apart, even when their
 * task ids differ.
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
import com.sylatix.mpsdk.remotemanagement.json.request.GetTaskStatusRequest;
import com.sylatix.mpsdk.remotemanagement.json.response.CmsDBaseResponse;
import com.sylatix.mpsdk.remotemanagement.json.response.GetTaskStatusResponse;
import com.sylatix.mpsdk.remotemanagement.commands.RemoteManagementListener;
import com.sylatix.mpsdk.remotemanagement.session.SessionHolder;
import com.sylatix.mpsdk.remotemanagement.queue.CommandState;
import com.sylatix.mpsdk.remotemanagement.queue.CommandStatus;
import com.sylatix.mpsdk.remotemanagement.queue.ErrorAction;
import com.sylatix.mpsdk.utils.log.McbpLoggerInstance;

import java.security.GeneralSecurityException;

/**
 * <i>Get Task Status command.</i><br>
 * <br>
 * This class implements the system 'Get Task Status' command.<br>
 */
public final class GetTaskStatusCommand extends AbstractRemoteRequest {

    /**
     * Task to query; used only to build the request, and ignored by equals.
     */
    private final String taskId;

    /**
     * Constructor.
     *
     * @param requestId               the Request Id
     * @param httpManager             the Http Manager
     * @param remoteManagementCrypto  the Remote Management Crypto
     * @param sessionHolder           the session holder
     * @param walletIdProvider        the Wallet Identification Data Provider
     * @param callback                the Remote Management Listener
     * @param communicationParametersProvider the CMS-D parameters provider
     * @param taskId                  the task Id
     * @param communicationRetryParametersProvider the communication retry parameters provider
     */
    public GetTaskStatusCommand(final String requestId,
                                final HttpManager httpManager,
                                final RemoteManagementCrypto remoteManagementCrypto,
                                final SessionHolder sessionHolder,
                                final WalletIdentificationDataProvider walletIdProvider,
                                final RemoteManagementListener callback,
                                final CommunicationParametersProvider communicationParametersProvider,
                                final String taskId,
                                final CommunicationRetryParametersProvider communicationRetryParametersProvider) {
        // Common transport, crypto, session, listener and retry settings are handed to the base
        // class; only the task id is kept here.
        super(requestId, httpManager, remoteManagementCrypto, sessionHolder, walletIdProvider, callback,
                communicationParametersProvider, communicationRetryParametersProvider);
        this.taskId = taskId;
    }

    /**
     * See {@link AbstractRemoteRequest#getPath()}.
     */
    @Override
    final String getPath() {
        // Sent with POST, as returned by getHttpMethod.
        return "/paymentapp/1/0/getTaskStatus";
    }

    /**
     * See {@link AbstractRemoteRequest#parseResponse(byte[])}.
     */
    @Override
    final CmsDBaseResponse parseResponse(final byte[] data) {
        // Parses into the subclass so handleResponse can downcast; this parser and the cast there
        // must stay in step or a ClassCastException follows.
        return GetTaskStatusResponse.valueOf(data);
    }

    /**
     * See {@link AbstractRemoteRequest#handleResponse(CmsDBaseResponse)}.
     */
    @Override
    final void handleResponse(final CmsDBaseResponse baseResponse) {
        // Cast holds only because parseResponse above returns GetTaskStatusResponse for this
        // command.
        final GetTaskStatusResponse response = (GetTaskStatusResponse) baseResponse;
        setStatusCode(CommandState.COMPLETED);
        this.requestStatus = CommandStatus.REMOVE_FROM_QUEUE;
        // Only the result of getStatus is passed on; the listener gets neither this command nor
        // its task id.
        this.listener.onInfo(response.getStatus());
    }

    /**
     * See {@link AbstractRemoteRequest#notifyRequestError(ErrorAction, String, String, Exception)}.
     */
    @Override
    final void notifyRequestError(final ErrorAction action, final String errorCode,
                                  final String errorMessage, final Exception e) {
        // Error code, FAILED state and action are always stored; onRetryFailure is called only
        // when the action is REMOVE_FROM_QUEUE.
        this.errorCode = errorCode;
        setStatusCode(CommandState.FAILED);
        this.action = action;
        if (this.action == ErrorAction.REMOVE_FROM_QUEUE) {
            this.listener.onRetryFailure(errorCode, errorMessage, e);
        }
    }

    /**
     * See {@link AbstractRemoteRequest#send()}.
     */
    @Override
    public final void send() {

        try {
            // Creates the GetTaskStatus json request message
            setStatusCode(CommandState.SENDING);
            // The request id comes from the base class getter, so the query carries the same id
            // this command was created with.
            final GetTaskStatusRequest getTaskStatusRequest = new GetTaskStatusRequest(getRequestId(), this.taskId);
            McbpLoggerInstance.getInstance();
            getTaskStatusRequest.toString();

            // Sends the GetTaskStatus json request message to CMS-D
            sendRequest(buildCmsDRequest(getTaskStatusRequest.buildAsJson()).buildAsJson());
        } catch (final HttpException he) {
            // Every catch uses REMOVE_FROM_QUEUE, so each caught failure reaches onRetryFailure; a
            // RemoteManagementException keeps its own code and message.
            notifyRequestError(ErrorAction.REMOVE_FROM_QUEUE, "SDK_COMMUNICATION_ERROR", "Failed to execute Get Task Status " +
                    "HTTP request", he);
        } catch (final GeneralSecurityException gse) {
            notifyRequestError(ErrorAction.REMOVE_FROM_QUEUE, "SDK_CRYPTO_OPERATION_FAILED", "Failed to execute set  Get " +
                    "Task Status command", gse);
        } catch (final RemoteManagementException rme) {
            notifyRequestError(ErrorAction.REMOVE_FROM_QUEUE, rme.getErrorCode(), rme.getMessage(), rme);
        }
    }

    /**
     * See {@link AbstractRemoteRequest#cancel()}.
     */
    @Override
    public final void cancel() {
        // OTHER_REQUEST_IN_PROCESS and DUPLICATE_REQUEST only report CANCELED with their reason
        // and leave state and action unchanged; any other state becomes CANCELLED and is then
        // marked REMOVE_FROM_QUEUE.
        if (getStatusCode() == CommandState.OTHER_REQUEST_IN_PROCESS) {
            this.listener.onRetryFailure("CANCELED", "Another request is already in process", null);
        } else if (getStatusCode() == CommandState.DUPLICATE_REQUEST) {
            this.listener.onRetryFailure("CANCELED", "Duplicate Request", null);
        } else {
            setStatusCode(CommandState.CANCELLED);
            this.listener.onRetryFailure("CANCELED", "Get Task Status command cancelled or Could " +
                    "not get a valid session from CMS-D", null);
            this.action = ErrorAction.REMOVE_FROM_QUEUE;
        }
    }

    /**
     * See {@link AbstractRemoteRequest#getHttpMethod()}.
     */
    @Override
    public final HttpMethod getHttpMethod() {
        // POST carries the wrapped JSON body built in send.
        return HttpMethod.POST;
    }

    /**
     * See {@link java.lang.Object#equals(Object)}.
     */
    @Override
    public final boolean equals(final Object obj) {
        // True for any GetTaskStatusCommand, e.g. commands for task "T1" and task "T2" compare
        // equal; false for every other type.
        return obj instanceof GetTaskStatusCommand;
    }

}
