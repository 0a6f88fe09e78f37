/*
 * Pairs each error type with a numeric code and a message. Codes are grouped by hundreds: the
 * 1000s cover setup and input, the 1100s token keys and state, the 1200s crypto and migration, the
 * 1300s device ids, and 1400 cardholder verification. CBPErrorFactoryCommons copies the code and
 * message into a CbpError, so changing a number changes what callers receive.
 */
package com.pelvinex.cbp.sdk.facade.error;

public enum SDKErrorType {
    SDK_NOT_INITIALIZED(1000, "SDK is not initialized"),
    INVALID_INPUT_FOR_APPLICATION_CONTEXT(1001, "Application context is null"),
    MISSING_SO_FILE_OR_SO_FILE_IN_INVALID_LOCATION(1002, "Crypto library could not be loaded"),
    INVALID_INPUT_FIELDS(1003, "Invalid input fields"),
    INVALID_INPUT_EXCEPTION_CUSTOM_MSG(1004, "Invalid input"),
    TOKEN_KEY_INVALID_EXCEPTION(1100, "Token key is invalid"),
    TOKEN_INVALID_EXCEPTION(1101, "Token not found"),
    INVALID_TOKEN_STATE_EXCEPTION(1102, "Token is not in a state that allows this operation"),
    CRYPTO_EXCEPTION(1200, "Crypto operation failed"),
    MIGRATION_EXCEPTION(1201, "Key migration failed"),
    DEVICE_ID_VALIDATION_EXCEPTION_ALREADY_EXIST(1300, "Another device id is already stored"),
    DEVICE_ID_VALIDATION_EXCEPTION_INVALID_FORMAT(1301, "Device id has an invalid format"),
    DEVICE_ID_VALIDATION_EXCEPTION_DOES_NOT_EXIST(1302, "No device id stored"),
    CVM_VERIFICATION_REQUIRED(1400, "Cardholder verification required");

    private final int code;
    private final String message;

    SDKErrorType(int code, String message) {
        this.code = code;
        this.message = message;
    }

    public int getCode() {
        return code;
    }

    public String getMessage() {
        return message;
    }
}
