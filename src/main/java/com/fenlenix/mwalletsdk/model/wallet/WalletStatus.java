package com.fenlenix.mwalletsdk.model.wallet;

public enum WalletStatus {

    NotInitialized(Constants.NOT_INITIALIZED),
    WalletRegistered(Constants.WALLET_REGISTERED);

    private final String walletStatus;

    WalletStatus(final String walletStatus) {
        this.walletStatus = walletStatus;
    }

    /**
     * Returns the corresponding {@link WalletStatus} that represents the status as described in the given argument.
     *
     * @param value validates the given discrete value (as a String) and returns the corresponding {@link WalletStatus} representation
     * @return Object-oriented wallet status; {@code null} if an invalid status is given
     */
    public static WalletStatus fromString(final String value) {
        // Matching is exact and case-sensitive, and an unknown value returns null. A null value
        // throws NullPointerException, because switch on a null String cannot match any case.
        switch (value) {
            case Constants.NOT_INITIALIZED:
                return NotInitialized;

            case Constants.WALLET_REGISTERED:
                return WalletRegistered;
        }

        return null;
    }

    @Override
    public String toString() {
        // toString gives the same text that fromString accepts, so a status written with toString
        // parses back to the same constant.
        return this.walletStatus;
    }

    private static class Constants {
        private static final String NOT_INITIALIZED = "NotInitialized";
        private static final String WALLET_REGISTERED = "WalletRegistered";
    }
}
