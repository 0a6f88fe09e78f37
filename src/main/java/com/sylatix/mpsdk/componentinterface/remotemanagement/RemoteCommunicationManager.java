/*
 * Extends registration with remote-management requests: initialize hands over the crypto engine,
 * HTTP manager, event listener and three providers. Most request methods return a String, and
 * outcomes are reported through the RemoteCommunicationEventListener given to initialize.
 * processNotificationData takes push payloads, and cancelPendingRequests and getCurrentRequestId
 * expose queued work.
 */
package com.sylatix.mpsdk.componentinterface.remotemanagement;

import com.sylatix.mpsdk.componentinterface.SingleUseKeyStatus;
import com.sylatix.mpsdk.componentinterface.crypto.CommunicationParametersProvider;
import com.sylatix.mpsdk.componentinterface.crypto.PinDataProvider;
import com.sylatix.mpsdk.componentinterface.crypto.RemoteManagementCrypto;
import com.sylatix.mpsdk.componentinterface.crypto.WalletIdentificationDataProvider;
import com.sylatix.mpsdk.componentinterface.crypto.keys.DekEncryptedData;
import com.sylatix.mpsdk.componentinterface.http.HttpManager;

import java.security.GeneralSecurityException;

/**
 * Remote management: registration data, push notifications and the requests to the server.
 */
public interface RemoteCommunicationManager extends MpaManagementHelper {
    void initialize(RemoteManagementCrypto remoteManagementCrypto,
            HttpManager httpManager,
            RemoteCommunicationEventListener eventListener,
            CommunicationParametersProvider communicationParametersProvider,
            WalletIdentificationDataProvider walletIdentificationDataProvider,
            CommunicationRetryParametersProvider communicationRetryParametersProvider);

    DekEncryptedData getSetPinRequestData(PinDataProvider pinDataProvider) throws GeneralSecurityException;

    WalletIdentificationDataProvider getWalletIdentificationDataProvider();

    /**
     * Takes the push payload as a String and throws RemoteManagementException.
     */
    void processNotificationData(String notificationData) throws RemoteManagementException;

    boolean cancelPendingRequests();

    String getCurrentRequestId();

    String requestChangePin(String cardId, PinDataProvider pinDataProvider);

    String requestChangeWalletPin(PinDataProvider pinDataProvider);

    /**
     * Both this and requestReplenish send the card's current SingleUseKeyStatus array with the
     * card id.
     */
    String requestDeleteCard(String cardId, SingleUseKeyStatus[] singleUseKeyStatus);

    String requestReplenish(String cardId, SingleUseKeyStatus[] singleUseKeyStatus);

    String requestSetPin(String cardId, PinDataProvider pinDataProvider);

    String requestSetWalletPin(PinDataProvider pinDataProvider);

    String requestSystemHealth();

    /**
     * Unlike the other request methods, it returns nothing; results come through
     * onTaskStatusReceived or onTaskStatusReceivedFailure.
     */
    void requestTaskStatusUpdate(String requestId);
}
