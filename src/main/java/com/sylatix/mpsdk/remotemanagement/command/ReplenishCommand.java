/*
 * Asks for new transaction credentials for one token by posting its key statuses, wrapped by
 * buildCmsDRequest, to the replenish path, and turns each returned credential into a SingleUseKey.
 * send marks the request started and posts it; parseResponse yields a ReplenishResponse;
 * handleResponse checks for mobile keys and a non-empty credential list, then buildSingleUseKeys
 * runs every key and the IDN through the crypto exchange calls before the list goes to the
 * listener. Failures go through notifyRequestError, which reports a retry failure with the command
 * attached. Two replenish commands are equal when their token references match ignoring case.
 */
package com.sylatix.mpsdk.remotemanagement.command;

import com.sylatix.mpsdk.componentinterface.SingleUseKey;
import com.sylatix.mpsdk.componentinterface.SingleUseKeyStatus;
import com.sylatix.mpsdk.componentinterface.crypto.CommunicationParametersProvider;
import com.sylatix.mpsdk.componentinterface.crypto.RemoteManagementCrypto;
import com.sylatix.mpsdk.componentinterface.crypto.WalletIdentificationDataProvider;
import com.sylatix.mpsdk.componentinterface.crypto.keys.DekEncryptedData;
import com.sylatix.mpsdk.componentinterface.crypto.keys.RMKekEncryptedData;
import com.sylatix.mpsdk.componentinterface.http.HttpException;
import com.sylatix.mpsdk.componentinterface.http.HttpManager;
import com.sylatix.mpsdk.componentinterface.http.HttpMethod;
import com.sylatix.mpsdk.componentinterface.remotemanagement.CommunicationRetryParametersProvider;
import com.sylatix.mpsdk.componentinterface.remotemanagement.RemoteManagementException;
import com.sylatix.mpsdk.remotemanagement.commands.RemoteManagementListener;
import com.sylatix.mpsdk.remotemanagement.json.credentials.TransactionCredentialData;
import com.sylatix.mpsdk.remotemanagement.json.request.ReplenishRequest;
import com.sylatix.mpsdk.remotemanagement.json.response.CmsDBaseResponse;
import com.sylatix.mpsdk.remotemanagement.json.response.ReplenishResponse;
import com.sylatix.mpsdk.remotemanagement.queue.CommandState;
import com.sylatix.mpsdk.remotemanagement.queue.CommandStatus;
import com.sylatix.mpsdk.remotemanagement.queue.ErrorAction;
import com.sylatix.mpsdk.remotemanagement.session.SessionHolder;
import com.sylatix.mpsdk.utils.log.McbpLoggerInstance;

import java.security.GeneralSecurityException;
import java.util.ArrayList;

/**
 * Replenish remote management command
 */
public final class ReplenishCommand extends AbstractRemoteRequest {

    /**
     * Token whose credentials are replenished; also the only field used by equals and the token
     * reported in every listener callback.
     */
    private final String tokenUniqueReference;
    /**
     * Key statuses sent unchanged in the request; the array is held by reference, not copied.
     */
    private final SingleUseKeyStatus[] keyStatuses;

    public ReplenishCommand(final String id,
                            final HttpManager httpManager,
                            final RemoteManagementCrypto crypto,
                            final SessionHolder sessionHolder,
                            final WalletIdentificationDataProvider walletIdentificationDataProvider,
                            final RemoteManagementListener callback,
                            final CommunicationParametersProvider communicationParameters,
                            final String tokenUniqueReference,
                            final SingleUseKeyStatus[] keyStatuses,
                            final CommunicationRetryParametersProvider communicationRetryParameters) {
        super(id, httpManager, crypto, sessionHolder, walletIdentificationDataProvider, callback,
                communicationParameters, communicationRetryParameters);
        this.tokenUniqueReference = tokenUniqueReference;
        this.keyStatuses = keyStatuses;
    }

