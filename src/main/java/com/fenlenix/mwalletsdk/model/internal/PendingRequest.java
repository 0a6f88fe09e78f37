/*
 * Holds one pending service request with its retry bookkeeping: a key, a timestamp, a try count
 * and limit, a retry delay and an optional provider tag. fromData rebuilds an instance from stored
 * text by parsing a JSON envelope into a DEMotifRequest. incrementTryCount is the only method that
 * changes an instance after construction.
 */
package com.fenlenix.mwalletsdk.model.internal;

import com.fenlenix.de.motifconnector.nativekit.DEMotifRequest;

import org.json.JSONObject;

public class PendingRequest {
    /**
     * Null, so the six-argument constructor gives a request with no provider tag.
     */
    private static final String DEFAULT_CORE_TAG = null;
    private String requestKey;
    private DEMotifRequest motifRequest;
    private long timestamp;
    private int tryCount;
    private int maxTryCount;
    private long retryMillis;
    private String providerTag;


    public PendingRequest(String requestKey, DEMotifRequest motifRequest, long timestamp, int tryCount, int maxTryCount, long retryMillis) {
        this(requestKey, motifRequest, timestamp, tryCount, maxTryCount, retryMillis, DEFAULT_CORE_TAG);
    }

    public PendingRequest(String requestKey, DEMotifRequest motifRequest, long timestamp, int tryCount, int maxTryCount, long retryMillis, String tag) {
        this.requestKey = requestKey;
        this.motifRequest = motifRequest;
        this.timestamp = timestamp;
        this.tryCount = tryCount;
        this.maxTryCount = maxTryCount;
        this.retryMillis = retryMillis;
        this.providerTag = tag;
    }

    public String getRequestKey() {
        return requestKey;
    }

    public DEMotifRequest getMotifRequest() {
        return motifRequest;
    }

    public long getTimestamp() {
        return timestamp;
    }

    public int getTryCount() {
        return tryCount;
    }

    public int getMaxTryCount() {
        return maxTryCount;
    }

    public long getRetryMillis() {
        return retryMillis;
    }

    public String getProviderTag() {
        return providerTag;
    }


    /**
     * Returns null when requestKey or requestString is null. Otherwise an instance is returned
     * even when parsing fails, with a null motifRequest, so callers must check getMotifRequest as
     * well as the result.
     */
    public static PendingRequest fromData(String requestKey, String requestString, boolean debugMode, long timestamp, int tryCount, int maxTryCount, long retryMillis, String tag) {
        if (requestKey != null && requestString != null) {
            DEMotifRequest motifRequest = parseRequestFromString(requestString, debugMode);
            return new PendingRequest(requestKey, motifRequest, timestamp, tryCount, maxTryCount, retryMillis, tag);
        }

        return null;
    }

    /**
     * Expects an object like {"req":{"app":..,"dom":..,"srv":..,"op":..,"header":{..}}}. Any
     * missing key, wrong type or bad JSON is caught, printed and turned into a null result. Note
     * the DEMotifRequest constructor takes dom before app.
     */
    private static DEMotifRequest parseRequestFromString(String motifJsonForRequest, boolean debugMode) {
        DEMotifRequest motifRequest = null;
        try {
            JSONObject mainJsonObject = new JSONObject(motifJsonForRequest);
            JSONObject reqJsonObject = mainJsonObject.getJSONObject("req");

            String app = reqJsonObject.getString("app");
            String dom = reqJsonObject.getString("dom");
            String srv = reqJsonObject.getString("srv");
            String op = reqJsonObject.getString("op");
            JSONObject header = reqJsonObject.getJSONObject("header");
            motifRequest = new DEMotifRequest(dom, app, srv, op, debugMode, header);

        } catch (Exception e) {
            e.printStackTrace();
        }

        return motifRequest;
    }

    @Override
    public String toString() {
        return "PendingRequest{" +
                "requestKey='" + requestKey + '\'' +
                ", motifRequest=" + motifRequest +
                ", timestamp=" + timestamp +
                ", tryCount=" + tryCount +
                ", maxTryCount=" + maxTryCount +
                ", retryMillis=" + retryMillis +
                ", providerTag='" + providerTag + '\'' +
                '}';
    }

    /**
     * No bound check here; comparing tryCount with maxTryCount is left to the caller, e.g. from 0
     * with maxTryCount 3, a fourth call still raises tryCount to 4.
     */
    public void incrementTryCount(){
        this.tryCount += 1;
    }
}
