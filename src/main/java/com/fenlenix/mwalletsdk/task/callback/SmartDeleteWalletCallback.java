/*
 * Moves wallet-deletion outcomes onto the main thread before they reach the wrapped
 * DeleteWalletListener. The listener is called inline when already on the main thread; otherwise
 * the call is posted to WalletSchedulers.MAIN_THREAD and runs asynchronously.
 */
package com.fenlenix.mwalletsdk.task.callback;

import com.fenlenix.mwalletsdk.WalletSchedulers;
import com.fenlenix.mwalletsdk.errors.IWalletError;
import com.fenlenix.mwalletsdk.listeners.DeleteWalletListener;
import com.fenlenix.mwalletsdk.utils.ThreadUtils;

public class SmartDeleteWalletCallback implements DeleteWalletListener {

    private DeleteWalletListener listener;

    /**
     * The listener is not null-checked, and the wrapper keeps a strong reference to it.
     */
    public SmartDeleteWalletCallback(DeleteWalletListener listener) {
        this.listener = listener;
    }

    @Override
    public void onWalletDeleteSuccess() {
        if(ThreadUtils.isMainThread()){
            listener.onWalletDeleteSuccess();
        } else {
            WalletSchedulers.MAIN_THREAD.execute(new Runnable() {
                @Override
                public void run() {
                    listener.onWalletDeleteSuccess();
                }
            });
        }
    }

    @Override
    public void onWalletDeleteError(final IWalletError error) {
        if(ThreadUtils.isMainThread()){
            listener.onWalletDeleteError(error);
        } else {
            WalletSchedulers.MAIN_THREAD.execute(new Runnable() {
                @Override
                public void run() {
                    listener.onWalletDeleteError(error);
                }
            });
        }
    }

}
