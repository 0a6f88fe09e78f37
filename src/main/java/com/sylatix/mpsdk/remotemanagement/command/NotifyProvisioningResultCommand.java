/*
 * Reports the result of a provisioning operation, identified by provisioningId, to CMS-D as a
 * queued command. send() builds a NotifyProvisionRequest from the provisioning id, request id, two
 * status fields and the result data, wraps it with buildCmsDRequest and posts it to the
 * notifyProvisioningResult path. A success response is parsed only as CmsDBaseResponse and leads
 * to onRequestStarted; errors go to onStatusChanged and cancels to onSessionError, both keyed by
 * the provisioning id. equals returns false for every argument.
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
import com.sylatix.mpsdk.remotemanagement.json.request.NotifyProvisionRequest;
import com.sylatix.mpsdk.remotemanagement.json.response.CmsDBaseResponse;
import com.sylatix.mpsdk.remotemanagement.commands.RemoteManagementListener;
import com.sylatix.mpsdk.remotemanagement.session.SessionHolder;
import com.sylatix.mpsdk.remotemanagement.queue.CommandState;
import com.sylatix.mpsdk.remotemanagement.queue.CommandStatus;
import com.sylatix.mpsdk.remotemanagement.queue.ErrorAction;
import com.sylatix.mpsdk.utils.log.McbpLoggerInstance;

import java.security.GeneralSecurityException;

/**
 * <i>Send Notify Provisioning Result command.</i><br>
 * <br>
 * This class implements the system 'Notify Provisioning Result' command.<br>
 */
public final class NotifyProvisioningResultCommand extends AbstractRemoteRequest {

    /**
     * Identifies the provisioning being reported: first field of the request and first argument of
     * both error callbacks.
     */
    private String provisioningId;
    /**
     * Status code field of the request; set to null in the constructor and not reassigned anywhere
     * in this class.
     */
    private String statusCode2;
    /**
     * Status message field of the request; set to null in the constructor and not reassigned
     * anywhere in this class.
     */
    private String statusMessage;
    /**
     * Caller-supplied result data, passed unchanged as the last request field.
     */
    private String resultData;

    /**
     * Constructor.
     *
     * @param requestId               the Request Id
     * @param httpManager             the Http Manager
     * @param remoteManagementCrypto  the Remote Management Crypto
     * @param sessionHolder           the session holder
     * @param walletIdProvider the Wallet Identification Data
     * @param callback                the Remote Management Listener
     * @param communicationParametersProvider the CMS-D parameters provider
     * @param provisioningId          the provisioning Id
     * @param resultData              the result data
     * @param communicationRetryParametersProvider the communication retry parameters provider
     */
    public NotifyProvisioningResultCommand(final String requestId,
                                           final HttpManager httpManager,
                                           final RemoteManagementCrypto remoteManagementCrypto,
                                           final SessionHolder sessionHolder,
                                           final WalletIdentificationDataProvider walletIdProvider,
                                           final RemoteManagementListener callback,
                                           final CommunicationParametersProvider communicationParametersProvider,
                                           final String provisioningId,
                                           final String resultData,
                                           final CommunicationRetryParametersProvider
                                                   communicationRetryParametersProvider) {
        // The base class takes the shared transport, crypto, session, listener and retry settings;
        // the provisioning fields are kept here.
        super(requestId, httpManager, remoteManagementCrypto, sessionHolder, walletIdProvider, callback,
                communicationParametersProvider, communicationRetryParametersProvider);
        this.provisioningId = provisioningId;
        // The constructor takes no arguments for the two status fields, so both start as null and
        // the request is built with null for them.
        this.statusCode2 = null;
        this.statusMessage = null;
        this.resultData = resultData;
    }


    /**
     * See {@link AbstractRemoteRequest#getPath()}.
     */
    @Override
    final String getPath() {
        // Sent with POST, as returned by getHttpMethod.
        return "/paymentapp/1/0/notifyProvisioningResult";
    }

