/*
 * Builds and sends wallet and card-on-file requests through a motif client, and keeps database
 * records of requests that must outlast a failure. Each request method builds a request with
 * buildBaseMotifRequest, adds its header fields and hands it to postRequest, which subclasses
 * implement. If a JSONException is thrown while the request is built, it is reported as a
 * RequestParseError on the same listener instead. Session calls pass straight to the client. The
 * pending-request helpers read databaseManager, so setDatabaseManager must be called before them;
 * subclasses store a record, post it, then call the success or fail update.
 */
package com.fenlenix.mwalletsdk.network.impl;

import android.content.Context;

import com.fenlenix.de.motifconnector.IDEServerManager;
import com.fenlenix.de.motifconnector.config.DEServerConfig;
import com.fenlenix.de.motifconnector.nativekit.DEMotifRequest;
import com.fenlenix.de.motifconnector.nativekit.IDEMotifClient;
import com.fenlenix.de.motifconnector.nativekit.error.DEError;
import com.fenlenix.de.motifconnector.nativekit.error.IDEError;
import com.fenlenix.de.motifconnector.nativekit.impl.DEDefaultMotifClient;
import com.fenlenix.de.motifconnector.nativekit.retry.RetryPolicy;
import com.fenlenix.de.utility.logging.impl.DELoggerFactory;
import com.fenlenix.mwalletsdk.database.DatabaseManager;
import com.fenlenix.mwalletsdk.database.error.WalletDatabaseException;
import com.fenlenix.mwalletsdk.model.internal.PendingRequest;
import com.fenlenix.mwalletsdk.network.INetworkListener;
import com.fenlenix.mwalletsdk.network.INetworkManager;
import com.fenlenix.mwalletsdk.network.MotifOperation;
import com.fenlenix.mwalletsdk.network.MotifService;

import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.slf4j.Logger;

public abstract class AbstractNetworkManager implements INetworkManager {
    private final static Logger LOGGER = DELoggerFactory.getLogger(AbstractNetworkManager.class);

    /**
     * Header keys shared with subclasses; the private keys below are used only by the card-on-file
     * requests in this class.
     */
    protected final static String FIELD_WALLETID = "walletId";
    protected final static String FIELD_INSTRUMENTID = "instrumentId";
    protected final static String FIELD_DEVICE_TOKEN = "deviceToken";
    protected final static String FIELD_REMOTE_SYNC = "remoteSync";
    private final static String FIELD_PAN = "pan";
    private final static String FIELD_EXPIRY_DATE = "expiryDate";
    private final static String FIELD_CARD_HOLDER = "cardHolder";
    private final static String FIELD_ON_FILE_DATA_INPUT_TYPE = "dataInputType";
    private final static String FIELD_FORCE_DIGITIZATION = "forceDigitization";


    /**
     * Value 2000 given both to each stored PendingRequest and, cast to int, to the RetryPolicy
     * built by setCustomLinearRetryPolicy, so stored records and live retries use the same delay.
     */
    private static final long DEFAULT_RETRY_DELAY = 2000l;

    /**
     * Static, so one sequence is shared by every instance in the process; createRequestKey appends
     * its next value, so two keys made in the same millisecond still differ.
     */
    private static final AtomicInteger ProgressPendingCounter = new AtomicInteger(0);

    /**
     * Client that every request is built with and, in subclasses, posted through; it is protected
     * so DefaultNetworkManager can call it directly.
     */
    protected IDEMotifClient motifClient;
    /**
     * No constructor sets this; it stays null until setDatabaseManager is called, and the
     * pending-request methods read it.
     */
    private DatabaseManager databaseManager;


    /**
     * Creates its own DEDefaultMotifClient from a server config and the Android context.
     */
    public AbstractNetworkManager(Context context, DEServerConfig clientServerConfig, String hostApplicationName, String hostApplicationVersion) {
        this.motifClient = new DEDefaultMotifClient(clientServerConfig, context, hostApplicationName, hostApplicationVersion);
    }

    /**
     * Creates a DEDefaultMotifClient from a server manager, with no context.
     */
    public AbstractNetworkManager(IDEServerManager serverManager, String hostApplicationName, String hostApplicationVersion) {
        this.motifClient = new DEDefaultMotifClient(serverManager, hostApplicationName, hostApplicationVersion);
    }

