package com.fenlenix.mwalletsdk.model.card;

/**
 * Enumeration (of strings) used to represent the current status of a certain card.
 */
public enum WalletCardStatus {
    /**
     * The initial status of a card
     */
    Initial(Constants.INITIAL),
    /**
     * The card digitization is pending
     */
    DigitizationPending(Constants.DIGITIZATION_PENDING),
    /**
     * The card is active
     */
    Active(Constants.ACTIVE),
    /**
     * The card is blocked
     */
    Blocked(Constants.BLOCKED);

    // region Constructors

    private final String cardStatus;

    WalletCardStatus(final String cardStatus) {
        this.cardStatus = cardStatus;
    }

    // endregion Constructors

    // region Public helpers

    public static WalletCardStatus fromString(String str) {
        // Reads the local form written by toString, for example "Active". Null or unknown input
        // gives null.
        WalletCardStatus result = null;

        if (str == null) {
            return result;
        }

        switch (str) {
            case Constants.INITIAL:
                result = Initial;
                break;
            case Constants.DIGITIZATION_PENDING:
                result = DigitizationPending;
                break;
            case Constants.ACTIVE:
                result = Active;
                break;
            case Constants.BLOCKED:
                result = Blocked;
                break;
        }

        return result;
    }

    @Override
    public String toString() {
        // This local form is not a server status. fromMotifStatus("Active") returns null because
        // that switch matches "ACTIVE".
        return this.cardStatus;
    }

    // endregion Public helpers

    // region De-serialisation helpers
    public static WalletCardStatus fromMotifStatus(String str) {
        // Maps server statuses: DIGITIZED and ACTIVE become Active, SUSPENDED and INACTIVE become
        // Blocked. Initial and DigitizationPending are never produced, and other values give null.
        WalletCardStatus result = null;

        // Switching on a null String throws NullPointerException, so callers must check for null
        // first.
        switch (str) {
            case Constants.DIGITIZED_FROM_MOTIF:
            case Constants.ACTIVE_FROM_MOTIF:
                result = Active;
                break;
            case Constants.SUSPENDED_FROM_MOTIF:
            case Constants.INACTIVE_FROM_MOTIF:
                result = Blocked;
                break;
        }

        return result;
    }

    // endregion De-serialisation helpers

    // region Constants

    private static class Constants {

        private static final String INITIAL = "Initial";
        private static final String BLOCKED = "Blocked";
        private static final String ACTIVE = "Active";
        private static final String DIGITIZATION_PENDING = "DigitizationPending";

        private static final String DIGITIZED_FROM_MOTIF = "DIGITIZED";
        private static final String ACTIVE_FROM_MOTIF = "ACTIVE";
        private static final String SUSPENDED_FROM_MOTIF = "SUSPENDED";
        private static final String INACTIVE_FROM_MOTIF = "INACTIVE";
    }

    // endregion Constants
}