    @Override
    public void send() {
        try {
            // The state moves to REQUEST_STARTED before anything can throw; each catch below then
            // overwrites it with COMPLETED_FAILED through notifyRequestError.
            setStatusCode(CommandState.REQUEST_STARTED);
            ReplenishRequest replenishRequest =
                    new ReplenishRequest(getRequestId(), tokenUniqueReference, keyStatuses);

            McbpLoggerInstance.getInstance();
            replenishRequest.toString();

            String replenishSecureData = buildCmsDRequest(replenishRequest.buildAsJson()).buildAsJson();
            sendRequest(replenishSecureData);
        } catch (GeneralSecurityException e) {
            notifyRequestError(ErrorAction.REMOVE_FROM_QUEUE, "SDK_CRYPTO_OPERATION_FAILED",
                    "Failed to execute replenish command", e);
        } catch (HttpException e) {
            notifyRequestError(ErrorAction.REMOVE_FROM_QUEUE, "SDK_COMMUNICATION_ERROR",
                    "Failed to execute replenish HTTP request", e);
        } catch (RemoteManagementException e) {
            notifyRequestError(ErrorAction.REMOVE_FROM_QUEUE, e.getErrorCode(), e.getMessage(), e);
        }
    }

    @Override
    CmsDBaseResponse parseResponse(byte[] response) {
        // Must stay paired with handleResponse, which casts its argument to ReplenishResponse.
        return ReplenishResponse.valueOf(response);
    }

    @Override
    void handleResponse(CmsDBaseResponse response) {
        ReplenishResponse replenishResponse = (ReplenishResponse)response;
        // Without stored communication parameters there is no encrypted DEK for the key exchanges,
        // so the command fails before reading the credentials.
        if (!communicationParameters.hasCommunicationParameters()) {
            notifyRequestError(ErrorAction.REMOVE_FROM_QUEUE, "MOBILE_KEYS_MISSING",
                    "Failed to decrypt replenish response", null);
            return;
        }
        try {
            // A null or empty credential array is treated as an error rather than an empty
            // success, so the listener never receives an empty key list.
            if (replenishResponse.getTransactionCredentials() == null ||
                    replenishResponse.getTransactionCredentials().length <= 0) {
                notifyRequestError(ErrorAction.REMOVE_FROM_QUEUE, "MISSING_TRANSACTION_CREDENTIALS",
                        "No transaction credentials received from CMS-D", null);
                return;
            }
            // This one encrypted DEK from the stored mobile keys is the second argument of every
            // key exchange and of the IDN call.
            RMKekEncryptedData encryptedDek = communicationParameters.getEncryptedMobileKeys().getEncryptedDek();
            ArrayList<SingleUseKey> singleUseKeys =
                    buildSingleUseKeys(replenishResponse.getTransactionCredentials(), encryptedDek);
            // State and queue status are set before the listener runs, so the listener sees the
            // command as succeeded and due for removal.
            setStatusCode(CommandState.COMPLETED_SUCCEEDED);
            requestStatus = CommandStatus.REMOVE_FROM_QUEUE;
            // The request id goes with the keys so the listener can match them to this replenish
            // request.
            listener.onSingleUseKeysReceived(tokenUniqueReference, getRequestId(), singleUseKeys);
        } catch (GeneralSecurityException e) {
            notifyRequestError(ErrorAction.REMOVE_FROM_QUEUE, "SDK_CRYPTO_OPERATION_FAILED",
                    "Failed to exchange transaction credential encryption", e);
        }
    }

    /**
     * Same contract as the other commands, except the failure is reported through
     * onRequestRetryFailed with this command attached; actions other than REMOVE_FROM_QUEUE are
     * stored without notifying anyone.
     */
    @Override
    void notifyRequestError(ErrorAction errorAction, String errorCode, String errorMessage, Exception exception) {
        this.errorCode = errorCode;
        setStatusCode(CommandState.COMPLETED_FAILED);
        action = errorAction;
        if (action == ErrorAction.REMOVE_FROM_QUEUE) {
            listener.onRequestRetryFailed(this, tokenUniqueReference, errorCode, errorMessage, exception);
        }
    }

