package com.fenlenix.mwalletsdk.model;

/**
 * This enumeration declares the possible contexts in which we may want to digitize cards.
 */
public enum DigitizationContext {
    /**
     * Host Card Emulation.
     */
    HCE,
    /**
     * Card on file.
     */
    ONFILE
}
