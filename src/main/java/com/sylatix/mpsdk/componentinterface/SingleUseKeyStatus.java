package com.sylatix.mpsdk.componentinterface;

/**
 * The state of one credential as reported to the server.
 */
public interface SingleUseKeyStatus {
    int getAtc();

    String getStatus();

    String getTimestamp();

    /**
     * The values stored in the credential_status column.
     */
    enum Status {
        UNKNOWN(0), UNUSED_ACTIVE(1), UNUSED_DISCARDED(2), USED_FOR_CONTACTLESS(3), USED_FOR_DSRP(4);

        private final int value;

        Status(int value) {
            this.value = value;
        }

        public int getValue() {
            return value;
        }

        public static Status fromValue(int value) {
            for (Status status : values()) {
                if (status.value == value) {
                    return status;
                }
            }
            return UNKNOWN;
        }
    }
}
