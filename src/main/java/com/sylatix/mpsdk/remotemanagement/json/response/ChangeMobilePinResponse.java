/*
 * Reads a PIN change result and the count of PIN tries left from response JSON, next to the error
 * fields inherited from CmsDBaseResponse.
 */
package com.sylatix.mpsdk.remotemanagement.json.response;

public class ChangeMobilePinResponse extends CmsDBaseResponse {
    public String result;
    public int mobilePinTriesRemaining;

    public String getResult() {
        return result;
    }

    public int getMobilePinTriesRemaining() {
        return mobilePinTriesRemaining;
    }

    public static ChangeMobilePinResponse valueOf(byte[] json) {
        return parse(json, ChangeMobilePinResponse.class);
    }
}