    /**
     * Uses a client made elsewhere, which lets a wrapper share the client of the manager it wraps.
     */
    public AbstractNetworkManager(IDEMotifClient motifClient) {
        this.motifClient = motifClient;
    }

    /**
     * Must be called before any pending-request method, because those read this field directly.
     */
    public void setDatabaseManager(DatabaseManager databaseManager) {
        this.databaseManager = databaseManager;
    }

    @Override
    public IDEMotifClient getInternalClient() {
        return this.motifClient;
    }

    @Override
    public DEMotifRequest buildRequestForService(String serviceName, String operationName, boolean needSession) {
        return motifClient.buildRequestForService(serviceName, operationName, needSession);
    }

    @Override
    public DEMotifRequest buildBaseMotifRequest(MotifService service, MotifOperation operation, boolean needSession) {
        // The enums are converted with toString, so the service and operation names sent are
        // whatever those toString calls return.
        return motifClient.buildRequestForService(service.toString(), operation.toString(), needSession);
    }

    /**
     * Session handling is left entirely to the client; these three methods only forward.
     */
    @Override
    public void forceSessionId(String sessionIdentifier) {
        motifClient.forceSessionId(sessionIdentifier);
    }

    @Override
    public void invalidateSession() {
        motifClient.invalidateSession();
    }

    @Override
    public boolean isSessionAvailable() {
        return motifClient.isSessionAvailable();
    }

    private String createRequestKey(DEMotifRequest request, long timeStamp) {
        // The key is the timestamp followed by the counter's next value. For example, a timestamp
        // of 1000 with the counter at 4 gives Key-1000-5, and a second call in the same
        // millisecond gives Key-1000-6.
        String date = String.format("Key-%d-%d", timeStamp, ProgressPendingCounter.incrementAndGet());
        return date;

    }

    @Override
    public void createWallet(String deviceToken, String walletId, String termsAndConditionsId, JSONObject deviceMetaDataJSON, JSONObject additionalHeadersJSON, final INetworkListener networkListener) {
        DEMotifRequest motifRequest = buildBaseMotifRequest(MotifService.WALLET, MotifOperation.WALLET_CREATE, true);
        try {
            motifRequest.addHeaderField("deviceToken", deviceToken);
            // Here the wallet id goes under deviceId rather than walletId as in the other
            // requests. The device metadata is added as a nested JSON object under deviceInfo.
            motifRequest.addHeaderField("deviceId", walletId);
            motifRequest.addHeaderField("termsAndConditionsId", termsAndConditionsId);
            motifRequest.addHeaderField("deviceInfo", deviceMetaDataJSON);
            // Merged after the fixed fields, so the caller's extra headers end up in the same
            // header object as them.
            motifRequest.mergeHeaderWith(additionalHeadersJSON);
            postRequest(motifRequest, networkListener);
        } catch (JSONException e) {
            sendRequestParseError(networkListener, e);
        }
    }


    @Override
    public void deleteWallet(String walletId, final INetworkListener networkListener) {
        DEMotifRequest request = buildBaseMotifRequest(MotifService.WALLET, MotifOperation.WALLET_DELETE, true);
        try {
            request.addHeaderField(FIELD_WALLETID, walletId);
            postRequest(request, networkListener);
        } catch (JSONException e) {
            sendRequestParseError(networkListener, e);
        }
    }

    @Override
    public void getEligibleCards(String walletId, String deviceToken, final INetworkListener networkListener) {
        DEMotifRequest request = buildBaseMotifRequest(MotifService.WALLET, MotifOperation.WALLET_GET_AVAILABLE_CARDS, true);
        try {
            request.addHeaderField(FIELD_WALLETID, walletId);
            request.addHeaderField(FIELD_DEVICE_TOKEN, deviceToken);
            postRequest(request, networkListener);
        } catch (JSONException e) {
            sendRequestParseError(networkListener, e);
        }
    }

