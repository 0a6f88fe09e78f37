/*
 * Callbacks through which remote management reports outcomes, mostly in success and failure pairs
 * per operation: session, provisioning, replenishment, deletion, card and wallet PIN set and
 * change, system health and task status. Failure callbacks carry an Exception alongside service or
 * error details.
 */
package com.sylatix.mpsdk.componentinterface.remotemanagement;

import com.sylatix.mpsdk.componentinterface.DigitizedCard;
import com.sylatix.mpsdk.componentinterface.SingleUseKey;

import java.util.List;

/**
 * What remote management reports back to the card manager.
 */
public interface RemoteCommunicationEventListener {
    /**
     * Reset callbacks carry only the card id, or nothing in the wallet variant.
     */
    void onCardPinReset(String cardId);

    void onChangeCardMobilePinStarted(String reference, String cardId);

    /**
     * Unlike the wallet variant, card PIN failures also carry the request reference.
     */
    void onChangeCardPinFailed(String reference, int numberOfRemainingRetries, String errorData, String serviceId, Exception exception);

    void onChangeCardPinSucceeded(String reference);

    void onChangeWalletMobilePinStarted(String requestId);

    void onChangeWalletPinFailed(int numberOfRemainingRetries, String errorData, String methodName, Exception exception);

    void onChangeWalletPinSucceeded();

    void onDeleteCardFailed(String reference, String cardId, String errorCode, String errorMessage, Exception e);

    void onDeleteCardSuccess(String reference, String cardId);

    /**
     * Also hands back the card-with-keys blob as a String.
     */
    void onProvisionFailure(String reference, String digitizedCardId, String digitizedCardWithKeysBlob, Exception e);

    void onProvisionSucceeded(DigitizedCard digitizedCard, String cardId);

    void onReplenishFailed(String requestId, String cardId, String errorDataID, String serviceId, Exception exception);

    /**
     * Delivers the new credentials as SingleUseKey objects, with the reference and request id.
     */
    void onReplenishSucceeded(String reference, String requestId, List<SingleUseKey> keys);

    void onRequestSessionFailure(String reference, String serviceId, Exception e);

    void onRequestSessionSuccess();

    void onSetCardPinFailed(String reference, int numberOfRemainingRetry, String errorData, String serviceId, Exception exception);

    void onSetCardPinSucceeded(String reference);

    void onSetWalletPinFailed(int numberOfRemainingRetry, String errorData, String serviceId, Exception exception);

    void onSetWalletPinSucceeded();

    void onSystemHealthCompleted();

    void onSystemHealthFailure(String reference, String serviceId, Exception exception);

    /**
     * The task status arrives as a plain String.
     */
    void onTaskStatusReceived(String taskStatus);

    void onTaskStatusReceivedFailure(String reference, String serviceId, Exception exception);

    void onWalletPinReset();
}
