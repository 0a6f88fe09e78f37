package com.fenlenix.mwalletsdk.model;

/**
 * Operations that can be performed on a card during card maintenance.
 */
public enum CardOperation {
    /**
     * Renaming or reordering these constants changes their name(), valueOf() and ordinal()
     * results.
     */
    SetAsDefault,
    Block,
    Unblock,
    Delete,
    Enroll,
    Update
}