    @Override
    public void getWalletContent(String walletId, String deviceToken, boolean remoteSync, final INetworkListener networkListener) {
        DEMotifRequest request = buildBaseMotifRequest(MotifService.WALLET, MotifOperation.WALLET_GET, true);
        try {
            request.addHeaderField(FIELD_WALLETID, walletId);
            request.addHeaderField(FIELD_DEVICE_TOKEN, deviceToken);
            // remoteSync is added as a JSON boolean, not as a string.
            request.addHeaderField(FIELD_REMOTE_SYNC, remoteSync);
            postRequest(request, networkListener);
        } catch (JSONException e) {
            sendRequestParseError(networkListener, e);
        }
    }

    @Override
    public void getTransactions(String walletId, String deviceToken, String instrumentID, int pageNumber, int pageSize, String dateFrom, String dateTo, final INetworkListener networkListener) {
        DEMotifRequest request = buildBaseMotifRequest(MotifService.WALLET, MotifOperation.WALLET_GET_TRANSACTIONS, true);
        try {
            request.addHeaderField(FIELD_WALLETID, walletId);
            request.addHeaderField(FIELD_DEVICE_TOKEN, deviceToken);
            request.addHeaderField(FIELD_INSTRUMENTID, instrumentID);
            // Paging values are sent as strings: pageSize 20 and pageNumber 2 become "20" and "2".
            // The date bounds are passed through as given.
            request.addHeaderField("pageSize", Integer.toString(pageSize));
            request.addHeaderField("pageNumber", Integer.toString(pageNumber));
            request.addHeaderField("dateFrom", dateFrom);
            request.addHeaderField("dateTo", dateTo);
            postRequest(request, networkListener);
        } catch (JSONException e) {
            sendRequestParseError(networkListener, e);
        }
    }

    @Override
    public void setInstrumentOptions(String walletId, String deviceToken, String instrumentId, boolean defaultInstrument, final INetworkListener networkListener) {
        DEMotifRequest request = buildBaseMotifRequest(MotifService.WALLET, MotifOperation.WALLET_SET_INSTRUMENT_OPTIONS, true);
        try {
            request.addHeaderField(FIELD_WALLETID, walletId);
            request.addHeaderField(FIELD_DEVICE_TOKEN, deviceToken);
            request.addHeaderField(FIELD_INSTRUMENTID, instrumentId);
            // isDefault is sent as a JSON boolean.
            request.addHeaderField("isDefault", defaultInstrument);
            postRequest(request, networkListener);
        } catch (JSONException e) {
            sendRequestParseError(networkListener, e);
        }
    }

    @Override
    public void registerPushToken(String walletId, String deviceToken, String pushToken, final INetworkListener networkListener) {
        try {
            // The only request in this class built with needSession false. The push provider is
            // always sent as GOOGLE.
            DEMotifRequest request = buildBaseMotifRequest(MotifService.WALLET, MotifOperation.WALLET_REGISTER_PUSH_TOKEN, false);
            request.addHeaderField(FIELD_WALLETID, walletId);
            request.addHeaderField(FIELD_DEVICE_TOKEN, deviceToken);
            request.addHeaderField("pushToken", pushToken);
            request.addHeaderField("pushProvider", "GOOGLE");
            postRequest(request, networkListener);
        } catch (JSONException e) {
            sendRequestParseError(networkListener, e);
        }
    }


    @Override
    public void purgeInstruments(String walletId, String deviceToken, List<String> instrumentIds, final INetworkListener networkListener) {
        try {
            DEMotifRequest request = buildBaseMotifRequest(MotifService.WALLET, MotifOperation.WALLET_INSTRUMENTS_PURGE, true);
            request.addHeaderField(FIELD_WALLETID, walletId);
            request.addHeaderField(FIELD_DEVICE_TOKEN, deviceToken);
            // The id list is wrapped as a JSON array, so ids a and b are sent as ["a","b"].
            JSONArray instrumentIdsObject = new JSONArray(instrumentIds);
            request.addHeaderField("instrumentIDs", instrumentIdsObject);
            postRequest(request, networkListener);
        } catch (JSONException e) {
            sendRequestParseError(networkListener, e);
        }
    }