    /**
     * See {@link AbstractRemoteRequest#parseResponse(byte[])}.
     */
    @Override
    final CmsDBaseResponse parseResponse(final byte[] data) {
        // Only the common response type is parsed; handleResponse does not read it.
        return CmsDBaseResponse.valueOf(data);
    }

    /**
     * See {@link AbstractRemoteRequest#handleResponse(CmsDBaseResponse)}.
     */
    @Override
    final void handleResponse(final CmsDBaseResponse response) {
        // Marks the command done and removable, then calls onRequestStarted with no arguments, so
        // the listener is not told which provisioning was reported.
        setStatusCode(CommandState.COMPLETED);
        this.requestStatus = CommandStatus.REMOVE_FROM_QUEUE;
        this.listener.onRequestStarted();
    }

    /**
     * See {@link AbstractRemoteRequest#notifyRequestError(ErrorAction, String, String, Exception)}.
     */
    @Override
    final void notifyRequestError(final ErrorAction action, final String errorCode,
                                  final String errorMessage, final Exception e) {
        // Error code, FAILED state and action are always stored; for REMOVE_FROM_QUEUE,
        // onStatusChanged gets the provisioning id, code and message, while the exception e is not
        // passed on.
        this.errorCode = errorCode;
        setStatusCode(CommandState.FAILED);
        this.action = action;
        if (this.action == ErrorAction.REMOVE_FROM_QUEUE) {
            this.listener.onStatusChanged(this.provisioningId, errorCode, errorMessage);
        }
    }

    /**
     * See {@link AbstractRemoteRequest#send()}.
     */
    @Override
    public final void send() {

        try {
            // Creates the NotifyProvisioning json request message
            final NotifyProvisionRequest notifyProvisionRequest = new NotifyProvisionRequest(this.provisioningId,
                    this.getRequestId(), this.statusCode2, this.statusMessage, this.resultData);
            McbpLoggerInstance.getInstance();
            notifyProvisionRequest.toString();

            // Sends the NotifyProvisioning json request message to CMS-D
            sendRequest(buildCmsDRequest(notifyProvisionRequest.buildAsJson()).buildAsJson());
        } catch (final HttpException he) {
            // Fixed SDK codes for transport and crypto failures; a RemoteManagementException keeps
            // its own code and message. All use REMOVE_FROM_QUEUE, so each reaches
            // onStatusChanged.
            notifyRequestError(ErrorAction.REMOVE_FROM_QUEUE, "SDK_COMMUNICATION_ERROR", "Failed to execute " +
                    "Notify Provision Result HTTP request", he);
        } catch (final GeneralSecurityException gse) {
            notifyRequestError(ErrorAction.REMOVE_FROM_QUEUE, "SDK_CRYPTO_OPERATION_FAILED", "Failed to execute " +
                    "Notify Provision Result command", gse);
        } catch (final RemoteManagementException rme) {
            notifyRequestError(ErrorAction.REMOVE_FROM_QUEUE, rme.getErrorCode(), rme.getMessage(), rme);
        }
    }

    /**
     * See {@link AbstractRemoteRequest#cancel()}.
     */
    @Override
    public final void cancel() {
        // Cancel has no separate branches: CANCELLED is set whatever the current state, including
        // OTHER_REQUEST_IN_PROCESS or DUPLICATE_REQUEST.
        setStatusCode(CommandState.CANCELLED);
        // onSessionError carries the provisioning id and a CANCELED code; the null last argument
        // means no exception is attached.
        this.listener.onSessionError(this.provisioningId, "CANCELED", "Notify Provisioning Result command " +
                "cancelled or Could not get a valid session from CMS-D", null);
        // Set after the listener call, so the callback still sees the earlier action.
        this.action = ErrorAction.REMOVE_FROM_QUEUE;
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
        // Always false, so this command never equals another object, itself included.
        return false;
    }

}
