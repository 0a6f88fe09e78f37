package com.fenlenix.mwalletsdk.configuration;

import com.fenlenix.de.motifconnector.IDEServerManager;
import com.fenlenix.de.motifconnector.config.DEServerConfig;
import com.fenlenix.de.motifconnector.nativekit.IDEMotifClient;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;

/**
 * Main SDK configuration class. It contains a set of parameters necessary to configure the SDK and allow its use
 * <p>
 * In order to instantiate this class use a {@link MWalletConfiguration.Builder}
 */
public class MWalletConfiguration {
    /**
     * All fields are filled by Builder.build. The only constructor is private, so instances come
     * only from the builder.
     */
    private String app;
    private String domain;

    private DEServerConfig serverConfig;
    private IDEServerManager serverManager;
    private IDEMotifClient motifClient;

    private boolean isNFCRequired = false;

    private WalletCdCvmModel walletCdCvmModel;
    private int transactionCountThreshold;
    private long authenticationExpireTime;

    /**
     * This is a copy of the map the builder filled, taken at build.
     */
    private Map<String, Object> configMap;
    private int minApiLevelSupported;
    private boolean multiThreadEnabled = false;
    private String databaseName;
    private boolean migrationEnabled = false;
    private String oldDatabaseName;

    /**
     * No checks run here. App and domain are validated by the builder after the fields are copied.
     */
    private MWalletConfiguration(final String app, final String domain) {
        this.app = app;
        this.domain = domain;
        this.configMap = new HashMap<>();
    }

    public String getApp() {
        return app;
    }

    public String getDomain() {
        return domain;
    }

    public DEServerConfig getServerConfig() {
        return serverConfig;
    }

    public IDEServerManager getServerManager() {
        return serverManager;
    }

    public IDEMotifClient getMotifClient() {
        return motifClient;
    }

    public boolean isNFCRequired() {
        return isNFCRequired;
    }

    public WalletCdCvmModel getWalletCdCvmModel() {
        return walletCdCvmModel;
    }

    /**
     * This setter and the two below change values after build without re-running the builder's
     * checks. For example, ALWAYS with a zero threshold and a zero expire time is accepted here.
     */
    public void setWalletCdCvmModel(final WalletCdCvmModel cdCvmModel) {
        this.walletCdCvmModel = cdCvmModel;
    }

    public int getTransactionCountThreshold() {
        return transactionCountThreshold;
    }

    public void setTransactionCountThreshold(final int transactionCountThreshold) {
        this.transactionCountThreshold = transactionCountThreshold;
    }

    public long getAuthenticationExpireTime() {
        return authenticationExpireTime;
    }

    public void setAuthenticationExpireTime(final long authenticationExpireTime) {
        this.authenticationExpireTime = authenticationExpireTime;
    }

    /**
     * Get a configuration value
     *
     * @param key the configuration key
     * @return the configuration value or null if not found
     */
    public Object getValue(final String key) {
        return this.configMap.get(key);
    }

    /**
     * Get a configuration value with a cast
     *
     * @param key the configuration key
     * @return the configuration value or null if not found
     */
    public <T> T getValueWithCast(final String key) {
        // The cast is unchecked. A stored value of another type is not caught here; it throws
        // ClassCastException where the caller uses the result as T.
        return (T) this.configMap.get(key);
    }

    /**
     * This writes into this configuration's own map; the builder's map does not see the change.
     */
    public void setValue(final String key, final Object object) {
        this.configMap.put(key, object);
    }

    private Set<Map.Entry<String, Object>> getEntries() {
        return this.configMap.entrySet();
    }

    /**
     * Internal SDK usage only
     */
    public int getMinApiLevelSupported() {
        return minApiLevelSupported;
    }

    /**
     * Returns the multi thread flag set during {@link MWalletConfiguration.Builder} build
     * @return the multi thread flag
     */
    public boolean isMultiThreadEnabled() {
        return multiThreadEnabled;
    }

    /**
     * Internal SDK usage only
     */
    public String getDatabaseName() {
        return databaseName;
    }

    /**
     * Return if the database migration support is enabled
     * @return the database migration enable state
     */
    public boolean isMigrationEnabled() {
        return migrationEnabled;
    }

    /**
     * Internal SDK usage only
     */
    public String getOldDatabaseName() {
        return oldDatabaseName;
    }

    /**
     * This class is used to instantiate an SDK configuration
     * <p>
     * Use the setter methods to set the desired parameter and finally build the {@link MWalletConfiguration}
     */
    public static class Builder {
        /**
         * This is also the default old database name. Enabling migration without changing either
         * name therefore fails in build.
         */
        private static final String DEFAULT_DATABASE_NAME = "MobileWallet.db";
        private String app;
        private String domain;

        private IDEServerManager serverManager;
        private DEServerConfig serverConfig;
        private IDEMotifClient motifClient;

        private boolean isNFCRequired = false;

        private WalletCdCvmModel walletCdCvmModel;
        private int transactionCountThreshold;
        private long authenticationExpireTime;

