package com.fenlenix.mwalletsdk.network;

/**
 * Describes Motif Server available operations.
 */
public enum MotifOperation {

    /**
     * {@code walletCreate} operation that registers a device to the backend part
     */
    WALLET_CREATE("walletCreate"),

    /**
     * Registers a push token for the wallet.
     */
    WALLET_REGISTER_PUSH_TOKEN("walletRegisterPushToken"),

    /**
     * Deletes the wallet from the backend part.
     */
    WALLET_DELETE("walletDelete"),

    /**
     * Retrieves the list of cards that are eligible for tokenization.
     */
    WALLET_GET_AVAILABLE_CARDS("walletGetAvailableCards"),

    /**
     * Retrieves the wallet information.
     */
    WALLET_GET("walletGet"),

    /**
     * Retrieves the transactions of a wallet.
     */
    WALLET_GET_TRANSACTIONS("walletGetTransactions"),

    /**
     * Changes the options related to a digitized card in the given wallet.
     */
    WALLET_SET_INSTRUMENT_OPTIONS("walletSetInstrumentOptions"),

    /**
     * Removes the given list of card IDs from the requested wallet.
     */
    WALLET_INSTRUMENTS_PURGE("walletInstrumentsPurge"),

    /**
     * Synchronizes the token status of a card.
     */
    WALLET_SYNC_TOKEN_STATUS("walletSyncTokenStatus"),

    /**
     * Checks whether the given PAN is allowed to be digitized into the current wallet.
     */
    ON_FILE_CHECK_CARD_ELIGIBILITY("onfileCheckCardEligibility"),

    /**
     * Digitizes a card into the current wallet.
     */
    ON_FILE_DIGITIZE_CARD("onfileDigitizeCard"),

    /**
     * Deletes a card from the wallet.
     */
    ON_FILE_DELETE_CARD("onfileDeleteCard"),

    /**
     * Suspends a card from further wallet processing.
     * Use {@code onfileResumeCard} in order to enable the card again.
     */
    ON_FILE_SUSPEND_CARD("onfileSuspendCard"),

    /**
     * Enables a previously suspended card again.
     */
    ON_FILE_RESUME_CARD("onfileResumeCard");

    /**
     * toString returns this wire name, not name(). WALLET_GET gives "walletGet", and the ON_FILE_
     * constants use a lower-case "onfile" prefix, as in "onfileDigitizeCard". Changing a string
     * changes the name that toString reports, while renaming a constant does not.
     */
    private final String operationName;

    MotifOperation(final String operationName) {
        this.operationName = operationName;
    }

    @Override
    public String toString() {
        return this.operationName;
    }
}
