/*
 * Wallet-level operations on the set of cards: listing and lookup by id, activation, suspension
 * and deletion, removal of all transaction credentials, and setting or changing the wallet PIN.
 * Every method except getCredentialsReplenishmentPolicy is declared to throw
 * RolloverInProgressException.
 */
package com.sylatix.mpsdk.componentinterface;

import com.sylatix.mpsdk.componentinterface.crypto.PinDataProvider;

import java.util.List;

/**
 * The cards of the wallet and what can be done with them.
 */
public interface CardManager {
    List<Card> getAllCards() throws RolloverInProgressException;

    Card getCardById(String cardId) throws RolloverInProgressException;

    void activateCard(Card card) throws RolloverInProgressException;

    void suspendCard(Card card) throws RolloverInProgressException;

    String deleteCard(Card card) throws RolloverInProgressException;

    void deleteAllTransactionCredentials() throws RolloverInProgressException;

    String changeWalletPin(PinDataProvider oldAndNewPinData) throws RolloverInProgressException;

    String setWalletPin(PinDataProvider newPinAndConfirmPinData) throws RolloverInProgressException;

    CredentialsReplenishmentPolicy getCredentialsReplenishmentPolicy();
}
