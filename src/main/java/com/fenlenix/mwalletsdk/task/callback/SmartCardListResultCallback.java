/*
 * Wraps a CardListResultListener so both of its callbacks reach it on the main thread. A call made
 * on the main thread goes straight through, synchronously. A call from any other thread is posted
 * to WalletSchedulers.MAIN_THREAD and runs later, after the calling method has returned.
 */
package com.fenlenix.mwalletsdk.task.callback;

import com.fenlenix.mwalletsdk.WalletSchedulers;
import com.fenlenix.mwalletsdk.errors.IWalletError;
import com.fenlenix.mwalletsdk.listeners.CardListResultListener;
import com.fenlenix.mwalletsdk.model.card.WalletCard;
import com.fenlenix.mwalletsdk.utils.ThreadUtils;

import java.util.List;

public class SmartCardListResultCallback implements CardListResultListener {

    private CardListResultListener listener;

    /**
     * The wrapped listener is not null-checked; with null, each callback throws a
     * NullPointerException, on the main thread when posted.
     */
    public SmartCardListResultCallback(CardListResultListener listener) {
        this.listener = listener;
    }

    @Override
    public void onCardsAvailable(final List<WalletCard> cards) {
        if(ThreadUtils.isMainThread()){
            listener.onCardsAvailable(cards);
        } else{
            WalletSchedulers.MAIN_THREAD.execute(new Runnable() {
                @Override
                public void run() {
                    listener.onCardsAvailable(cards);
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
