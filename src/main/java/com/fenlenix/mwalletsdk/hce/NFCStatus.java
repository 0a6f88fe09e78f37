/*
 * Three states of device NFC support; toString returns the same text as each constant's name.
 */
package com.fenlenix.mwalletsdk.hce;

public enum NFCStatus {

    NotPresent("NotPresent"),
    Disabled("Disabled"),
    Enabled("Enabled");

    private final String nfcStatus;

    NFCStatus(String nfcStatus) {
        this.nfcStatus = nfcStatus;
    }

    public String toString() {
        return nfcStatus;
    }
}
