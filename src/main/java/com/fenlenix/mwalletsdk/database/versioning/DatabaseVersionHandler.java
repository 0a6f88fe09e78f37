/*
 * Tracks one composite database version covering the core schema and every plugin that has a
 * database handler, persisted in a private SharedPreferences file. computeVersionResult loads the
 * stored per-plugin records, builds the current records from the plugins plus the core version,
 * and diffs them. When a version changed, a stored plugin is gone, or no composite version was
 * saved yet, the composite version goes up by one and the current records replace the stored ones.
 * The result carries the composite version and the per-plugin changes.
 */
package com.fenlenix.mwalletsdk.database.versioning;

import android.content.Context;
import android.content.SharedPreferences;

import com.fenlenix.mwalletsdk.database.DatabaseHandler;
import com.fenlenix.mwalletsdk.plugin.PaymentProviderPlugin;
import com.fenlenix.mwalletsdk.provider.MWalletPluginProvider;

import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import org.json.JSONException;
import org.json.JSONObject;

public class DatabaseVersionHandler {

	public static final String CORE_VERSION_KEY = "MWALLET_CORE";
	private static final String VERSIONS_SET_KEY = "VERSION_SET";
	private static final String COMPOSITE_VERSION_KEY = "COMPOSITE_VER";
	private static final String DATABASE_PREF_NAME = "DB_INTERNAL_METADATA";

	private SharedPreferences dbPreferences;
	private int coreDBVersion;
	private final MWalletPluginProvider pluginProvider;

	public DatabaseVersionHandler(Context context, MWalletPluginProvider pluginProvider, int coreDBVersion) {
		initPreferences(context);
		this.coreDBVersion = coreDBVersion;
		this.pluginProvider = pluginProvider;
	}

	private void initPreferences(Context context) {
		dbPreferences = context.getSharedPreferences(DATABASE_PREF_NAME, Context.MODE_PRIVATE);
	}


	/**
	 * Returns an empty map when nothing was ever stored, so a first run treats every current
	 * record as new.
	 */
	private Map<String, VersionRecord> loadStoredVersionsMap () throws JSONException {
		if (dbPreferences.contains(VERSIONS_SET_KEY)) {
			return deserializeSetFromString(dbPreferences.getStringSet(VERSIONS_SET_KEY, null));
		}

		return new HashMap<>();
	}

	/**
	 * Records are keyed by plugin id, so if two stored strings carry the same id, the one read
	 * last wins.
	 */
	private Map<String, VersionRecord> deserializeSetFromString(Set<String> versionSet) throws JSONException {
		if (versionSet == null) {
			return null;
		}
		Map<String, VersionRecord> map = new HashMap<>();
		for (String json : versionSet) {
			VersionRecord record = new VersionRecord(json);
			map.put(record.pluginId, record);
		}

		return map;
	}

	/**
	 * Plugins without a database handler are skipped; the core entry is put last, so a plugin
	 * whose id equals the core key would be overwritten by it.
	 */
	private Map<String, VersionRecord> createVersionSetByProvider () {
		final Map<String, VersionRecord> versionMapByProvider = new HashMap<>();
		Iterator<PaymentProviderPlugin> providersIterator = pluginProvider.providersIterator();
		while (providersIterator.hasNext()) {
			PaymentProviderPlugin plugin = providersIterator.next();
			DatabaseHandler databaseHandler = plugin.getDatabaseHandler();
			if (databaseHandler != null) {

				Integer providerDbVersion = databaseHandler.getDatabaseVersion();
				// A null or negative plugin version stops the whole computation with an exception
				// before anything is stored.
				if (providerDbVersion == null || providerDbVersion < 0) {
					throw new IllegalStateException("Database version of plugin must be >= 0");
				}
				final VersionRecord versionRecord = new VersionRecord(plugin.getPluginId(), databaseHandler.getDatabaseVersion());
				versionMapByProvider.put(plugin.getPluginId(), versionRecord);
			}
		}

		versionMapByProvider.put(CORE_VERSION_KEY, new VersionRecord(CORE_VERSION_KEY, coreDBVersion));
		return versionMapByProvider;
	}

