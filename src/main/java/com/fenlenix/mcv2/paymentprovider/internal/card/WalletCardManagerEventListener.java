/*
 * Fans out card manager events from one registered callback to any number of listeners. Each event
 * method walks the listener list in registration order and passes the same arguments on. It stops
 * as soon as one listener returns true, and it returns true to its own caller whatever the
 * listeners returned. Listeners can be added or removed at any time through the shared list.
 */
package com.fenlenix.mcv2.paymentprovider.internal.card;

import com.sylatix.mpsdk.interfaces.CardManagerEventListener;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Dispatches each event to the registered listeners in order, stopping at the first one that returns true.
 */
public class WalletCardManagerEventListener implements CardManagerEventListener {

    /**
     * A CopyOnWriteArrayList lets listeners add or remove themselves during dispatch. Each loop
     * iterates over a snapshot, so a change takes effect from the next event and no
     * ConcurrentModificationException is thrown.
     */
    private final List<CardManagerEventListener> listeners = new CopyOnWriteArrayList<>();

    public void addListener(CardManagerEventListener listener) {
        // Duplicates are allowed. A listener added twice can be called twice for one event, unless
        // its first call returns true.
        listeners.add(listener);
    }

    public boolean removeListener(CardManagerEventListener listener) {
        // Removes only the first occurrence, and returns false if the listener was not registered.
        return listeners.remove(listener);
    }

    @Override
    public boolean onCardProvisionCompleted(String cardAlias) {
        // Example: with A, B and C registered in that order, if A returns false and B returns
        // true, A and B see the event and C does not.
        for (CardManagerEventListener listener : listeners) {
            if (listener.onCardProvisionCompleted(cardAlias))
                break;
        }
        // Returns true even when no listener is registered or none handled the event, so callers
        // cannot tell whether any listener took it.
        return true;
    }

    @Override
    public boolean onCardProvisionFailure(String cardAlias, String error, Exception e) {
        // The error string and exception are forwarded as received, without inspection.
        for (CardManagerEventListener listener : listeners) {
            if (listener.onCardProvisionFailure(cardAlias, error, e))
                break;
        }
        return true;
    }

    @Override
    public boolean onReplenishCompleted(String cardAlias, int newTokensCount) {
        // A listener that returns true here hides the replenish result from every later listener,
        // so registration order decides who sees it.
        for (CardManagerEventListener listener : listeners) {
            if (listener.onReplenishCompleted(cardAlias, newTokensCount))
                break;
        }
        return true;
    }

    @Override
    public boolean onReplenishFailed(String cardAlias, String mcError, String mwError, Exception e) {
        for (CardManagerEventListener listener : listeners) {
            if (listener.onReplenishFailed(cardAlias, mcError, mwError, e))
                break;
        }
        return true;
    }

    @Override
    public boolean onDeleteCardCompleted(String cardAlias) {
        for (CardManagerEventListener listener : listeners) {
            if (listener.onDeleteCardCompleted(cardAlias))
                break;
        }
        return true;
    }

    @Override
    public boolean onDeleteCardFailed(String cardAlias, String mcError, String mwError, Exception e) {
        for (CardManagerEventListener listener : listeners) {
            if (listener.onDeleteCardFailed(cardAlias, mcError, mwError, e))
                break;
        }
        return true;
    }

    @Override
    public boolean onCardPinChangeCompleted(String cardAlias) {
        for (CardManagerEventListener listener : listeners) {
            if (listener.onCardPinChangeCompleted(cardAlias))
                break;
        }
        return true;
    }

    @Override
    public boolean onCardPinChangeFailed(String cardAlias, int remainingTries, String mcError, String mwError, Exception e) {
        for (CardManagerEventListener listener : listeners) {
            // remainingTries is forwarded unchanged to each listener the loop reaches.
            if (listener.onCardPinChangeFailed(cardAlias, remainingTries, mcError, mwError, e))
                break;
        }
        return true;
    }

    @Override
    public boolean onCardPinSetCompleted(String cardAlias) {
        for (CardManagerEventListener listener : listeners) {
            if (listener.onCardPinSetCompleted(cardAlias))
                break;
        }
        return true;
    }

