package com.fenlenix.mwalletsdk.task.callback;

import com.fenlenix.mwalletsdk.WalletSchedulers;
import com.fenlenix.mwalletsdk.errors.IWalletError;
import com.fenlenix.mwalletsdk.listeners.StartPaymentListener;
import com.fenlenix.mwalletsdk.model.card.WalletCard;
import com.fenlenix.mwalletsdk.utils.ThreadUtils;

import java.lang.ref.WeakReference;

/**
 * Smart ComplexTask for the payment callback. The use of weakreference here is supposed to avoid partial memory
 * leaks of the payment callback that would remain attached to a lot of classes and avoid that the SDK hold a
 * permanent reference to the instance and keep it alive.
 * This does not block the user from surely memory leaking imself with its implementation of payment start
 * listener (like keeping static reference to its activity inside it) but at least it can be a safe place to
 * avoid that the SDK in any way create its contribution to this leak.
 */
public class SmartStartPaymentCallback implements StartPaymentListener {

    /**
     * Only a weak reference is held. If nothing else holds the listener strongly it can be
     * collected, and callbacks are then dropped without error.
     */
    private WeakReference<StartPaymentListener> listenerRef;

    public SmartStartPaymentCallback(StartPaymentListener listener) {
        attachWeakListener(listener);
    }

    private void attachWeakListener(StartPaymentListener listener) {
        this.listenerRef = new WeakReference<>(listener);
    }

    @Override
    public void startPaymentSuccess(final WalletCard walletCard) {
        if(ThreadUtils.isMainThread()){
            // The reference is resolved at delivery time; null means the listener was collected,
            // and nothing is called.
            StartPaymentListener listener = listenerRef.get();
            if(listener != null){
                listener.startPaymentSuccess(walletCard);
            }
        } else {
            WalletSchedulers.MAIN_THREAD.execute(new Runnable() {
                @Override
                public void run() {
                    // Read again inside the runnable because the listener may be collected between
                    // posting and running.
                    StartPaymentListener listener = listenerRef.get();
                    if(listener != null){
                        listener.startPaymentSuccess(walletCard);
                    }
                }
            });
        }
    }

    @Override
    public void startPaymentFailed(final IWalletError walletError) {
        // Failures follow the same rule: main thread delivery, silently skipped once the listener
        // is gone.
        if(ThreadUtils.isMainThread()){
            StartPaymentListener listener = listenerRef.get();
            if(listener != null){
                listener.startPaymentFailed(walletError);
            }
        } else{
            WalletSchedulers.MAIN_THREAD.execute(new Runnable() {
                @Override
                public void run() {
                    StartPaymentListener listener = listenerRef.get();
                    if(listener != null){
                        listener.startPaymentFailed(walletError);
                    }
                }
            });
        }
    }

}