        private final Map<String, Object> configMap;
        /**
         * The default equals the lowest value checkMinApiLevelSetting accepts.
         */
        private int minApiLevelSupported = 19;
        private boolean multiThreadEnabled = false;
        private String databaseName = DEFAULT_DATABASE_NAME;
        private boolean migrationEnabled = false;
        private String oldDatabaseName = DEFAULT_DATABASE_NAME;

        /**
         * Builder constructor
         *
         * @param app    the application name. Must be not null
         * @param domain the domain the sdk should be configured for. Must be not null
         */
        public Builder(final String app, final String domain) {
            this.app = app;
            this.domain = domain;
            // This is a non-null default. Setting it back to null makes build throw.
            this.walletCdCvmModel = WalletCdCvmModel.DEVICE_UNLOCK;

            this.configMap = new HashMap<>();
        }

        /**
         * Connector for secured communications settings
         *
         * @param serverManager IDEServerManager
         * @return Builder
         */
        public Builder setServerManager(final IDEServerManager serverManager) {
            this.serverManager = serverManager;
            return this;
        }

        /**
         * Connector for standard communications settings
         *
         * @param serverConfig DEServerConfig
         * @return Builder
         */
        public Builder setServerConfig(final DEServerConfig serverConfig) {
            this.serverConfig = serverConfig;
            return this;
        }

        /**
         * Set connector for standard communications settings
         *
         * @param motifClient connector client
         * @return Builder
         */
        public Builder setMotifClient(final IDEMotifClient motifClient) {
            this.motifClient = motifClient;
            return this;
        }

        /**
         * Set if the NFC is a requirement for the SDK to correctly work or not
         *
         * @param isNFCRequired true if the NFC is necessary, false otherwise
         * @return Builder actual instance
         */
        public Builder setNFCRequired(final boolean isNFCRequired) {
            this.isNFCRequired = isNFCRequired;
            return this;
        }

        /**
         * Defines when the {@link com.fenlenix.mwalletsdk.services.CardService} needs to
         * authenticate the user for each payment
         * <p>
         * Default value is {@link WalletCdCvmModel#DEVICE_UNLOCK}
         *
         * @param walletCdCvmModel the CD CVM model description
         * @return Builder actual instance
         */
        public Builder setWalletCdCvmModel(final WalletCdCvmModel walletCdCvmModel) {
            this.walletCdCvmModel = walletCdCvmModel;
            return this;
        }

        /**
         * If the {@link WalletCdCvmModel} is set to {@link WalletCdCvmModel#ALWAYS} this specifies the amount of transaction
         * to perform before the user needs to be authenticated again.
         *
         * @param transactionCountThreshold the amount of transaction. Must be >= 0
         * @return Builder actual instance
         */
        public Builder setTransactionCountThreshold(final int transactionCountThreshold) {
            this.transactionCountThreshold = transactionCountThreshold;
            return this;
        }

        /**
         * If the {@link WalletCdCvmModel} is set to {@link WalletCdCvmModel#ALWAYS} this specifies the amount of time
         * to wait before the user needs to be authenticated again.
         *
         * @param authenticationExpireTime the amount of time. Must be >= 0
         * @return Builder actual instance
         */
        public Builder setAuthenticationExpireTime(final long authenticationExpireTime) {
            this.authenticationExpireTime = authenticationExpireTime;
            return this;
        }

        /**
         * Add a configuration value to configMap
         *
         * @param key   configuration name
         * @param value configuration value
         * @return Builder actual instance
         */
        public Builder addConfigurationValue(final String key, final Object value) {
            // A later call with the same key overwrites the earlier value. Build hands a copy
            // of this map to the configuration, so values added after build do not appear there.
            this.configMap.put(key, value);
            return this;
        }

        /**
         * Used to specify the database name
         *
         * @param databaseName the database name. must be not null.
         */
        public Builder setDatabaseName(final String databaseName) {
            this.databaseName = databaseName;
            return this;
        }

        /**
         * Build {@link MWalletConfiguration} instance with the specified parameters
         *
         * @return a {@link MWalletConfiguration} instance with the specified parameters
         * @throws InvalidConfigurationException if the configuration is invalid and cannot be used
         */
        public MWalletConfiguration build() throws InvalidConfigurationException {
            // Fields are copied before validation. If a check fails, this instance is discarded
            // and never returned.
            final MWalletConfiguration mWalletConfiguration = new MWalletConfiguration(
                    app,
                    domain
            );

            mWalletConfiguration.serverConfig = this.serverConfig;
            mWalletConfiguration.serverManager = this.serverManager;
            mWalletConfiguration.configMap = new HashMap<>(this.configMap);
            mWalletConfiguration.motifClient = this.motifClient;
            mWalletConfiguration.isNFCRequired = this.isNFCRequired;
            mWalletConfiguration.walletCdCvmModel = this.walletCdCvmModel;
            mWalletConfiguration.authenticationExpireTime = this.authenticationExpireTime;
            mWalletConfiguration.transactionCountThreshold = this.transactionCountThreshold;
            mWalletConfiguration.minApiLevelSupported = this.minApiLevelSupported;
            mWalletConfiguration.multiThreadEnabled = this.multiThreadEnabled;
            mWalletConfiguration.databaseName = this.databaseName;
            mWalletConfiguration.migrationEnabled = this.migrationEnabled;
            mWalletConfiguration.oldDatabaseName = this.oldDatabaseName;

            this.checkConfiguration();

            return mWalletConfiguration;
        }

