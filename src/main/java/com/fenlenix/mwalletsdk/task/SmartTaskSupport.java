package com.fenlenix.mwalletsdk.task;

import com.fenlenix.mwalletsdk.WalletSchedulers;
import com.fenlenix.mwalletsdk.utils.ThreadUtils;

/**
 * Abstract class that prents all the common logic that should arrange to manage the main thread
 * and provide common handy methods for derived classes.
 */
public abstract class SmartTaskSupport {

    private boolean runInBackground;

    protected SmartTaskSupport(boolean runInBackground) {
        this.runInBackground = runInBackground;
    }

    /**
     * True only when background was requested and the caller is on the main thread. Off the main
     * thread the task can run inline.
     */
    protected boolean shouldRunInBackground() {
        return runInBackground && ThreadUtils.isMainThread();
    }

    /**
     * No thread check here; callers decide with shouldRunInBackground.
     */
    protected void scheduleInBackground(Runnable targetTask) {
        WalletSchedulers.COMPUTATION.execute(targetTask);
    }

}
