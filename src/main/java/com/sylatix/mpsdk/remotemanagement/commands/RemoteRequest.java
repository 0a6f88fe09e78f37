package com.sylatix.mpsdk.remotemanagement.commands;

import com.sylatix.mpsdk.componentinterface.http.HttpMethod;
import com.sylatix.mpsdk.remotemanagement.queue.CommandStatus;
import com.sylatix.mpsdk.remotemanagement.queue.ErrorAction;

/**
 * A command to be executed.
 */
public interface RemoteRequest {

    /**
     * Get the request unique id
     *
     * @return the request id
     */
    String getRequestId();

    /**
     * Sets the number of retries left for this request
     *
     * @param retriesLeft the number of remaining retries
     */
    void setRetriesLeft(int retriesLeft);

    /**
     * Performs the required action
     */
    void send();

    /**
     * Takes a CommandState value. The base class sets CREATED on construction and IN_PROGRESS at
     * the start of each send. getStatusCode returns whatever was last set, so callers read the
     * state through it.
     */
    void setStatusCode(int i);

    void cancel();

    /**
     * Returns the HTTP method to be performed when {@linkplain #send()} is invoked.
     *
     * @return the HTTP method
     */
    HttpMethod getHttpMethod();

    /**
     * Returns the current status code
     *
     * @return the status code
     */
    int getStatusCode();

    /**
     * Returns the next action required after a failed HTTP request
     *
     * @return the action
     */
    ErrorAction getNextAction();

    /**
     * Returns the command status
     *
     * @return the command status
     */
    CommandStatus getRequestStatus();

    /**
     * Gets the error code of this request
     *
     * @return error code
     */
    String getErrorCode();

    /**
     * Returns the repeat delay required for this command processing.
     *
     * @return the repeat delay in milliseconds
     */
    int getRetryDelay();

    /**
     * Returns the URL service endpoint that should respond to this command / request.
     *
     * @return the URL
     */
    String getUrl();

    /**
     * Returns if this command / request can be re-sent after an error was returned.
     *
     * @return true if this is a retryable request
     */
    boolean isRetryable();
}
