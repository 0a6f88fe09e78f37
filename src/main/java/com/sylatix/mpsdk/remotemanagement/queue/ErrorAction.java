package com.sylatix.mpsdk.remotemanagement.queue;

/**
 * What the queue does with a command that failed.
 */
public enum ErrorAction {
    RETRY, INVALIDATE_SESSION_AND_TRY_AGAIN, REMOVE_FROM_QUEUE, CLEAR_QUEUE
}
