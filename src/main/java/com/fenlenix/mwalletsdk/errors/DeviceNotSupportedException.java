/*
 * Checked exception with the fixed message "Device not supported" that carries the environment
 * check result, readable through getSupportInfo and printed by toString.
 * WalletErrorBuilder.fromException has no mapping for it, so it becomes GENERAL_ERROR.
 */
package com.fenlenix.mwalletsdk.errors;

import com.fenlenix.mwalletsdk.configuration.CheckEnvRequirementsResult;

public class DeviceNotSupportedException extends Exception {
    private final CheckEnvRequirementsResult supportInfo;

    public DeviceNotSupportedException(CheckEnvRequirementsResult supportInfo) {
        super("Device not supported");

        this.supportInfo = supportInfo;
    }

    public CheckEnvRequirementsResult getSupportInfo() {
        return supportInfo;
    }


    @Override
    public String toString() {
        return "DeviceNotSupportedException{" +
                "supportInfo=" + supportInfo +
                '}';
    }
}
