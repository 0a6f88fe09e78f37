/*
 * Carries a request id and the id of the task being queried; buildAsJson writes both as one JSON
 * object through JsonUtils.
 */
package com.sylatix.mpsdk.remotemanagement.json.request;

import com.sylatix.mpsdk.utils.json.JsonUtils;

public class GetTaskStatusRequest {
    public final String requestId;
    public final String taskId;

    public GetTaskStatusRequest(String requestId, String taskId) {
        this.requestId = requestId;
        this.taskId = taskId;
    }

    public String buildAsJson() {
        return new JsonUtils<>(GetTaskStatusRequest.class).toJsonString(this);
    }
}
