/*
 * Holds the outcome of a sync operation as a single error flag. The flag is built either from the
 * per-instrument results in a MOTIF response header or as an empty no-sync result.
 */
package com.fenlenix.mwalletsdk.sync;

import com.fenlenix.de.motifconnector.nativekit.DEMotifResponse;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SyncDataResult {

    /**
     * Defaults to false, so a result with no failed records reports no error.
     */
    private boolean isError;

    public static class SyncDataResultRecord {

        private String instrumentId;
        private SyncResult result;

        public static SyncDataResultRecord fromJSON(JSONObject resultJSONObject) throws JSONException {

            SyncDataResultRecord record = new SyncDataResultRecord();

            record.instrumentId = resultJSONObject.getString("instrumentId");
            record.result =  SyncResult.fromValue(resultJSONObject.getString("result"));

            return record;
        }

        public SyncResult getResult() {
            return result;
        }
        public String getInstrumentId() {
            return instrumentId;
        }
    }

    /***
     * Result of a sync data operation for an instrumentId (Possible values: SUCCESS or FAIL)
     */
    public enum SyncResult {

        FAIL("FAIL"),
        SUCCESS("SUCCESS");

        private final String resultStr;

        SyncResult(String i) {
            this.resultStr = i;
        }

        public String getResultStr() {
            return this.resultStr;
        }


        /**
         * Only the exact text "SUCCESS" maps to SUCCESS. Anything else, such as "success", "FAIL"
         * or null, becomes FAIL.
         */
        public static SyncResult fromValue(String text) {
            if ("SUCCESS".equals(text))
                return SUCCESS;
            else //FAIL
                return FAIL;
        }
    }

    public static SyncDataResult buildNoSyncRequiredResult() {
        return new SyncDataResult();
    }

    public boolean isError() {
        return isError;
    }

    /**
     * Builds the result of a sync data operation from the MOTIF response; any failed record marks it as an error
     */
    public static SyncDataResult fromSuccessResponse(List<String> instrumentIds, DEMotifResponse response) throws JSONException {

        // getJSONArray throws JSONException if the header has no "results" array. Each record
        // fails the same way when it lacks "instrumentId" or "result".
        JSONArray resultsArray = response.getHeader().getJSONArray("results");

        SyncDataResult result = new SyncDataResult();
        for (int i = 0; i < resultsArray.length(); i++) {
            SyncDataResultRecord resultRecord = SyncDataResultRecord.fromJSON(resultsArray.getJSONObject(i));
            // One FAIL is enough to mark the whole result as an error, while an empty array leaves
            // isError false. The parsed records are not kept.
            if (resultRecord.result == SyncResult.FAIL) {
                result.isError = true;
            }
        }

        return result;
    }
}
