/*
 * Runs one one-shot countdown on a java.util.Timer and calls the registered listener when it
 * expires. startTimer replaces any running countdown and remembers the delay in milliseconds so
 * that resetTimer can restart it, and stopTimer cancels it without notifying.
 */
package com.fenlenix.mwalletsdk.payment.impl;

import java.util.Timer;
import java.util.TimerTask;

public class PaymentTimerHandler {
    public interface TimerListener {
        void onPaymentTimeout();
    }

    private TimerListener listener;
    private Timer timer;
    private int currentTimeout;

    private void handleTimeout() {
        if (listener != null) listener.onPaymentTimeout();
    }

    public void startTimer(TimerListener listener, int timeout) {
        cancelTimer();
        this.listener = listener;
        createAndStartTimer(timeout);
        currentTimeout = timeout;
    }

    public void resetTimer() {
        cancelTimer();
        createAndStartTimer(currentTimeout);
    }

    public void stopTimer() {
        cancelTimer();
    }

    private void cancelTimer() {
        if (timer != null) {
            timer.cancel();
            timer = null;
        }
    }

    /**
     * Every start creates a new Timer, and cancelTimer discards the old one, so at most one
     * countdown is pending.
     */
    private void createAndStartTimer(int timeout) {
        timer = new Timer();
        timer.schedule(new TimerTask() {
            public void run() {
                handleTimeout();
            }
        }, timeout);
    }

}
