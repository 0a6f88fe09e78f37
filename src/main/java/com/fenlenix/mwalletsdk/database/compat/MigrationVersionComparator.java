/*
 * Orders migration versions by their integer version code in ascending order, so sorting a list
 * puts the oldest migration first.
 */
package com.fenlenix.mwalletsdk.database.compat;

import com.fenlenix.mwalletsdk.database.compat.migrations.MigrationVersion;

import java.util.Comparator;

public class MigrationVersionComparator implements Comparator<MigrationVersion> {
    @Override
    public int compare(MigrationVersion version1, MigrationVersion version2) {
        // Integer.compare returns the sign directly and avoids the overflow that subtracting the
        // two codes could cause.
        return Integer.compare(version1.getVersionCode(), version2.getVersionCode());
    }
}
