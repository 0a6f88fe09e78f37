/*
 * Base for remote-management commands that send an encrypted JSON request to the CMS-D service and
 * turn the reply into a typed response. A subclass builds its envelope with buildCmsDRequest,
 * which raises the outgoing counter in the shared session and encrypts the payload. It then calls
 * sendRequest, which runs the HTTP call, checks the incoming counter against the session,
 * decrypts, and hands the result to parseResponse and handleResponse. On failure sendRequest picks
 * an ErrorAction and a retry delay, which the queue reads back through getNextAction and
 * getRetryDelay. Both counters and the session expiry live on the object returned by the
 * SessionHolder.
 */
package com.sylatix.mpsdk.remotemanagement.command;

import android.util.Base64;

import com.sylatix.mpsdk.componentinterface.crypto.CommunicationParametersProvider;
import com.sylatix.mpsdk.componentinterface.crypto.RemoteManagementCrypto;
import com.sylatix.mpsdk.componentinterface.crypto.WalletIdentificationDataProvider;
import com.sylatix.mpsdk.componentinterface.crypto.keys.RMKekEncryptedMobileKeys;
import com.sylatix.mpsdk.componentinterface.crypto.keys.TransportKeyEncryptedData;
import com.sylatix.mpsdk.componentinterface.http.HttpException;
import com.sylatix.mpsdk.componentinterface.http.HttpManager;
import com.sylatix.mpsdk.componentinterface.http.HttpResponse;
import com.sylatix.mpsdk.componentinterface.remotemanagement.CommunicationRetryParametersProvider;
import com.sylatix.mpsdk.componentinterface.remotemanagement.RemoteManagementException;
import com.sylatix.mpsdk.remotemanagement.commands.RemoteManagementListener;
import com.sylatix.mpsdk.remotemanagement.commands.RemoteRequest;
import com.sylatix.mpsdk.remotemanagement.json.encrypted.CmsDRequest;
import com.sylatix.mpsdk.remotemanagement.json.encrypted.CmsDResponse;
import com.sylatix.mpsdk.remotemanagement.json.response.CmsDBaseResponse;
import com.sylatix.mpsdk.remotemanagement.queue.CommandState;
import com.sylatix.mpsdk.remotemanagement.queue.CommandStatus;
import com.sylatix.mpsdk.remotemanagement.queue.ErrorAction;
import com.sylatix.mpsdk.remotemanagement.session.ManagementSession;
import com.sylatix.mpsdk.remotemanagement.session.SessionHolder;
import com.sylatix.mpsdk.utils.TimeUtils;
import com.sylatix.mpsdk.utils.Utils;
import com.sylatix.mpsdk.utils.bytes.ByteArray;
import com.sylatix.mpsdk.utils.log.LogUtils;

import java.net.HttpURLConnection;
import java.nio.charset.Charset;
import java.security.GeneralSecurityException;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;

/**
 * T is the response type that parseResponse produces and handleResponse receives.
 */
abstract class AbstractRemoteRequest<T extends CmsDBaseResponse> implements RemoteRequest {

    // Data
    private final LogUtils logger
            = LogUtils.getInstance("REMOTE MANAGEMENT | " + AbstractRemoteRequest.class.getName());

    // Request id
    private String requestId;
    protected RemoteManagementCrypto crypto;

    /**
     * Shared session holder; both counters and the expiry are read and written on the object its
     * getSession returns.
     */
    protected final SessionHolder sessionStore;
    private HttpManager httpManager;

    protected final WalletIdentificationDataProvider walletDataProvider;
    protected CommunicationParametersProvider communicationParameters;
    protected RemoteManagementListener listener;

    // The number of retries for this request
    private final int maxRetries;

    /**
     * Supplies the retry count, read once in the constructor, and the table of default retry
     * intervals in seconds.
     */
    private final CommunicationRetryParametersProvider retryParameters;

    /**
     * Delay in milliseconds before the queue should retry; only getRetryAction sets it, and it is
     * zero until then.
     */
    private int retryDelay;

