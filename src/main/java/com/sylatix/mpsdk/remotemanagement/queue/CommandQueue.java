package com.sylatix.mpsdk.remotemanagement.queue;

import com.sylatix.mpsdk.remotemanagement.commands.RemoteRequest;

/**
 * Queue through which remote management requests are submitted and cancelled.
 */
public interface CommandQueue {

    String submit(RemoteRequest request);

    void getRequestId();

    void send();

    RemoteRequest cancel();

    String getHttpMethod();

    int getStatusCode();
}
