/*
 * Holds the string codes attached to remote management failures, for example
 * REGISTRATION_DATA_NOT_AVAILABLE when mobile keys are absent.
 */
package com.sylatix.mpsdk.remotemanagement;

public class ErrorCode {
    /**
     * The constant name and its string value differ here and for the cryptography error, so
     * received codes must be matched against the values.
     */
    public static final String SDK_HTTP_ERROR = "SDK_COMMUNICATION_ERROR";
    public static final String SDK_CRYPTOGRAPHY_ERROR = "SDK_CRYPTO_OPERATION_FAILED";
    public static final String SDK_INVALID_INPUTS = "SDK_INVALID_INPUTS";
    public static final String MISSING_TRANSACTION_CREDENTIALS = "MISSING_TRANSACTION_CREDENTIALS";
    public static final String MOBILE_KEYS_MISSING = "MOBILE_KEYS_MISSING";
    public static final String REGISTRATION_DATA_NOT_AVAILABLE = "REGISTRATION_DATA_NOT_AVAILABLE";
    public static final String COUNTER_MISMATCH = "COUNTER_MISMATCH";
    public static final String NETWORK_ERROR = "NETWORK_ERROR";
    public static final String COMMAND_CANCELED = "CANCELED";
    public static final String INCORRECT_MOBILE_PIN = "INCORRECT_MOBILE_PIN";
}