	/**
	 * 0 means no composite version was ever stored.
	 */
	private int getCurrentVersion () {
		return dbPreferences.getInt(COMPOSITE_VERSION_KEY, 0);
	}

	public DatabaseVersionResult computeVersionResult () throws JSONException {
			Map<String, VersionRecord> storedVersionsData = loadStoredVersionsMap();
			Map<String, VersionRecord> providerVersions = createVersionSetByProvider();

			final Map<String, VersionEntry> changesMap = new HashMap<>();
			for (Map.Entry<String, VersionRecord> entry : providerVersions.entrySet()) {
				VersionRecord currentProviderVersion = entry.getValue();
				// Removing matched entries leaves only stored plugins that no longer exist, which
				// generateAndStoreResult treats as a change.
				VersionRecord storedVersion = storedVersionsData.remove(entry.getKey());
				// Example: stored {core 3, pay 1} and current {core 4, pay 1, loyalty 2} give
				// changes {core 3 to 4, loyalty 0 to 2}; pay is unchanged and gets no entry.
				if (storedVersion == null) {
					changesMap.put(currentProviderVersion.pluginId, new VersionEntry(0, currentProviderVersion.internalVersion));
				} else if (storedVersion.internalVersion != currentProviderVersion.internalVersion) {
					changesMap.put(currentProviderVersion.pluginId, new VersionEntry(storedVersion.internalVersion, currentProviderVersion.internalVersion));
				}
			}

			return generateAndStoreResult(providerVersions, changesMap, storedVersionsData);
	}

	/**
	 * Example: stored composite 5 with any change or removal becomes 6 and is saved; with nothing
	 * changed, 5 is returned and nothing is written; on a first run 0 becomes 1.
	 */
	private DatabaseVersionResult generateAndStoreResult(Map<String, VersionRecord> providerVersions, Map<String, VersionEntry> changesMap, Map<String, VersionRecord> storedVersionsData) throws JSONException {
		int currentVersion = getCurrentVersion();
		if (changesMap.size() > 0 || storedVersionsData.size() > 0  || currentVersion == 0) {
			currentVersion += 1;
			storeData(currentVersion ,providerVersions);
		}

		return new DatabaseVersionResult(currentVersion, changesMap);
	}

	/**
	 * Both keys go in one edit and commit writes synchronously, so version and records are saved
	 * together.
	 */
	private void storeData (int currentVersion, Map<String, VersionRecord> providerVersions) throws JSONException {
		dbPreferences.edit()
				.putInt(COMPOSITE_VERSION_KEY, currentVersion)
				.putStringSet(VERSIONS_SET_KEY, serializeToStringSet(providerVersions))
				.commit();
	}

	private Set<String> serializeToStringSet(Map<String, VersionRecord> providerVersions) throws JSONException {
		final Collection<VersionRecord> records = providerVersions.values();
		final Set<String> stringSet = new HashSet<>();
		for (VersionRecord record: records) {
			stringSet.add(record.serialize());
		}

		return stringSet;
	}

	/**
	 * One plugin's schema version, stored as JSON with pluginId and internalVersion keys;
	 * serialize and the string constructor round-trip it, and its hash comes from the plugin id
	 * alone.
	 */
	public static class VersionRecord {

		private String pluginId;
		private int internalVersion;

		public VersionRecord (String pluginId, int internalVersion) {
			this.pluginId = pluginId;
			this.internalVersion = internalVersion;
		}

		/**
		 * Throws JSONException when the text is not JSON or a key is missing or of the wrong type.
		 */
		public VersionRecord (String serializedData) throws JSONException {
			final JSONObject jsonObject = new JSONObject(serializedData);
			this.pluginId = jsonObject.getString("pluginId");
			this.internalVersion = jsonObject.getInt("internalVersion");
		}

		public String serialize () throws JSONException {
			final JSONObject jsonObject = new JSONObject();
			jsonObject.put("pluginId", pluginId);
			jsonObject.put("internalVersion", internalVersion);
			return jsonObject.toString();
		}

			@Override
			public int hashCode () {
				return pluginId.hashCode();
			}
	}
}
