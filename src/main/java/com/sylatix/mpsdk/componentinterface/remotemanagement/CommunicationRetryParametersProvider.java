/*
 * Supplies a retry count and an array of retry intervals.
 */
package com.sylatix.mpsdk.componentinterface.remotemanagement;

public interface CommunicationRetryParametersProvider {
    int getRetryCount();

    int[] getRetryIntervals();
}
