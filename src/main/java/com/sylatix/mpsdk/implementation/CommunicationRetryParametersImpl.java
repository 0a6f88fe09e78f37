/*
 * Supplies fixed retry settings for remote-management communication: three retries, with intervals
 * 2, 3 and 5, one per attempt.
 */
package com.sylatix.mpsdk.implementation;

import com.sylatix.mpsdk.componentinterface.remotemanagement.CommunicationRetryParametersProvider;
import com.sylatix.mpsdk.utils.log.LogUtils;

public class CommunicationRetryParametersImpl implements CommunicationRetryParametersProvider {
    private final int retryCount = 3;
    private final int[] retryIntervals = {2, 3, 5};
    private LogUtils log;

    public CommunicationRetryParametersImpl() {
        this.log = LogUtils.getInstance("SDK | " + CommunicationRetryParametersImpl.class.getName());
    }

    /**
     * Returns the literal 3, which matches the length of retryIntervals, rather than reading the
     * field.
     */
    public int getRetryCount() {
        return 3;
    }

    /**
     * Hands out the internal array itself, so a caller that changes an element changes it for
     * every later call.
     */
    public int[] getRetryIntervals() {
        new StringBuilder("RetryIntervals= ").append(this.retryIntervals);
        return this.retryIntervals;
    }
}