    /**
     * Headers sent with every call; the constructor sets them to JSON content type and JSON
     * accept.
     */
    private HashMap<String, String> headers;

    /**
     * Holds a CommandState constant: CREATED after construction and IN_PROGRESS once sendRequest
     * starts; other values come only through setStatusCode.
     */
    protected int statusCode;

    /**
     * Cleared at the start of each sendRequest and not assigned anywhere else in this class.
     */
    protected String errorCode;

    /**
     * Reset to null at the start of each sendRequest and not assigned anywhere else in this class.
     */
    protected CommandStatus requestStatus;

    /**
     * Set only on the HTTP-failure path of sendRequest, so it stays null after a success or after
     * a CMS-D error reply.
     */
    protected ErrorAction action;

    // The number of retries left; decremented on each retry.
    private int retriesLeft;

    /**
     * retriesLeft starts equal to the retry count from retryParameters, so a new request can be
     * retried that many times before it is removed from the queue.
     */
    AbstractRemoteRequest(String requestId, HttpManager httpManager,
                          RemoteManagementCrypto crypto, SessionHolder sessionStore,
                          WalletIdentificationDataProvider walletDataProvider,
                          RemoteManagementListener listener,
                          CommunicationParametersProvider communicationParameters,
                          CommunicationRetryParametersProvider retryParameters) {
        this.maxRetries = retryParameters.getRetryCount();
        this.retriesLeft = this.maxRetries;

        this.requestId = requestId;
        this.httpManager = httpManager;
        this.crypto = crypto;
        this.sessionStore = sessionStore;
        this.walletDataProvider = walletDataProvider;
        this.communicationParameters = communicationParameters;
        this.retryParameters = retryParameters;
        this.listener = listener;

        this.setStatusCode(CommandState.CREATED);

        this.headers = new HashMap<>();

        this.headers.put("Content-Type", "application/json");
        this.headers.put("Accept", "application/json");
    }

    /**
     * Builds the encrypted envelope for payload. The session's pendingCount is raised before
     * encryption and that raised value is bound into the ciphertext, so each call uses up a
     * counter value even if encryption then throws. The authentication code covers the session
     * data and the key set id. A successful build also starts the session's expiry clock through
     * setSessionData.
     */
    public CmsDRequest buildCmsDRequest(String payload)
            throws GeneralSecurityException {

        // Without communication parameters there are no mobile keys to encrypt with, so the build
        // is refused before the counter changes.
        if (!this.communicationParameters.hasCommunicationParameters()) {

            throw new GeneralSecurityException("Communication parameters are missing SDK_CRYPTO_OPERATION_FAILED");
        }

        // Increment the MPA to CMS transaction counter
        RMKekEncryptedMobileKeys encryptedMobileKeys =
                this.communicationParameters.getEncryptedMobileKeys();

        ManagementSession managementSession = this.sessionStore.getSession();
        // The counter is raised in place on the session object; with 4 stored, this request is
        // encrypted with 5.
        managementSession.pendingCount = managementSession.pendingCount + 1;

        /**
         * Use increased session Counter
         */
        logger.d("MPA to CMS counter Increased to: " + managementSession.pendingCount);
        // The session is read again, so the logged and used value is whatever the holder returns
        // now.
        managementSession = this.sessionStore.getSession();
        logger.d("MPA to CMS Counter is currently: " + managementSession.pendingCount);
        int cmsCounter = managementSession.pendingCount;

        // payload.getBytes() uses the platform default charset, and the ciphertext is Base64
        // encoded with NO_WRAP so it contains no line breaks.
        String encryptedPayloadString =
                Base64.encodeToString((crypto.buildRemoteServiceRequest(
                        encryptedMobileKeys.getEncryptedTransportKey(),
                        encryptedMobileKeys.getEncryptedMacKey(),
                        payload.getBytes(),
                        this.walletDataProvider, sessionStore.getSession().sessionData,
                        cmsCounter).
                        getEncryptedData()), Base64.NO_WRAP);

        String keySetId = encryptedMobileKeys.getKeySetId();
        byte[] authCode = crypto.calculateAuthenticationCode(sessionStore.getSession().sessionData,
                keySetId.getBytes(), walletDataProvider);
        // Runs only after encryption and the authentication code succeed, so a build that throws
        // never starts the session expiry.
        setSessionData(sessionStore);

        // Create request
        CmsDRequest request = new CmsDRequest();
        request.setAuthenticationCode(authCode);
        request.setEncryptedData(encryptedPayloadString);
        request.setMobileKeysetId(keySetId);
        return request;
    }