    @Override
    public boolean onCardPinSetFailed(String cardAlias, int remainingTries, String mcError, String mwError, Exception e) {
        for (CardManagerEventListener listener : listeners) {
            if (listener.onCardPinSetFailed(cardAlias, remainingTries, mcError, mwError, e))
                break;
        }
        return true;
    }

    @Override
    public boolean onWalletPinChangeCompleted() {
        // Wallet-level events carry no card alias but use the same loop.
        for (CardManagerEventListener listener : listeners) {
            if (listener.onWalletPinChangeCompleted())
                break;
        }
        return true;
    }

    @Override
    public boolean onWalletPinChangeFailed(int remainingTries, String mcError, String mwError, Exception e) {
        for (CardManagerEventListener listener : listeners) {
            if (listener.onWalletPinChangeFailed(remainingTries, mcError, mwError, e))
                break;
        }
        return true;
    }

    @Override
    public boolean onSetWalletPinCompleted() {
        for (CardManagerEventListener listener : listeners) {
            if (listener.onSetWalletPinCompleted())
                break;
        }
        return true;
    }

    @Override
    public boolean onSetWalletPinFailed(int remainingTries, String mcError, String mwError, Exception e) {
        for (CardManagerEventListener listener : listeners) {
            if (listener.onSetWalletPinFailed(remainingTries, mcError, mwError, e))
                break;
        }
        return true;
    }

    @Override
    public boolean onSystemHealthCompleted() {
        for (CardManagerEventListener listener : listeners) {
            if (listener.onSystemHealthCompleted())
                break;
        }
        return true;
    }

    @Override
    public boolean onSystemHealthFailure(String error, String cardAlias, Exception e) {
        // The arguments are in the order error, then card alias, matching this interface method
        // rather than the alias-first order of the card events.
        for (CardManagerEventListener listener : listeners) {
            if (listener.onSystemHealthFailure(error, cardAlias, e))
                break;
        }
        return true;
    }

    @Override
    public boolean onChangeCardMobilePinStarted(String cardAlias, String mobilePinResponse) {
        for (CardManagerEventListener listener : listeners) {
            // The mobile PIN response string is passed through as-is.
            if (listener.onChangeCardMobilePinStarted(cardAlias, mobilePinResponse))
                break;
        }
        return true;
    }

    @Override
    public boolean onChangeWalletMobilePinStarted(String mobilePinResponse) {
        for (CardManagerEventListener listener : listeners) {
            if (listener.onChangeWalletMobilePinStarted(mobilePinResponse))
                break;
        }
        return true;
    }

    @Override
    public boolean onCardMobilePinResetCompleted(String cardAlias) {
        for (CardManagerEventListener listener : listeners) {
            if (listener.onCardMobilePinResetCompleted(cardAlias))
                break;
        }
        return true;
    }

    @Override
    public boolean onWalletMobilePinResetCompleted() {
        for (CardManagerEventListener listener : listeners) {
            if (listener.onWalletMobilePinResetCompleted())
                break;
        }
        return true;
    }

    @Override
    public boolean onTaskStatusCompleted(String status) {
        for (CardManagerEventListener listener : listeners) {
            // Task status events are not tied to a card and use the same stop-at-first-true loop.
            if (listener.onTaskStatusCompleted(status))
                break;
        }
        return true;
    }

    @Override
    public boolean onTaskStatusFailed(String error, String mwError, Exception e) {
        for (CardManagerEventListener listener : listeners) {
            if (listener.onTaskStatusFailed(error, mwError, e))
                break;
        }
        return true;
    }

    @Override
    public boolean onRequestSessionCompleted() {
        for (CardManagerEventListener listener : listeners) {
            // Session events, like the others, return true after the loop whether or not a
            // listener handled them.
            if (listener.onRequestSessionCompleted())
                break;
        }
        return true;
    }

    @Override
    public boolean onRequestSessionFailed(String errorCode, String mcError, Exception e) {
        for (CardManagerEventListener listener : listeners) {
            // errorCode and mcError are forwarded in the order the interface declares.
            if (listener.onRequestSessionFailed(errorCode, mcError, e))
                break;
        }
        return true;
    }
}
