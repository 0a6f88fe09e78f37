/*
 * Forwards transaction lists and errors to the wrapped CardTransactionsListener on the main
 * thread. A call already on the main thread is executed immediately; a call from another thread is
 * posted to WalletSchedulers.MAIN_THREAD, so it runs only after the current method returns.
 */
package com.fenlenix.mwalletsdk.task.callback;

import com.fenlenix.mwalletsdk.WalletSchedulers;
import com.fenlenix.mwalletsdk.errors.IWalletError;
import com.fenlenix.mwalletsdk.listeners.CardTransactionsListener;
import com.fenlenix.mwalletsdk.model.card.CardTransaction;
import com.fenlenix.mwalletsdk.utils.ThreadUtils;

import java.util.List;

public class SmartCardTransactionsCallback implements CardTransactionsListener {

    private CardTransactionsListener listener;

    public SmartCardTransactionsCallback(CardTransactionsListener listener) {
        this.listener = listener;
    }

    @Override
    public void onTransactionsAvailable(final List<CardTransaction> transactions) {
        if(ThreadUtils.isMainThread()){
            listener.onTransactionsAvailable(transactions);
        } else {
            WalletSchedulers.MAIN_THREAD.execute(new Runnable() {
                @Override
                public void run() {
                    listener.onTransactionsAvailable(transactions);
                }
            });
        }
    }

    @Override
    public void onError(final IWalletError walletError) {
        if(ThreadUtils.isMainThread()){
            listener.onError(walletError);
        } else {
            WalletSchedulers.MAIN_THREAD.execute(new Runnable() {
                @Override
                public void run() {
                    listener.onError(walletError);
                }
            });
        }
    }

}