    /**
     * Receives the decrypted bytes from sendRequest; a null result is passed on to handleResponse
     * as it is.
     */
    abstract T parseResponse(byte[] pendingResponse);

    /**
     * Appended to the base URL chosen in getUrl.
     */
    abstract String getPath();

    @Override
    public String getRequestId() {

        return requestId;
    }

    @Override
    public void setRetriesLeft(int retriesLeft) {

        this.retriesLeft = retriesLeft;
    }

    /**
     * Called by sendRequest with the chosen action and one of three codes: an HTTP status as text,
     * a CMS-D error code, or NETWORK_ERROR.
     */
    abstract void notifyRequestError(ErrorAction errorAction, String errorCode, String errorDescription,
                                     Exception throwable);

    /**
     * Called for HTTP 200 and 204; the argument is null for a 204 or for a 200 with empty content.
     */
    abstract void handleResponse(T responseObject);

    @Override
    public void setStatusCode(int statusCode) {
        this.statusCode = statusCode;
    }

    /**
     * Sends a payload that has already been built and routes the outcome. A parsed success goes to
     * handleResponse, and a CMS-D error code or an HTTP failure goes to notifyRequestError. A
     * service-level error, a counter mismatch or missing parameters are thrown to the caller.
     * Error state from an earlier attempt is cleared first, so a retry starts fresh.
     */
    public void sendRequest(String payload) throws HttpException, GeneralSecurityException,
            RemoteManagementException {

        T cmsDResponse = null;
        this.errorCode = null;
        this.setStatusCode(CommandState.IN_PROGRESS);
        this.action = null;
        this.requestStatus = null;

        // Log request
        logger.d("Request URL: " + this.getUrl());

        // Initiate HTTP request
        HttpResponse httpResponse = this.httpManager.execute(this.getHttpMethod(), this.getUrl(),
                payload, this.headers);

        // Log response
        if (httpResponse != null)
            logger.d("HTTP response code: " + httpResponse.getResponseCode());

        // Network error detected when httpResponse is null
        // Check for http Response success
        if (httpResponse != null && (httpResponse.getResponseCode() == HttpURLConnection.HTTP_OK ||
                httpResponse.getResponseCode() == HttpURLConnection.HTTP_NO_CONTENT)) {

            // Only an HTTP 200 response with content is decrypted and parsed
            if (httpResponse.getResponseCode() == HttpURLConnection.HTTP_OK
                    && httpResponse.getContent() != null
                    && httpResponse.getContent().length > 0) {
                /**
                 * parse CmsDResponse from String
                 */
                CmsDResponse serviceResponse = CmsDResponse.valueOf(httpResponse.getContent());
                // A reply the service marks unsuccessful is thrown instead of being passed to
                // notifyRequestError, which leaves action unset.
                if (!serviceResponse.isSuccess()) {
                    logger.d("Service returned an error: " + serviceResponse.getErrorCode() +
                            serviceResponse.getErrorDescription());
                    throw new RemoteManagementException(
                            serviceResponse.getErrorDescription(), serviceResponse.getErrorCode());
                }
                /**
                 * check service counter returned from CMS (encrypted data starts with 3 counter bytes)
                 */

                byte[] payloadWithCounter = Utils.decodeBase64(
                        serviceResponse.getEncryptedData().getBytes(Charset.defaultCharset()));
                // The first three decoded bytes are read as a big-endian counter: bytes 00 01 0A
                // give hex 00010a, which is 266. If fewer than three bytes are decoded,
                // copyOfRange pads the rest with zeros.
                int cmsTransactionCounter =
                        Integer.parseInt(ByteArray.of(Arrays.copyOfRange(payloadWithCounter, 0, 3)).toHexString(), 16);
                ManagementSession managementSession = this.sessionStore.getSession();

                /**
                 * verify that returned counter is greater than currently stored value:
                 */
                logger.d("CMS to MPA Counter is currently: " + managementSession.retryCount);

                // The incoming counter must be strictly greater than the stored one; with 266
                // stored, a reply carrying 266 or 265 fails with COUNTER_MISMATCH.
                if (managementSession.retryCount >= cmsTransactionCounter) {
                    throw new RemoteManagementException("CMS to MPA Counter mismatch",
                            "COUNTER_MISMATCH");
                }
                /**
                 * Update CMS to MPA Transaction Counter
                 */

                managementSession = this.sessionStore.getSession();
                // The stored counter is advanced before decryption, so a later decryption or
                // parsing failure still leaves the new value in place.
                managementSession.retryCount = cmsTransactionCounter;
                logger.d("CMS to MPA Counter set to: " + managementSession.retryCount);

                if (!this.communicationParameters.hasCommunicationParameters()) {

                    throw new GeneralSecurityException("Communication parameters are missing SDK_CRYPTO_OPERATION_FAILED");
                }

                RMKekEncryptedMobileKeys encryptedMobileKeys
                        = this.communicationParameters.getEncryptedMobileKeys();

                // All the decoded bytes, counter included, are handed over for decryption.
                TransportKeyEncryptedData encryptedData = new TransportKeyEncryptedData(payloadWithCounter);

                byte[] cmsDecrypedResponse = this.crypto.decryptRemoteServiceResponse(
                        encryptedMobileKeys.getEncryptedTransportKey(),
                        encryptedMobileKeys.getEncryptedMacKey(),
                        encryptedData,
                        this.sessionStore.getSession().sessionData);

                cmsDResponse = this.parseResponse(cmsDecrypedResponse);

                /**
                 * Check for responses from CMS-D
                 * Manage all CMS-D response errors
                 */

                if (null != cmsDResponse && null != cmsDResponse.getErrorCode()) {
                    logger.d("CMS-D error code= " + cmsDResponse.getErrorCode());
                    // A CMS-D error inside a decrypted reply removes the command from the queue
                    // without a retry and skips handleResponse.
                    notifyRequestError(ErrorAction.REMOVE_FROM_QUEUE, cmsDResponse.getErrorCode(), cmsDResponse.getErrorDescription(), null);
                    return;
                }
                // Everything went well
            }
            // Reached with cmsDResponse still null for a 204 and for a 200 with empty content.
            handleResponse(cmsDResponse);
            return;
        }

        // Request returned unsuccessfully
        if (httpResponse != null && httpResponse.getResponseCode() == HttpURLConnection.HTTP_UNAUTHORIZED) {
            // An unauthorized reply asks for a new session whether or not retries remain, and it
            // does not use up a retry.
            this.action = ErrorAction.INVALIDATE_SESSION_AND_TRY_AGAIN;
        } else if (this.retriesLeft > 0) {
            // getRetryAction uses up a retry and sets the delay only when a retry remains and the
            // status is retryable; any other status drops the command.
            this.action = isRetryable(httpResponse) ? this.getRetryAction(httpResponse, retryParameters) :
                    ErrorAction.REMOVE_FROM_QUEUE;
        } else {
            this.action = ErrorAction.REMOVE_FROM_QUEUE;
        }

        // A null response means the HTTP layer returned nothing and is reported as NETWORK_ERROR;
        // otherwise the status is sent as text, so 503 becomes the string 503.
        notifyRequestError(this.action, httpResponse != null ? String.valueOf(httpResponse.getResponseCode()) : "NETWORK_ERROR",
                "HTTP Error", null);
    }


