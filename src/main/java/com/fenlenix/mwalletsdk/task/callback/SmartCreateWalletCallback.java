/*
 * Moves wallet-creation outcomes onto the main thread before they reach the wrapped
 * CreateWalletListener. On the main thread the listener is invoked directly; from other threads
 * the call is posted to WalletSchedulers.MAIN_THREAD and runs asynchronously.
 */
package com.fenlenix.mwalletsdk.task.callback;

import com.fenlenix.mwalletsdk.WalletSchedulers;
import com.fenlenix.mwalletsdk.errors.IWalletError;
import com.fenlenix.mwalletsdk.listeners.CreateWalletListener;
import com.fenlenix.mwalletsdk.utils.ThreadUtils;

public class SmartCreateWalletCallback implements CreateWalletListener {

    private CreateWalletListener listener;

    public SmartCreateWalletCallback(CreateWalletListener listener) {
        this.listener = listener;
    }

    @Override
    public void onWalletCreateSuccess() {
        if(ThreadUtils.isMainThread()){
            listener.onWalletCreateSuccess();
        } else {
            WalletSchedulers.MAIN_THREAD.execute(new Runnable() {
                @Override
                public void run() {
                    listener.onWalletCreateSuccess();
                }
            });
        }
    }

    @Override
    public void onWalletCreateError(final IWalletError error) {
        if(ThreadUtils.isMainThread()){
            listener.onWalletCreateError(error);
        } else {
            WalletSchedulers.MAIN_THREAD.execute(new Runnable() {
                @Override
                public void run() {
                    listener.onWalletCreateError(error);
                }
            });
        }
    }

}
