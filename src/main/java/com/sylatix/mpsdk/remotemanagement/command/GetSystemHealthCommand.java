/*
 * Runs a health check against CMS-D as a queued command: send() calls sendRequest with no body,
 * and getHttpMethod makes it a GET on the health path. No response body is parsed; on success the
 * command is marked COMPLETED and removable and the listener's onQueueEmpty is called. Failures
 * and cancels are reported through onFailure, which carries no reference to the command.
 * isRetryable returns false, and equals returns false for every argument, so no two health
 * commands, nor one compared with itself, are ever equal.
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
import com.sylatix.mpsdk.remotemanagement.json.response.CmsDBaseResponse;
import com.sylatix.mpsdk.remotemanagement.commands.RemoteManagementListener;
import com.sylatix.mpsdk.remotemanagement.session.SessionHolder;
import com.sylatix.mpsdk.remotemanagement.queue.CommandState;
import com.sylatix.mpsdk.remotemanagement.queue.CommandStatus;
import com.sylatix.mpsdk.remotemanagement.queue.ErrorAction;

import java.security.GeneralSecurityException;

/**
 * <i>Get System Health command.</i><br>
 * <br>
 * This class implements the system 'Get System Health' command.<br>
 */
public final class GetSystemHealthCommand extends AbstractRemoteRequest {


    /**
     * Constructor.
     *
     * @param requestId            the Request Id
     * @param httpManager          the Http Manager
     * @param remoteManagementCrypto  the Remote Management Crypto
     * @param sessionHolder        the session holder
     * @param walletIdProvider     the Wallet Identification Data Provider
     * @param callback             the Remote Management Listener
     * @param communicationParametersProvider the CMS-D parameters provider
     */
    public GetSystemHealthCommand(final String requestId,
                                  final HttpManager httpManager,
                                  final RemoteManagementCrypto remoteManagementCrypto,
                                  final SessionHolder sessionHolder,
                                  final WalletIdentificationDataProvider walletIdProvider,
                                  final RemoteManagementListener callback,
                                  final CommunicationParametersProvider communicationParametersProvider,
                                  final CommunicationRetryParametersProvider communicationRetryParametersProvider) {
        // No fields of its own: everything the health check needs is held by the base class.
        super(requestId, httpManager, remoteManagementCrypto, sessionHolder, walletIdProvider, callback,
                communicationParametersProvider, communicationRetryParametersProvider);
    }

    /**
     * See {@link AbstractRemoteRequest#getPath()}.
     */
    @Override
    final String getPath() {
        // Paired with GET from getHttpMethod and the null body passed in send.
        return "/paymentapp/1/0/health";
    }

    /**
     * See {@link AbstractRemoteRequest#parseResponse(byte[])}.
     */
    @Override
    final CmsDBaseResponse parseResponse(final byte[] data) {
        // Returns null instead of parsing, which is enough because handleResponse never reads its
        // argument.
        return null;
    }

    /**
     * See {@link AbstractRemoteRequest#handleResponse(CmsDBaseResponse)}.
     */
    @Override
    final void handleResponse(final CmsDBaseResponse response) {
        // Success is signalled through onQueueEmpty rather than a per-request callback, so the
        // listener receives no request id or result.
        setStatusCode(CommandState.COMPLETED);
        this.requestStatus = CommandStatus.REMOVE_FROM_QUEUE;
        this.listener.onQueueEmpty();
    }

    /**
     * See {@link AbstractRemoteRequest#notifyRequestError(ErrorAction, String, String, Exception)}.
     */
    @Override
    final void notifyRequestError(final ErrorAction action, final String errorCode,
                                  final String errorMessage, final Exception e) {
        // Error code, FAILED state and action are always stored; onFailure is called only for
        // REMOVE_FROM_QUEUE and gets the code, message and cause but no command reference.
        this.errorCode = errorCode;
        setStatusCode(CommandState.FAILED);
        this.action = action;
        if (this.action == ErrorAction.REMOVE_FROM_QUEUE) {
            this.listener.onFailure(errorCode, errorMessage, e);
        }
    }

    /**
     * See {@link AbstractRemoteRequest#send()}.
     */
    @Override
    public final void send() {

        // The null body means no request message is built and nothing is wrapped with
        // buildCmsDRequest; any HttpException, GeneralSecurityException or
        // RemoteManagementException from sendRequest is still mapped to an error below.
        try {
            // Sends the Get System Health request to CMS-D without a body
            sendRequest(null);
        } catch (final HttpException he) {
            // Fixed SDK codes for transport and crypto failures; a RemoteManagementException keeps
            // its own code and message.
            notifyRequestError(ErrorAction.REMOVE_FROM_QUEUE, "SDK_COMMUNICATION_ERROR",
                    "Failed to execute Get System Health HTTP request", he);
        } catch (final GeneralSecurityException gse) {
            notifyRequestError(ErrorAction.REMOVE_FROM_QUEUE, "SDK_CRYPTO_OPERATION_FAILED",
                    "Failed to execute Get System Health command", gse);
        } catch (final RemoteManagementException rme) {
            notifyRequestError(ErrorAction.REMOVE_FROM_QUEUE, rme.getErrorCode(), rme.getMessage(), rme);
        }
    }

    /**
     * See {@link AbstractRemoteRequest#cancel()}.
     */
    @Override
    public final void cancel() {
        // OTHER_REQUEST_IN_PROCESS and DUPLICATE_REQUEST only report CANCELED with their reason;
        // any other state is switched to CANCELLED and then marked REMOVE_FROM_QUEUE after the
        // listener call.
        if (getStatusCode() == CommandState.OTHER_REQUEST_IN_PROCESS) {
            this.listener.onFailure("CANCELED", "Another request is already in process", null);
        } else if (getStatusCode() == CommandState.DUPLICATE_REQUEST) {
            this.listener.onFailure("CANCELED", "Duplicate Request", null);
        } else {
            setStatusCode(CommandState.CANCELLED);
            this.listener.onFailure(
                    "CANCELED", "Get System Health command cancelled or Could not get a valid session from CMS-D", null);
            this.action = ErrorAction.REMOVE_FROM_QUEUE;
        }
    }

    /**
     * See {@link AbstractRemoteRequest#getHttpMethod()}.
     */
    @Override
    public final HttpMethod getHttpMethod() {
        // GET matches the null body sent in send.
        return HttpMethod.GET;
    }

    /**
     * This GetSystemHealth command is not retried.
     *
     * @return false
     */
    @Override
    public final boolean isRetryable() {
        // Returning false opts this command out of retries, although a retry provider is still
        // handed to the base class.
        return false;
    }

    /**
     * See {@link java.lang.Object#equals(Object)}.
     */
    @Override
    public final boolean equals(final Object obj) {
        // Always false, so an equality check never finds a match for a health command, even with
        // itself.
        return false;
    }

}
