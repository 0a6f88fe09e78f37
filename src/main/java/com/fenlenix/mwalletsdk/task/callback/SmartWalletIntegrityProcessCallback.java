/*
 * Decorates a WalletIntegrityProcessListener so that integrity results and failures are delivered
 * on the main thread. Each callback checks ThreadUtils.isMainThread: on the main thread it calls
 * the wrapped listener directly, otherwise it posts a Runnable to WalletSchedulers.MAIN_THREAD
 * that makes the same call.
 */
package com.fenlenix.mwalletsdk.task.callback;

import com.fenlenix.mwalletsdk.WalletSchedulers;
import com.fenlenix.mwalletsdk.errors.IWalletError;
import com.fenlenix.mwalletsdk.listeners.WalletIntegrityProcessListener;
import com.fenlenix.mwalletsdk.utils.ThreadUtils;

public class SmartWalletIntegrityProcessCallback implements WalletIntegrityProcessListener {
    /**
     * The wrapped listener is not null-checked, so a null listener only fails once a callback is
     * dispatched.
     */
    private WalletIntegrityProcessListener listener;
    public SmartWalletIntegrityProcessCallback(WalletIntegrityProcessListener listener) {
        this.listener = listener;
    }
    @Override
    public void integrityCheckDone(final IntegrityResult result) {
        if(ThreadUtils.isMainThread()){
            listener.integrityCheckDone(result);
        }else{
            // The result parameter is final so the anonymous Runnable can capture it for the
            // deferred call.
            WalletSchedulers.MAIN_THREAD.execute(new Runnable() {
                @Override
                public void run() {
                    listener.integrityCheckDone(result);
                }
            });
        }
    }

    @Override
    public void integrityCheckFail(final IWalletError error) {
        if(ThreadUtils.isMainThread()){
            listener.integrityCheckFail(error);
        }else{
            WalletSchedulers.MAIN_THREAD.execute(new Runnable() {
                @Override
                public void run() {
                    listener.integrityCheckFail(error);
                }
            });
        }
    }
}
