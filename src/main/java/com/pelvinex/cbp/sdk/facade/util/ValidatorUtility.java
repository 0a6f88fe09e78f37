/*
 * Checks caller-supplied IDs and throws InvalidInputException when one fails. A wallet account ID
 * must be non-null, not blank, and at most 48 characters counting any surrounding spaces. A device
 * ID must be 1 to 48 ASCII letters, digits, underscores or hyphens.
 */
package com.pelvinex.cbp.sdk.facade.util;

import com.pelvinex.cbp.sdk.facade.error.SDKErrorType;
import com.pelvinex.cbp.sdk.facade.exception.InvalidInputException;

public final class ValidatorUtility {

    private ValidatorUtility() {
    }

    public static void validateWalletAccountID(String walletAccountId) {
        if (walletAccountId == null || walletAccountId.trim().isEmpty() || walletAccountId.length() > 48) {
            throw new InvalidInputException(SDKErrorType.INVALID_INPUT_EXCEPTION_CUSTOM_MSG,
                    "walletAccountId must hold 1 to 48 characters");
        }
    }

    public static void validateDeviceID(String deviceId) {
        if (deviceId == null || !deviceId.matches("[A-Za-z0-9_-]{1,48}")) {
            throw new InvalidInputException(SDKErrorType.DEVICE_ID_VALIDATION_EXCEPTION_INVALID_FORMAT);
        }
    }
}
