/*
 * Names each known database migration with a numeric code and a label. fromString maps a label
 * back to its constant and returns null for null or unrecognised text, so
 * fromString(SDK_V1_to_V2.toString()) gives SDK_V1_to_V2 again.
 */
package com.fenlenix.mwalletsdk.database.compat.migrations;

public enum MigrationVersion {
    SDK_V1_to_V2(1, "SDK_V1_to_V2");

    private final int versionCode;
    private final String version;

    MigrationVersion(int versionCode, String version) {
        this.versionCode = versionCode;
        this.version = version;
    }

    public static MigrationVersion fromString(String version) {
        if(version == null) {
            return null;
        }
        switch (version) {
            case "SDK_V1_to_V2":
                return SDK_V1_to_V2;
            default:
                return null;
        }
    }

    @Override
    public String toString() {
        return version;
    }

    public int getVersionCode() {
        return versionCode;
    }
}
