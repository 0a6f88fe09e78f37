/*
 * A PIN-change command that, on each send, encrypts the current PIN under the data encryption key
 * from the mobile keys, attaches it to the inherited request, and then lets the parent send it.
 * The listener is told only once that the update started. Whether errors and completion go to
 * reference-id callbacks or to the plain ones depends on whether referenceId is set. Two instances
 * are equal when their referenceIds match, ignoring case.
 */
package com.sylatix.mpsdk.remotemanagement.command;

import com.sylatix.mpsdk.componentinterface.crypto.CommunicationParametersProvider;
import com.sylatix.mpsdk.componentinterface.crypto.PinDataProvider;
import com.sylatix.mpsdk.componentinterface.crypto.RemoteManagementCrypto;
import com.sylatix.mpsdk.componentinterface.crypto.WalletIdentificationDataProvider;
import com.sylatix.mpsdk.componentinterface.crypto.keys.DekEncryptedData;
import com.sylatix.mpsdk.componentinterface.crypto.keys.RMKekEncryptedMobileKeys;
import com.sylatix.mpsdk.componentinterface.http.HttpManager;
import com.sylatix.mpsdk.componentinterface.remotemanagement.CommunicationRetryParametersProvider;
import com.sylatix.mpsdk.remotemanagement.commands.RemoteManagementListener;
import com.sylatix.mpsdk.remotemanagement.queue.CommandState;
import com.sylatix.mpsdk.remotemanagement.queue.ErrorAction;
import com.sylatix.mpsdk.remotemanagement.session.SessionHolder;

import java.security.GeneralSecurityException;

public final class ChangePinRequest extends ChangeMobilePinCommand {

    /**
     * Guards the start notification, so repeated send calls such as retries report it only once.
     */
    private boolean pinUpdateNotified;

    public ChangePinRequest(String requestId, HttpManager httpManager,
                            RemoteManagementCrypto crypto, SessionHolder sessionStore,
                            WalletIdentificationDataProvider walletDataProvider,
                            RemoteManagementListener listener,
                            CommunicationParametersProvider communicationParameters,
                            String tokenUniqueReference, PinDataProvider pinDataProvider,
                            CommunicationRetryParametersProvider retryParameters) {

        super(requestId, httpManager, crypto, sessionStore, walletDataProvider, listener, communicationParameters,
                tokenUniqueReference, pinDataProvider, retryParameters);
    }

    /**
     * errorCode must not be null, because equals is called on it. With a referenceId the error
     * goes to onHttpError under that id; without one it goes to onRetryFailed.
     */
    @Override
    protected void reportError(int responseCode, String errorCode, String errorDescription,
                               Exception throwable) {

        // A CANCELED code gets a prefix on its description, so a description of timeout becomes
        // Change Pin request is cancelled or timeout.
        if (errorCode.equals("CANCELED")) {
            errorDescription = "Change Pin request is cancelled or " + errorDescription;
        }

        if (this.referenceId != null) {
            this.listener.onHttpError(this.referenceId, responseCode, errorCode, errorDescription, throwable);
            return;
        }

        this.listener.onRetryFailed(responseCode, errorCode, errorDescription, throwable);
    }

    @Override
    public void send() {

        try {

            this.setStatusCode(CommandState.IN_PROGRESS);
            RMKekEncryptedMobileKeys encryptedKeys = communicationParameters.getEncryptedMobileKeys();
            // Without mobile keys there is no DEK to encrypt the PIN with, so the command is
            // dropped from the queue.
            if (encryptedKeys == null) {
                notifyRequestError(ErrorAction.REMOVE_FROM_QUEUE, "MOBILE_KEYS_MISSING",
                        "Failed to execute change PIN command", null);
                return;
            }
            // The PIN is encrypted again on every send, retries included.
            DekEncryptedData dekEncryptedPinBlock =

                    crypto.encryptPinBlockWithDek(encryptedKeys.getEncryptedDek(), this.walletDataProvider,
                            this.pinDataProvider.getEncryptedCurrentPin());
            this.request.setCurrentMobilePin(dekEncryptedPinBlock);
            if (!pinUpdateNotified) {
                if (this.referenceId != null) {
                    this.listener.onSuccess(referenceId, getRequestId());
                } else {
                    listener.onProgress(getRequestId());
                }

                this.pinUpdateNotified = true;
            }

            // Runs after the PIN is attached, so the parent sends the request with the current PIN
            // already set.
            super.send();
        } catch (GeneralSecurityException e) {

            // Any GeneralSecurityException raised in this block removes the command from the queue
            // without a retry.
            this.notifyRequestError(ErrorAction.REMOVE_FROM_QUEUE,
                    "SDK_CRYPTO_OPERATION_FAILED",
                    "Failed to execute change PIN command", e);
        }
    }

    @Override
    public boolean equals(Object object) {

        // requestId is ignored here; two null referenceIds count as equal, and ABC matches abc.
        if (object instanceof ChangePinRequest) {
            String otherReferenceId = ((ChangePinRequest) object).referenceId;
            return otherReferenceId == null ? this.referenceId == null
                    : otherReferenceId.equalsIgnoreCase(this.referenceId);
        }

        return false;
    }

    @Override
    protected void notifyCompletion() {
        // Without a referenceId, completion is reported through onCancelled; otherwise it goes to
        // onWarning with that id.
        if (this.referenceId == null) {
            this.listener.onCancelled();

            return;

        }
        this.listener.onWarning(referenceId);

    }

}