    @Override
    public void cancel() {
        // While PROCESSING or after a non-retryable error, only CANCELED is reported and state and
        // action stay as they were; otherwise the command becomes CANCELED and is removed from the
        // queue.
        if (getStatusCode() == CommandState.PROCESSING) {
            listener.onRequestRetryFailed(this, tokenUniqueReference, "CANCELED",
                    "Another request is already in process", null);
        } else if (getStatusCode() == CommandState.RESPONSE_ERROR_NOT_RETRYABLE) {
            listener.onRequestRetryFailed(this, tokenUniqueReference, "CANCELED", "Duplicate Request", null);
        } else {
            setStatusCode(CommandState.CANCELED);
            listener.onRequestRetryFailed(this, tokenUniqueReference, "CANCELED",
                    "Replenish command cancelled or Could not get a valid session from CMS-D", null);
            action = ErrorAction.REMOVE_FROM_QUEUE;
        }
    }

    @Override
    public HttpMethod getHttpMethod() {
        return HttpMethod.POST;
    }

    @Override
    public boolean equals(Object object) {
        // Case-insensitive match on the token reference, e.g. "abc" and "ABC" are equal; any other
        // type, or null, is not equal.
        if (object instanceof ReplenishCommand) {
            return ((ReplenishCommand)object).tokenUniqueReference.equalsIgnoreCase(tokenUniqueReference);
        } else {
            return false;
        }
    }