    @Override
    public int getStatusCode() {
        return this.statusCode;
    }

    /**
     * Gets the next action for the queue when this command returns an error
     *
     * @return the ErrorAction enum, which defines what needs to be done next
     */
    @Override
    public ErrorAction getNextAction() {
        return this.action;
    }

    @Override
    public CommandStatus getRequestStatus() {
        return this.requestStatus;
    }

    /**
     * Returns the error code associated with this command.
     *
     * @return error code
     */
    @Override
    public String getErrorCode() {
        return this.errorCode;
    }

    /**
     * Returns the number of milliseconds to wait before executing this command.
     *
     * @return the repeat interval in milliseconds
     */
    @Override
    public int getRetryDelay() {
        // Zero until the first retry is scheduled; after that it keeps the most recent delay.
        return this.retryDelay;
    }

    /**
     * Picks the base URL. A non-empty session id is itself used as the base, a null or empty one
     * falls back to the service URL, and a missing session leaves only the path. For example, an
     * empty session id, service URL U and path P give U followed by P.
     */
    @Override
    public String getUrl() {
        String url;
        ManagementSession managementSession = sessionStore.getSession();
        if (managementSession != null) {
            url = managementSession.sessionId;
            if (null == url || url.isEmpty()) {
                url = communicationParameters.getRemoteManagementServiceUrl();
                return url + this.getPath();
            }
        } else {
            url = "";
        }
        url += this.getPath();
        return url;
    }

