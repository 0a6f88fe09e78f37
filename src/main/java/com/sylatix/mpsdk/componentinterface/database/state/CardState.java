/*
 * Maps each card state to the int stored for it, and an int back to its state.
 */
package com.sylatix.mpsdk.componentinterface.database.state;

/**
 * The state of a card, as stored in the card_state column.
 */
public enum CardState {
    NOT_ACTIVATED(0), ACTIVATED(1), SUSPENDED(2);

    private final int value;

    CardState(int value) {
        this.value = value;
    }

    public int getValue() {
        return value;
    }

    /**
     * Scans the three values in turn; a number such as 5 throws IllegalArgumentException, where
     * SingleUseKeyStatus.Status.fromValue would return UNKNOWN.
     */
    public static CardState fromValue(int value) {
        for (CardState state : values()) {
            if (state.value == value) {
                return state;
            }
        }
        throw new IllegalArgumentException("Unknown card state " + value);
    }
}
