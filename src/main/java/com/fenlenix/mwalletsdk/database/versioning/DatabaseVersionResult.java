/*
 * Carries the composite database version and, per plugin id, the old and new versions that differ
 * from what was stored.
 */
package com.fenlenix.mwalletsdk.database.versioning;

import java.util.Map;

public class DatabaseVersionResult {

	private int currentVersion;
	private Map<String, VersionEntry> changesMap;

	public DatabaseVersionResult(int currentVersion, Map<String, VersionEntry> changesMap) {
		this.currentVersion = currentVersion;
		this.changesMap = changesMap;
	}

	public int getVersion() { return currentVersion; }

	public Map<String, VersionEntry> getChangesMap() { return changesMap; }
}
