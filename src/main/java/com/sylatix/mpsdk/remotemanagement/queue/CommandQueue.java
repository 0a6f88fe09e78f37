/*
 * Queue of remote requests: enqueue, resume once a session arrives, cancel all, and report current
 * and pending work.
 */
package com.sylatix.mpsdk.remotemanagement.queue;

import com.sylatix.mpsdk.remotemanagement.commands.RemoteRequest;

public interface CommandQueue {

    String enqueue(RemoteRequest request);

    void executePendingRequests();

    void cancelAll();

    RemoteRequest getCurrentRequest();

    String getCurrentRequestId();

    int getPendingCount();
}
