/*
 * Holds one plugin's previous and current database version; the old version is 0 when no record
 * was stored before.
 */
package com.fenlenix.mwalletsdk.database.versioning;

public class VersionEntry {

	private int oldVersion;
	private int newVersion;

	public VersionEntry(int oldVersion, int newVersion) {
		this.oldVersion = oldVersion;
		this.newVersion = newVersion;
	}

	public int getNewVersion() {
		return newVersion;
	}

	public int getOldVersion() {
		return oldVersion;
	}


}
