/*
 * Declares card operations that a plugin can expose. Enrolling, removing, blocking and unblocking
 * each take a listener for the outcome, while setting the default card takes none.
 */
package com.fenlenix.mwalletsdk.plugin;

import com.fenlenix.mwalletsdk.listeners.CardOperationListener;
import com.fenlenix.mwalletsdk.model.card.WalletCard;

public interface CardManager {
    // Card Management operations, read and write.

    void enrollCard(WalletCard card, CardOperationListener listener);

    void unEnrollCard(WalletCard card, CardOperationListener listener);

    void blockCard(WalletCard card, CardOperationListener listener);

    void unblockCard(WalletCard card, CardOperationListener listener);

    /**
     * This overload of enrollCard takes a card number and an expiration as strings instead of a
     * WalletCard object.
     */
    void enrollCard(String cardNumber, String expiration,
                    CardOperationListener listener);

    /**
     * Unlike the other operations, this one takes no listener, so the caller gets no completion
     * callback.
     */
    void setCardAsDefault(WalletCard card);
}