    /**
     * Produces one SingleUseKey per credential, in the same order and number as the input. A
     * failing key exchange aborts the whole list with GeneralSecurityException, while a failing
     * IDN conversion surfaces as IllegalArgumentException instead.
     */
    private ArrayList<SingleUseKey> buildSingleUseKeys(TransactionCredentialData[] transactionCredentials,
                                                       final RMKekEncryptedData encryptedDek)
            throws GeneralSecurityException {
        // Capacity preset to the credential count since exactly one key is added per credential.
        ArrayList<SingleUseKey> keys = new ArrayList<>(transactionCredentials.length);

        // One stateful helper serves both the contactless and the remote-payment triples; each
        // exchange call overwrites all three slots, so the getters must be read right after the
        // matching exchange and before the next one.
        KeyExchange keyExchange = new KeyExchange() {
            private byte[] firstKey;
            private byte[] secondKey;
            private byte[] thirdKey;

            @Override
            public void exchange(byte[] encryptedMdKey, byte[] encryptedUmdSingleUseKey, byte[] encryptedUmdKey)
                    throws GeneralSecurityException {
                // A missing key becomes an empty array rather than null, so the key fields built
                // below are never null.
                if (encryptedMdKey == null) {
                    firstKey = new byte[0];
                } else {
                    firstKey = crypto.exchangeDekForLocalDek(new DekEncryptedData(encryptedMdKey), encryptedDek)
                            .getEncryptedData();
                }
                if (encryptedUmdSingleUseKey == null) {
                    secondKey = new byte[0];
                } else {
                    secondKey = crypto.exchangeDekForLocalDek(new DekEncryptedData(encryptedUmdSingleUseKey),
                            encryptedDek).getEncryptedData();
                }
                if (encryptedUmdKey == null) {
                    thirdKey = new byte[0];
                } else {
                    thirdKey = crypto.exchangeDekForLocalDek(new DekEncryptedData(encryptedUmdKey), encryptedDek)
                            .getEncryptedData();
                }
            }

            @Override
            public byte[] getFirstKey() {
                // firstKey is null only before the first exchange call; an empty array is returned
                // in that case.
                return firstKey == null ? new byte[0] : firstKey;
            }

            @Override
            public byte[] getSecondKey() {
                return secondKey == null ? new byte[0] : secondKey;
            }

            @Override
            public byte[] getThirdKey() {
                return thirdKey == null ? new byte[0] : thirdKey;
            }
        };

        for (int i = 0; i < transactionCredentials.length; i++) {
            // Contactless triple in slot order: MD session key to the first slot, UMD single-use
            // key to the second, UMD session key to the third.
            keyExchange.exchange(transactionCredentials[i].getContactlessMdSessionKey(),
                    transactionCredentials[i].getContactlessUmdSingleUseKey(),
                    transactionCredentials[i].getContactlessUmdSessionKey());

            final byte[] sessionKeyContactlessMd = keyExchange.getFirstKey();
            final byte[] sukContactlessUmd = keyExchange.getSecondKey();
            final byte[] sessionKeyContactlessUmd = keyExchange.getThirdKey();

            // Reusing the helper for the DSRP triple is fine because the contactless results were
            // already copied into locals above.
            keyExchange.exchange(transactionCredentials[i].getDsrpMdSessionKey(),
                    transactionCredentials[i].getDsrpUmdSingleUseKey(),
                    transactionCredentials[i].getDsrpUmdSessionKey());

            final byte[] sessionKeyRemotePaymentMd = keyExchange.getFirstKey();
            final byte[] sukRemotePaymentUmd = keyExchange.getSecondKey();
            final byte[] sessionKeyRemotePaymentUmd = keyExchange.getThirdKey();

            final byte[] encryptedIdn;

            try {
                // The credential's IDN is wrapped as DEK-encrypted data and converted by
                // crypto.getLocalDekEncryptedIdn under the same encrypted DEK as the keys.
                DekEncryptedData decryptedIdn = new DekEncryptedData(transactionCredentials[i].getIdn());
                encryptedIdn = crypto.getLocalDekEncryptedIdn(encryptedDek, decryptedIdn).getEncryptedData();
            } catch (GeneralSecurityException e) {
                throw new IllegalArgumentException("Invalid IDN");
            }

            // Copied into a final local so the anonymous key below can return it.
            final int atc = transactionCredentials[i].getAtc();

            // Anonymous key holding only the converted values: id, info, hash and timestamp return
            // null, and wipe and setStatus do nothing.
            keys.add(new SingleUseKey() {
                @Override
                public void wipe() {
                }

                @Override
                public String getId() {
                    return null;
                }

                @Override
                public byte[] getInfo() {
                    return null;
                }

                @Override
                public byte[] getHash() {
                    return null;
                }

                @Override
                public int getAtc() {
                    return atc;
                }

                @Override
                public byte[] getSukContactlessUmd() {
                    return sukContactlessUmd;
                }

                @Override
                public byte[] getSessionKeyContactlessMd() {
                    return sessionKeyContactlessMd;
                }

                @Override
                public byte[] getSessionKeyContactlessUmd() {
                    return sessionKeyContactlessUmd;
                }

                @Override
                public byte[] getIdn() {
                    return encryptedIdn;
                }

                @Override
                public byte[] getSukRemotePaymentUmd() {
                    return sukRemotePaymentUmd;
                }

                @Override
                public byte[] getSessionKeyRemotePaymentMd() {
                    return sessionKeyRemotePaymentMd;
                }

                @Override
                public byte[] getSessionKeyRemotePaymentUmd() {
                    return sessionKeyRemotePaymentUmd;
                }

                @Override
                public String getTimestamp() {
                    return null;
                }

                @Override
                public void setStatus(int status) {
                }
            });
        }
        return keys;
    }

    @Override
    String getPath() {
        return "/paymentapp/1/0/replenish";
    }

    /**
     * Contract for the helper above: exchange fills three slots in the order of its arguments, and
     * the getters return them until the next exchange.
     */
    protected interface KeyExchange {

        void exchange(byte[] encryptedMdKey, byte[] encryptedUmdSingleUseKey,
                byte[] encryptedUmdKey) throws GeneralSecurityException;

        byte[] getFirstKey();

        byte[] getSecondKey();

        byte[] getThirdKey();
    }
}
