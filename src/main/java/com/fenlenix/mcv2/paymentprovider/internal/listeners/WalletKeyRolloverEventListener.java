/*
 * Fans key rollover suspend and resume events out to registered KeyRolloverEventListeners, logging
 * each event at debug level first.
 */
package com.fenlenix.mcv2.paymentprovider.internal.listeners;

import android.util.Log;

import com.sylatix.mpsdk.interfaces.KeyRolloverEventListener;

import java.util.ArrayList;
import java.util.List;

public class WalletKeyRolloverEventListener implements KeyRolloverEventListener {

    /**
     * A plain ArrayList, so listeners are notified in the order added, a listener added twice gets
     * each event twice, and adding or removing from inside a callback can throw
     * ConcurrentModificationException.
     */
    private final List<KeyRolloverEventListener> listeners;

    public WalletKeyRolloverEventListener() {
        listeners = new ArrayList<>();
    }

    @Override
    public void onTransactionsSuspended() {
        Log.d(WalletKeyRolloverEventListener.class.getName(), "onTransactionsSuspended");
        for (KeyRolloverEventListener listener : listeners) {
            listener.onTransactionsSuspended();
        }
    }

    @Override
    public void onTransactionsResumed() {
        Log.d(WalletKeyRolloverEventListener.class.getName(), "onTransactionsResumed");
        for (KeyRolloverEventListener listener : listeners) {
            listener.onTransactionsResumed();
        }
    }

    public void addListener(final KeyRolloverEventListener listener) {
        listeners.add(listener);
    }

    public void removeListener(final KeyRolloverEventListener listener) {
        // Removes only the first matching registration.
        listeners.remove(listener);
    }
}
