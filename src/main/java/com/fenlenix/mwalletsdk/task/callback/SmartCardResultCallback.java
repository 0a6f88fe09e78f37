/*
 * Delivers single-card results and errors to the wrapped CardResultListener on the main thread.
 * The listener runs inline when the caller is already on the main thread; otherwise the call is
 * queued on WalletSchedulers.MAIN_THREAD and happens asynchronously.
 */
package com.fenlenix.mwalletsdk.task.callback;

import com.fenlenix.mwalletsdk.WalletSchedulers;
import com.fenlenix.mwalletsdk.errors.IWalletError;
import com.fenlenix.mwalletsdk.listeners.CardResultListener;
import com.fenlenix.mwalletsdk.model.card.WalletCard;
import com.fenlenix.mwalletsdk.utils.ThreadUtils;

public class SmartCardResultCallback implements CardResultListener {

    private CardResultListener listener;

    /**
     * The listener is kept as given and never cleared, so this wrapper holds a strong reference to
     * it for as long as the wrapper lives.
     */
    public SmartCardResultCallback(CardResultListener listener) {
        this.listener = listener;
    }

    @Override
    public void onCardAvailable(final WalletCard walletCard) {
        if(ThreadUtils.isMainThread()){
            listener.onCardAvailable(walletCard);
        } else {
            WalletSchedulers.MAIN_THREAD.execute(new Runnable() {
                @Override
                public void run() {
                    listener.onCardAvailable(walletCard);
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
