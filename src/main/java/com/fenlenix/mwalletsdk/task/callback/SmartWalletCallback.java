/*
 * Wraps a WalletListener so that its wallet and error callbacks reach it on the main thread. A
 * call made on the main thread is forwarded at once; a call from any other thread is wrapped in a
 * Runnable and handed to WalletSchedulers.MAIN_THREAD.
 */
package com.fenlenix.mwalletsdk.task.callback;

import com.fenlenix.mwalletsdk.WalletSchedulers;
import com.fenlenix.mwalletsdk.errors.IWalletError;
import com.fenlenix.mwalletsdk.listeners.WalletListener;
import com.fenlenix.mwalletsdk.model.wallet.Wallet;
import com.fenlenix.mwalletsdk.utils.ThreadUtils;

public class SmartWalletCallback implements WalletListener {
    /**
     * The wrapped listener is never null-checked, so a null listener fails only when a callback
     * arrives.
     */
    private WalletListener listener;

    public SmartWalletCallback(WalletListener listener) {
        this.listener = listener;
    }

    @Override
    public void onWalletAvailable(final Wallet wallet) {
        // A main-thread call is forwarded synchronously; other threads hand the call to the
        // executor and return without waiting.
        if(ThreadUtils.isMainThread()){
            listener.onWalletAvailable(wallet);
        }else{
            WalletSchedulers.MAIN_THREAD.execute(new Runnable() {
                @Override
                public void run() {
                    listener.onWalletAvailable(wallet);
                }
            });
        }
    }

    @Override
    public void onError(final IWalletError error) {
        if(ThreadUtils.isMainThread()){
            listener.onError(error);
        }else{
            WalletSchedulers.MAIN_THREAD.execute(new Runnable() {
                @Override
                public void run() {
                    listener.onError(error);
                }
            });
        }
    }
}
