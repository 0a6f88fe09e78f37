/*
 * Callback that a replenishment task runs once its whole token batch has finished.
 */
package com.fenlenix.visa.paymentprovider.services.tasks;

public interface TaskCompletionListener {

    void onCompleted();

}
