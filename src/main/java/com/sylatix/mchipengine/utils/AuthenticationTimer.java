package com.sylatix.mchipengine.utils;

import java.util.Timer;
import java.util.TimerTask;

/**
 * Counts down in steps on its own daemon thread and calls the listener once at the end,
 * unless it is stopped or reset first.
 */
public final class AuthenticationTimer {

    public interface TimeoutListener {
        void onTimeout();
    }

    private final String name;
    private final long timeoutMillis;
    private final long stepMillis;
    private final TimeoutListener listener;
    private Timer timer;

    public AuthenticationTimer(String name, long timeoutMillis, long stepMillis, TimeoutListener listener) {
        this.name = name;
        this.timeoutMillis = timeoutMillis;
        this.stepMillis = stepMillis;
        this.listener = listener;
    }

    public synchronized void start() {
        stop();
        final Timer current = new Timer(name, true);
        timer = current;
        current.scheduleAtFixedRate(new TimerTask() {
            private long elapsed;

            @Override
            public void run() {
                elapsed += stepMillis;
                if (elapsed < timeoutMillis) {
                    return;
                }
                synchronized (AuthenticationTimer.this) {
                    if (timer != current) {
                        return;
                    }
                    stop();
                }
                listener.onTimeout();
            }
        }, stepMillis, stepMillis);
    }

    public synchronized void stop() {
        if (timer != null) {
            timer.cancel();
            timer = null;
        }
    }

    /** Starts waiting for the wallet's authentication. */
    public void startAuthenticationWait() {
        start();
    }

    /** Drops any wait in progress. */
    public void resetTimer() {
        stop();
    }
}