    /**
     * Always true; whether a given failure is retried is decided by the private
     * isRetryable(HttpResponse).
     */
    @Override
    public boolean isRetryable() {
        return true;
    }

    /**
     * A 503 with a non-zero Retry-After value uses that value; otherwise the interval table is
     * indexed by the retries already used. With maxRetries 3, the first retry reads index 0 and
     * the second index 1. The value is in seconds, so 5 becomes a retryDelay of 5000, and
     * retriesLeft drops by one. The table must hold at least maxRetries entries.
     */
    private ErrorAction getRetryAction(HttpResponse response,
                                       CommunicationRetryParametersProvider retryParameters) {

        // Find a retry interval, either by using the retry header (if present) or by using the default intervals
        int retryAfter = (response != null && response.getResponseCode() == HttpURLConnection.HTTP_UNAVAILABLE && response.getRetryAfterValue() != 0)
                ? response.getRetryAfterValue() : retryParameters.getRetryIntervals()[this.maxRetries - this.retriesLeft];
        this.retryDelay = retryAfter * 1000;
        this.retriesLeft--;

        return ErrorAction.RETRY;
    }

    /**
     * A null response, meaning a network failure, is retryable, as are 302, 408, 500, 503, 504 and
     * the code 1107; every other status is not.
     */
    private boolean isRetryable(HttpResponse response) {

        return response == null || (response.getResponseCode() == HttpURLConnection.HTTP_MOVED_TEMP ||
                response.getResponseCode() == HttpURLConnection.HTTP_INTERNAL_ERROR ||
                response.getResponseCode() == HttpURLConnection.HTTP_CLIENT_TIMEOUT ||
                response.getResponseCode() == HttpURLConnection.HTTP_GATEWAY_TIMEOUT ||
                response.getResponseCode() == HttpURLConnection.HTTP_UNAVAILABLE ||
                response.getResponseCode() == 1107);
    }

    /**
     * Starts the expiry clock once per session. validUntil becomes now plus validForSeconds, so
     * 300 seconds puts it five minutes ahead, and timeLimited stops later calls from moving it.
     */
    private void setSessionData(SessionHolder sessionHolder) {

        ManagementSession managementSession = sessionHolder.getSession();
        if (!managementSession.timeLimited) {
            long nowInMillis = new Date().getTime();
            nowInMillis += managementSession.sessionData.getValidForSeconds() * 1000;
            managementSession.validUntil = TimeUtils.getFormattedDate(new Date(nowInMillis));
            logger.d("Session used for the first time. expires in " + managementSession.validUntil + "milis");
            managementSession.timeLimited = true;
        }
    }
}
