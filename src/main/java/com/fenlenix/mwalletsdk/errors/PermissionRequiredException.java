/*
 * Checked exception that carries the name of the missing permission next to a caller-supplied
 * message. WalletErrorBuilder maps it to PERMISSION_REQUIRED and keeps only the message.
 */
package com.fenlenix.mwalletsdk.errors;

public class PermissionRequiredException extends Exception {
    private final String permission;

    public PermissionRequiredException(String message, String permission) {
        super(message);

        this.permission = permission;
    }

    public String getPermission() {
        return permission;
    }
}