    @Override
    public void syncTokenStatus(String walletId, String deviceToken, String instrumentId, final INetworkListener networkListener) {
        DEMotifRequest request = buildBaseMotifRequest(MotifService.WALLET, MotifOperation.WALLET_SYNC_TOKEN_STATUS, true);
        try {
            request.addHeaderField(FIELD_WALLETID, walletId);
            request.addHeaderField(FIELD_DEVICE_TOKEN, deviceToken);
            request.addHeaderField(FIELD_INSTRUMENTID, instrumentId);
            postRequest(request, networkListener);
        } catch (JSONException e) {
            sendRequestParseError(networkListener, e);
        }
    }


    @Override
    public void digitizeCardOnFile(String walletId, String deviceToken, String instrumentId, final INetworkListener networkListener) {
        try {
            DEMotifRequest request = buildBaseMotifRequest(MotifService.WALLET, MotifOperation.ON_FILE_DIGITIZE_CARD, true);
            request.addHeaderField(FIELD_WALLETID, walletId);
            request.addHeaderField(FIELD_DEVICE_TOKEN, deviceToken);
            request.addHeaderField(FIELD_INSTRUMENTID, instrumentId);
            // ISSUER_INPUT, with the card named by instrumentId, sets this request apart from
            // digitizeCardOnFileByPan, which uses the same operation.
            request.addHeaderField(FIELD_ON_FILE_DATA_INPUT_TYPE, "ISSUER_INPUT");
            postRequest(request, networkListener);
        } catch (JSONException e) {
            sendRequestParseError(networkListener, e);
        }
    }


    @Override
    public void checkCardEligibilityOnFileByPan(String walletId, String deviceToken, String pan, String expiryDate, String cardHolder, final INetworkListener networkListener) {
        try {
            DEMotifRequest request = buildBaseMotifRequest(MotifService.WALLET, MotifOperation.ON_FILE_CHECK_CARD_ELIGIBILITY, true);
            request.addHeaderField(FIELD_WALLETID, walletId);
            request.addHeaderField(FIELD_DEVICE_TOKEN, deviceToken);
            // Sends the raw card details under pan, expiryDate and cardHolder exactly as passed
            // in.
            request.addHeaderField(FIELD_PAN, pan);
            request.addHeaderField(FIELD_EXPIRY_DATE, expiryDate);
            request.addHeaderField(FIELD_CARD_HOLDER, cardHolder);
            postRequest(request, networkListener);
        } catch (JSONException e) {
            sendRequestParseError(networkListener, e);
        }
    }

    @Override
    public void digitizeCardOnFileByPan(String walletId, String deviceToken, String pan, String expiryDate, String cardHolder, Boolean forceDigitization, final INetworkListener networkListener) {
        try {
            DEMotifRequest request = buildBaseMotifRequest(MotifService.WALLET, MotifOperation.ON_FILE_DIGITIZE_CARD, true);
            request.addHeaderField(FIELD_WALLETID, walletId);
            request.addHeaderField(FIELD_DEVICE_TOKEN, deviceToken);
            request.addHeaderField(FIELD_PAN, pan);
            request.addHeaderField(FIELD_EXPIRY_DATE, expiryDate);
            request.addHeaderField(FIELD_CARD_HOLDER, cardHolder);
            // USER_INPUT marks the card details as entered directly, the counterpart of
            // ISSUER_INPUT in digitizeCardOnFile.
            request.addHeaderField(FIELD_ON_FILE_DATA_INPUT_TYPE, "USER_INPUT");

            // A null forceDigitization leaves the header out; only an explicit true or false is
            // sent.
            if (forceDigitization != null)
                request.addHeaderField(FIELD_FORCE_DIGITIZATION, forceDigitization.booleanValue());

            postRequest(request, networkListener);
        } catch (JSONException e) {
            sendRequestParseError(networkListener, e);
        }
    }

    @Override
    public void deleteCardOnFile(String walletId, String deviceToken, String instrumentId, final INetworkListener networkListener) {
        try {
            // Delete, suspend and resume send the same three fields and differ only in the
            // operation.
            DEMotifRequest request = buildBaseMotifRequest(MotifService.WALLET, MotifOperation.ON_FILE_DELETE_CARD, true);
            request.addHeaderField(FIELD_WALLETID, walletId);
            request.addHeaderField(FIELD_DEVICE_TOKEN, deviceToken);
            request.addHeaderField(FIELD_INSTRUMENTID, instrumentId);

            postRequest(request, networkListener);
        } catch (JSONException e) {
            sendRequestParseError(networkListener, e);
        }
    }

