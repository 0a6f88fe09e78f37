/*
 * Reads a task's status string, beside the inherited error fields, from response JSON bytes
 * through the shared parse.
 */
package com.sylatix.mpsdk.remotemanagement.json.response;

public class GetTaskStatusResponse extends CmsDBaseResponse {
    public String status;

    public String getStatus() {
        return status;
    }

    public static GetTaskStatusResponse valueOf(byte[] json) {
        return parse(json, GetTaskStatusResponse.class);
    }
}
