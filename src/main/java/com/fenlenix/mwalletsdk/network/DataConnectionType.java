/*
 * Lists the kinds of data connection; toString returns each constant's description string, which
 * here matches the constant's own name.
 */
package com.fenlenix.mwalletsdk.network;

public enum DataConnectionType {

    WifiDataConnection("WifiDataConnection"),
    CellularDataConnection("CellularDataConnection"),
    OtherConnection("OtherConnection"),
    NoConnection("NoConnection");

    private String description;

    DataConnectionType(String description) {
        this.description = description;
    }

    @Override
    public String toString() {
        return description;
    }
}