        /**
         * Order matters here. checkDatabaseName runs before checkMigrationConfiguration, which
         * calls equals on databaseName and relies on it being non-null.
         */
        private void checkConfiguration() throws InvalidConfigurationException {
            this.checkAppAndDomain();
            this.checkConnectorConfiguration();
            this.checkCdCvmModelAndSettings();
            this.checkMinApiLevelSetting();
            this.checkDatabaseName();
            this.checkMigrationConfiguration();
        }

        /**
         * Check the minimum API level supported by app
         *
         * @throws InvalidConfigurationException if the selected API level is lower than API 19
         */
        private void checkMinApiLevelSetting() throws InvalidConfigurationException {
            if (this.minApiLevelSupported < 19) {
                throw new InvalidConfigurationException("minApiLevelSupported must be >= 19");
            }
        }

        private void checkCdCvmModelAndSettings() throws InvalidConfigurationException {
            if (this.walletCdCvmModel == null) {
                throw new InvalidConfigurationException("walletCdCvmModel must be != null");
            }
            if (this.walletCdCvmModel == WalletCdCvmModel.ALWAYS) {
                // This fails only when both limits are non-positive; one positive value is enough.
                // For example, threshold 5 with expire time 0 passes, while threshold 0 with
                // expire time 0 fails.
                if (this.transactionCountThreshold <= 0 && this.authenticationExpireTime <= 0) {
                    throw new InvalidConfigurationException("with " + WalletCdCvmModel.class.getSimpleName() + ".ALWAYS, " +
                            " transactionCountThreshold or authenticationExpireTime must be >= 0");
                }
            }
        }

        private void checkAppAndDomain() throws InvalidConfigurationException {
            // Null and empty strings are both rejected, but a whitespace-only string such as " "
            // passes.
            if (this.app == null || this.app.isEmpty()) {
                throw new InvalidConfigurationException("Invalid app name");
            }if (this.domain == null || this.domain.isEmpty()) {
                throw new InvalidConfigurationException("Invalid domain name");
            }
        }

        private void checkConnectorConfiguration() throws InvalidConfigurationException {
            // This fails only when all three connectors are null; any single one satisfies the
            // check.
            if (this.serverConfig == null && this.serverManager == null && this.motifClient == null) {
                throw new InvalidConfigurationException("Invalid server configuration: serverConfig or serverManager must be valiud");
            }
        }

        private void checkDatabaseName() throws InvalidConfigurationException {
            if (this.databaseName == null || this.databaseName.isEmpty()) {
                throw new InvalidConfigurationException("Invalid database configuration: database name is null or empty");
            }
        }

        private void checkMigrationConfiguration() throws InvalidConfigurationException {
            // With the defaults both names are "MobileWallet.db", so migration needs
            // setDatabaseName or setOldDatabaseName to make them differ. The comparison is
            // case-sensitive, and a null oldDatabaseName passes because equals returns false.
            if (this.migrationEnabled && this.databaseName.equals(this.oldDatabaseName)) {
                throw new InvalidConfigurationException("Invalid database name: current database name must be diffent from the previous one during a migration");
            }
        }

        /**
         * Set the minimum API level supported by the app.
         * This value must be at least api level 19
         *
         * @param minApiLevelSupported the minimum api level supported
         */
        public Builder setMinApiLevelSupported(final int minApiLevelSupported) {
            // The value is not checked here. Values below 19 only fail when build is called.
            this.minApiLevelSupported = minApiLevelSupported;
            return this;
        }

        /**
         * Enable multi-thread support on SDK
         *
         * @param multiThreadEnabled if set to true, multi thread support will be enabled
         */
        public Builder setMultiThreadEnabled(boolean multiThreadEnabled) {
            this.multiThreadEnabled = multiThreadEnabled;
            return this;
        }

        /**
         * Configure db migration support
         * @param migrationEnabled database migration support flag
         */
        public Builder setMigrationEnabled(boolean migrationEnabled) {
            // Enabling migration only passes build if the current and old database names differ.
            this.migrationEnabled = migrationEnabled;
            return this;
        }

        /**
         * Configure old database name
         * @param oldDatabaseName the old database name to use during the db migration. Must be different than the current database name
         */
        public Builder setOldDatabaseName(String oldDatabaseName) {
            // The value is only compared when migration is enabled; otherwise it is copied
            // unchecked.
            this.oldDatabaseName = oldDatabaseName;
            return this;
        }
    }

}
