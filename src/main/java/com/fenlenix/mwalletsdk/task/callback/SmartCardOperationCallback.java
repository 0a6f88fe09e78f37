/*
 * Relays CardOperationListener callbacks to the wrapped listener on the main thread. It calls the
 * listener directly when already on the main thread and otherwise posts the call to
 * WalletSchedulers.MAIN_THREAD. From a background thread, this method returns before the listener
 * has run.
 */
package com.fenlenix.mwalletsdk.task.callback;

import com.fenlenix.mwalletsdk.WalletSchedulers;
import com.fenlenix.mwalletsdk.errors.IWalletError;
import com.fenlenix.mwalletsdk.listeners.CardOperationListener;
import com.fenlenix.mwalletsdk.model.CardOperation;
import com.fenlenix.mwalletsdk.utils.ThreadUtils;

public class SmartCardOperationCallback implements CardOperationListener {

    private CardOperationListener listener;

    public SmartCardOperationCallback(CardOperationListener listener) {
        this.listener = listener;
    }

    @Override
    public void onOperationDone() {
        if(ThreadUtils.isMainThread()){
            listener.onOperationDone();
        } else {
            WalletSchedulers.MAIN_THREAD.execute(new Runnable() {
                @Override
                public void run() {
                    listener.onOperationDone();
                }
            });
        }
    }

    @Override
    public void onOperationFail(final CardOperation walletOperation, final IWalletError walletError) {
        if(ThreadUtils.isMainThread()){
            listener.onOperationFail(walletOperation, walletError);
        } else {
            WalletSchedulers.MAIN_THREAD.execute(new Runnable() {
                @Override
                public void run() {
                    listener.onOperationFail(walletOperation, walletError);
                }
            });
        }
    }

}
