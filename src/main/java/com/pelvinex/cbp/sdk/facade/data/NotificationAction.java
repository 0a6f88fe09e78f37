/*
 * Two replenishment outcomes, each with a fixed integer code: 1 for success and 2 for failure.
 */
package com.pelvinex.cbp.sdk.facade.data;

public enum NotificationAction {
    ACTION_REPLENISH_SUCCESS(1),
    ACTION_REPLENISH_FAIL(2);

    private final int code;

    NotificationAction(int code) {
        this.code = code;
    }

    public int getCode() {
        return code;
    }
}
