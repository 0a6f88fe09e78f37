/*
 * Callback interface through which remote-management commands report progress, results and
 * failures back to the caller. Among the shown commands, ChangePinRequest uses onSuccess or
 * onProgress when a PIN update starts, onHttpError or onRetryFailed for errors, and onCancelled or
 * onWarning on completion. In each pair it picks the callback by whether it holds a reference id.
 */
package com.sylatix.mpsdk.remotemanagement.commands;

import com.sylatix.mpsdk.componentinterface.DigitizedCard;
import com.sylatix.mpsdk.componentinterface.SingleUseKey;

import java.util.ArrayList;

/**
 * The RemoteManagement listener.
 */
public interface RemoteManagementListener {

    void onCardUpdated(DigitizedCard newDigitizedCard, String tokenUniqueReference);

    void onSingleUseKeysReceived(String remotemanagementRequestId,
                                 String tokenUniqueReference, ArrayList<SingleUseKey> newSingleUseKeys);

    void onPinUpdated(String tokenUniqueReference);

    void onRequestCompleted(RemoteRequest request, String tokenUniqueReference);

    void onRequestError(RemoteRequest request, String tokenUniqueReference,
                        String errorCode, String errorDescription, Exception throwable);

    /**
     * ChangePinRequest calls this for errors when it holds a reference id, passing that id as the
     * first argument.
     */
    void onHttpError(String tokenUniqueReference, int responseCode, String errorCode,
                     String errorDescription, Exception throwable);

    void onStepFailed(String remotemanagementRequestId, String errorCode, Exception throwable);

    void onFailure(String tokenUniqueReference, String remotemanagementRequestId, Exception throwable);

    void onRequestRetryFailed(RemoteRequest request, String tokenUniqueReference, String errorCode,
                              String errorDescription, Exception throwable);

    /**
     * ChangePinRequest calls this for errors when it has no reference id.
     */
    void onRetryFailed(int responseCode, String errorCode, String errorDescription, Exception throwable);

    void onHttpRetryError(String remotemanagementRequestId, int responseCode, String errorCode,
                          String errorDescription, Exception throwable);

    void onRequestFailed(int responseCode, String remotemanagementRequestId, String errorCode, Exception throwable);

    void onRetryFailure(String remotemanagementRequestId, String tokenUniqueReference, Exception throwable);

    /**
     * ChangePinRequest passes its reference id as the first argument and its request id as the
     * second.
     */
    void onSuccess(String remotemanagementRequestId, String tokenUniqueReference);

    void onSessionError(String remotemanagementRequestId, String errorCode, String errorDescription, Exception throwable);

    void onProgress(String remotemanagementRequestId);

    void onWarning(String tokenUniqueReference);

    void onStatusChanged(String tokenUniqueReference, String remotemanagementRequestId,
                         String statusDescription);

    void onCancelled();

    void onFinished();

    void onInfo(String message);

    void onQueueEmpty();

    void onRequestStarted();

    void onCompleted();
}
