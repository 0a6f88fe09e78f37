/*
 * Tells whether a command leaves the queue or waits for a session.
 */
package com.sylatix.mpsdk.remotemanagement.queue;

public enum CommandStatus {
    REMOVE_FROM_QUEUE, WAIT_FOR_SESSION
}