    @Override
    public void  suspendCardOnFile(String walletId, String deviceToken, String instrumentId, final INetworkListener networkListener) {
        try {
            DEMotifRequest request = buildBaseMotifRequest(MotifService.WALLET, MotifOperation.ON_FILE_SUSPEND_CARD, true);
            request.addHeaderField(FIELD_WALLETID, walletId);
            request.addHeaderField(FIELD_DEVICE_TOKEN, deviceToken);
            request.addHeaderField(FIELD_INSTRUMENTID, instrumentId);

            postRequest(request, networkListener);
        } catch (JSONException e) {
            sendRequestParseError(networkListener, e);
        }
    }

    @Override
    public void  resumeCardOnFile(String walletId, String deviceToken, String instrumentId, final INetworkListener networkListener) {
        try {
            DEMotifRequest request = buildBaseMotifRequest(MotifService.WALLET, MotifOperation.ON_FILE_RESUME_CARD, true);
            request.addHeaderField(FIELD_WALLETID, walletId);
            request.addHeaderField(FIELD_DEVICE_TOKEN, deviceToken);
            request.addHeaderField(FIELD_INSTRUMENTID, instrumentId);

            postRequest(request, networkListener);
        } catch (JSONException e) {
            sendRequestParseError(networkListener, e);
        }
    }

    /**
     * Turns a JSON failure while building a request into a DEError with code RequestParseError and
     * the exception message. It is delivered through onError, so callers see one error path
     * whether the request failed to build or to send; no request is posted in that case.
     */
    protected static void sendRequestParseError(INetworkListener networkListener, JSONException e) {
        networkListener.onError(new DEError(IDEError.DEErrorCode.RequestParseError, e.getMessage()));
    }

    /**
     * A successful send needs no further bookkeeping, so the stored record is removed by its
     * request key.
     */
    protected void updatePendingRequestWithSuccess(PendingRequest pendingRequest) {
        deletePendingRequest(pendingRequest);
    }


    protected void updatePendingRequestWithFail(PendingRequest pendingRequest) {
        // Raises the stored try count and saves the record again so it stays for a later attempt.
        // A database error is only logged, so the caller still goes on to notify its listener.
        pendingRequest.incrementTryCount();
        try {
            databaseManager.getPendingRequestDao().updatePendingRequest(pendingRequest);
        } catch (WalletDatabaseException e) {
            LOGGER.error("updatePendingRequestWithFail {}", e.getMessage(), e);
        }
    }

    protected void deletePendingRequest(PendingRequest pendingRequest) {
        try {
            // Removes the record by request key; a database error is printed and not rethrown.
            databaseManager.getPendingRequestDao().deletePendingRequest(pendingRequest.getRequestKey());
        } catch (final WalletDatabaseException e) {
            e.printStackTrace();
        }
    }

    protected PendingRequest createAndStorePendingRequest(DEMotifRequest motifRequest, int retryCount, String pendingRequestDescription) {

        try {
            // One timestamp serves as the key prefix and as the stored time, and the record is
            // saved before it is returned. Any exception while building or saving, including a
            // database failure, yields null instead, which callers have to check.
            long timeMillis = System.currentTimeMillis();
            String pendingKey = createRequestKey(motifRequest, timeMillis);
            PendingRequest pendingRequest = new PendingRequest(pendingKey, motifRequest, timeMillis, 0, retryCount, DEFAULT_RETRY_DELAY, pendingRequestDescription);
            savePendingRequest(pendingRequest);
            return pendingRequest;
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }

    }

    protected void savePendingRequest(PendingRequest pendingRequest) throws WalletDatabaseException {
        // WalletDatabaseException goes to the caller; createAndStorePendingRequest catches it and
        // returns null.
        databaseManager.getPendingRequestDao().savePendingRequest(pendingRequest);
    }

    protected void setCustomLinearRetryPolicy(DEMotifRequest motifRequest, int retryCount) {
        // Replaces the request's retry policy; for example, retryCount 3 gives RetryPolicy(3,
        // 2000).
        final RetryPolicy policy = new RetryPolicy(retryCount, (int) DEFAULT_RETRY_DELAY);
        motifRequest.setRetryPolicy(policy);
    }
}
