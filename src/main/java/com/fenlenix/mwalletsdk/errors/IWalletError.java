/*
 * Contract for the SDK's error values: a code from a closed set plus a free-text message.
 * WalletErrorBuilder produces these from exceptions, native connector errors and server error
 * strings, and MWalletEventManager.fireError puts both parts into an error broadcast.
 */
package com.fenlenix.mwalletsdk.errors;

public interface IWalletError {


    /**
     * Each constant stores a string identical to its own name, so toString gives the same text as
     * name(). The error broadcast carries that string, which means receivers depend on it staying
     * stable.
     */
    enum WalletErrorCode {

        WALLET_NOT_INITIALIZED("WALLET_NOT_INITIALIZED"),
        WALLET_ALREADY_PRESENT("WALLET_ALREADY_PRESENT"),
        DB_ERROR("DB_ERROR"),
        PARSING_ERROR("PARSING_ERROR"),
        DIGITIZATION_ERROR("DIGITIZATION_ERROR"),
        DIGITIZATION_DECLINED("DIGITIZATION_DECLINED"),
        MOTIF_ERROR("MOTIF_ERROR"),
        GENERAL_ERROR("GENERAL_ERROR"),
        CARD_NOT_PRESENT("CARD_NOT_PRESENT"),
        CARDS_NOT_AVAILABLE("CARDS_NOT_AVAILABLE"),
        NO_SID_ERROR("NO_SID_ERROR"),
        INVALID_SESSION("INVALID_SESSION"),
        NOT_AVAILABLE_AT_THE_MOMENT("NOT_AVAILABLE_AT_THE_MOMENT"),
        CANNOT_REGISTER_TO_MASTERCARD("CANNOT_REGISTER_TO_MASTERCARD"),
        NETWORK_ERROR("NETWORK_ERROR"),
        DIGITIZATION_DECLINED_CARD_EXPIRED("DIGITIZATION_DECLINED_CARD_EXPIRED"),
        CARD_BLOCKED("CARD_BLOCKED"),
        SECURITY_NOT_AVAILABLE("SECURITY_NOT_AVAILABLE"),
        INVALID_DEVICE_TOKEN("INVALID_DEVICE_TOKEN"),
        WALLET_NOT_FOUND_FROM_SERVER("WALLET_NOT_FOUND_FROM_SERVER"),
        WALLET_SYNC_REQUIRED("WALLET_SYNC_REQUIRED"),
        PERMISSION_REQUIRED("PERMISSION_REQUIRED"),
        NFC_NOT_SUPPORTED("NFC_NOT_SUPPORTED"),
        NFC_NOT_ENABLED("NFC_NOT_ENABLED"),
        DEVICE_LOCKED_OR_NOT_SECURE("DEVICE_LOCKED_OR_NOT_SECURE"),
        WALLET_MIGRATION_FAILED("WALLET_MIGRATION_FAILED");

        private final String walletErrorCode;

        WalletErrorCode(String code) {
            this.walletErrorCode = code;
        }

        @Override
        public String toString() {
            return this.walletErrorCode;
        }

    }

    /**
     * Never null for errors created by WalletErrorBuilder, because fireError calls toString on it
     * without a check.
     */
    WalletErrorCode getErrorCode();

    /**
     * May be null, for example from the final fallback in WalletErrorBuilder.fromIDEError.
     */
    String getErrorMessage();
}
