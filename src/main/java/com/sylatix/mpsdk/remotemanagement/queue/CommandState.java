/*
 * Defines the numeric states of a remote-management command as int constants. Several aliases
 * share each value, so code that compares states compares only the numbers, and a switch can name
 * each value just once.
 */
package com.sylatix.mpsdk.remotemanagement.queue;

/**
 * The states of a remote-management command. Names for the same state share its value.
 */
public final class CommandState {
    public static final int CREATED = 0;
    public static final int IN_PROGRESS = 1;
    /**
     * PROCESSING, REQUEST_STARTED and SENDING are all 1, so once a state is stored they cannot be
     * told apart.
     */
    public static final int PROCESSING = IN_PROGRESS;
    public static final int REQUEST_STARTED = IN_PROGRESS;
    public static final int SENDING = IN_PROGRESS;
    public static final int COMPLETED = 2;
    public static final int SUCCESS = COMPLETED;
    public static final int COMPLETED_SUCCEEDED = COMPLETED;
    public static final int FAILED = 3;
    public static final int COMPLETED_FAILED = FAILED;
    public static final int CANCELLED = 4;
    public static final int CANCELED = CANCELLED;
    public static final int DUPLICATE = 5;
    public static final int DUPLICATE_REQUEST = DUPLICATE;
    public static final int ALREADY_IN_PROCESS = 6;
    public static final int ANOTHER_REQUEST_IN_PROCESS = ALREADY_IN_PROCESS;
    public static final int OTHER_REQUEST_IN_PROCESS = ALREADY_IN_PROCESS;
    public static final int RESPONSE_ERROR_NOT_RETRYABLE = 7;

    private CommandState() {
    }
}
