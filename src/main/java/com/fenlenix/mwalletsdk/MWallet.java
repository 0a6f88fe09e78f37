/*
 * Builds and holds the SDK's single process-wide instance. MWalletInitializer collects a
 * configuration and payment-provider plugins, then checks API level, NFC, TLS 1.2 support and the
 * device lock before the private static initialize creates the instance. The constructor
 * initializes CryptoService and wires the database, network, sync, wallet, card, HCE payment,
 * authentication and notification services into one MWalletSdkContext. Only after that does it
 * hand the context to each registered plugin. The static getters reach those services through
 * getInstance, which throws until an initialization has succeeded, and a second initialization
 * also throws.
 */
package com.fenlenix.mwalletsdk;

import android.app.Application;
import android.content.Context;
import android.os.Build;
import android.util.Log;

import com.fenlenix.de.utility.logging.impl.DELoggerFactory;
import com.fenlenix.mwalletsdk.cdcvm.authentication.impl.AuthenticationServiceImpl;
import com.fenlenix.mwalletsdk.configuration.CheckEnvRequirementsResult;
import com.fenlenix.mwalletsdk.configuration.MWalletConfiguration;
import com.fenlenix.mwalletsdk.context.MWalletSdkContext;
import com.fenlenix.mwalletsdk.context.impl.WalletSdkContextImpl;
import com.fenlenix.mwalletsdk.database.CompositeDatabaseHandler;
import com.fenlenix.mwalletsdk.database.DatabaseCompatManager;
import com.fenlenix.mwalletsdk.database.DatabaseManager;
import com.fenlenix.mwalletsdk.database.compat.DatabaseCompatHandler;
import com.fenlenix.mwalletsdk.database.compat.DatabaseCompatHelper;
import com.fenlenix.mwalletsdk.errors.DeviceNotSupportedException;
import com.fenlenix.mwalletsdk.errors.InvalidSecurityException;
import com.fenlenix.mwalletsdk.events.MWalletEventManager;
import com.fenlenix.mwalletsdk.hce.CompositeHCEProcessor;
import com.fenlenix.mwalletsdk.hce.NFCStatus;
import com.fenlenix.mwalletsdk.network.INetworkManager;
import com.fenlenix.mwalletsdk.network.impl.AbstractNetworkManager;
import com.fenlenix.mwalletsdk.network.impl.DefaultNetworkManager;
import com.fenlenix.mwalletsdk.notifications.impl.CompositeNotificationManager;
import com.fenlenix.mwalletsdk.payment.PaymentManager;
import com.fenlenix.mwalletsdk.payment.impl.HCEPaymentManagerImpl;
import com.fenlenix.mwalletsdk.plugin.PaymentProviderPlugin;
import com.fenlenix.mwalletsdk.provider.MWalletPluginProvider;
import com.fenlenix.mwalletsdk.provider.impl.CardServiceImpl;
import com.fenlenix.mwalletsdk.provider.impl.MWalletPluginProviderImpl;
import com.fenlenix.mwalletsdk.security.CryptoService;
import com.fenlenix.mwalletsdk.security.CryptoServiceInitError;
import com.fenlenix.mwalletsdk.security.DeviceTokenProvider;
import com.fenlenix.mwalletsdk.security.LockType;
import com.fenlenix.mwalletsdk.security.WalletSecurityManager;
import com.fenlenix.mwalletsdk.security.impl.DefaultSecurityManager;
import com.fenlenix.mwalletsdk.security.impl.DeviceTokenProviderImpl;
import com.fenlenix.mwalletsdk.services.AuthenticationService;
import com.fenlenix.mwalletsdk.services.CardService;
import com.fenlenix.mwalletsdk.services.NotificationService;
import com.fenlenix.mwalletsdk.services.PaymentService;
import com.fenlenix.mwalletsdk.services.WalletService;
import com.fenlenix.mwalletsdk.sync.impl.WalletDataSyncServiceImpl;
import com.fenlenix.mwalletsdk.utils.AndroidUtils;
import com.fenlenix.mwalletsdk.utils.SSLProtocolSupportInfo;
import com.fenlenix.mwalletsdk.wallet.impl.WalletServiceImpl;

import java.lang.ref.WeakReference;
import java.security.InvalidParameterException;
import java.util.Iterator;

import org.slf4j.Logger;

/**
 * <p>
 *     The main interface for the whole SDK; an MWallet instance must be created to allow the usage of the SDK.
 * </p>
 * <p>
 *     Use {@link MWalletInitializer} to instantiate the MWallet:
 * </p>
 * <pre>
 *      MWallet mWallet = new MWallet.MWalletInitializer(mWalletConfiguration)
 *          .initialize(application);
 * </pre>
 */
@SuppressWarnings("unused")
public class MWallet {


    /**
     * Fixed for the lifetime of the instance; the same object is passed to most services built in
     * initSdkContext, to every plugin, and is returned by getConfiguration.
     */
    private final MWalletConfiguration configuration;
    /**
     * Held weakly, so the SDK itself does not keep the Application reachable; getApplication
     * returns whatever the reference still holds, which is null once it has been collected.
     */
    private WeakReference<Application> appReference;
    /**
     * The registry filled by MWalletInitializer.registerProvider; the same registry is shared with
     * the database handler, services, HCE processor and notification manager, and it backs
     * getProvider.
     */
    private MWalletPluginProvider pluginProvider;

    /**
     * Null until initSdkContext finishes inside the constructor; the plugins receive it afterwards
     * in initPaymentProviders.
     */
    private MWalletSdkContext sdkContext;


    private static final Logger LOGGER = DELoggerFactory.getLogger(MWallet.class);
    /**
     * Set only by the static initialize; no code shown clears it, so once set it stays for the
     * process and blocks any further initialize call.
     */
    private static MWallet instance;

    /**
     * Instantiate the MWallet
     * @param application
     * @param configuration
     * @param pluginProvider
     * @throws CryptoServiceInitError
     */
    private MWallet(Application application, MWalletConfiguration configuration, MWalletPluginProvider pluginProvider) throws CryptoServiceInitError {
        LOGGER.debug("Create MWallet instance");
        this.appReference = new WeakReference<Application>(application);
        this.configuration = configuration;
        this.pluginProvider = pluginProvider;
        // Runs before any service is built; a CryptoServiceInitError from here leaves the
        // constructor before the context exists, and initialize rethrows it unchecked.
        CryptoService.initialize(application);
        initSdkContext(application, configuration);
        // Must follow initSdkContext because each plugin is given sdkContext, which would still be
        // null if plugins were initialized first.
        initPaymentProviders();
    }

    private void initSdkContext(Application application, MWalletConfiguration configuration) {
        LOGGER.debug("initSdkContext start...");
        // Dependencies are built in order so that each constructor receives objects that already
        // exist: the database manager before network, network before sync, and sync before the
        // wallet and card services that share it.
        WalletSecurityManager walletSecurityManager = createAndConfigureSecurityManager(application, configuration);
        AuthenticationService authenticationService = new AuthenticationServiceImpl(application, configuration);
        DeviceTokenProvider deviceTokenProvider = createDeviceTokenProvider();
        DatabaseCompatHelper databaseCompatHelper = initDatabaseCompatHelper(application, configuration);
        CompositeDatabaseHandler databaseHandler = new CompositeDatabaseHandler(application, pluginProvider, databaseCompatHelper);
        DatabaseManager databaseManager = new DatabaseManager(application, databaseHandler, configuration.getDatabaseName());
        // The compat helper is created before the DatabaseManager exists, so its back-reference is
        // set only afterwards; when migration is disabled the helper is null and nothing is
        // attached.
        attachDatabaseManager(databaseCompatHelper, databaseManager);
        // createNetwork throws InvalidParameterException when no network source is configured;
        // initialize does not catch it, so it leaves the constructor and the singleton stays
        // unset.
        INetworkManager networkManager = createNetwork(application, configuration, databaseManager);
        WalletDataSyncServiceImpl walletDataSyncService = new WalletDataSyncServiceImpl(databaseManager, networkManager, pluginProvider, deviceTokenProvider);
        WalletService walletService = new WalletServiceImpl(networkManager, deviceTokenProvider, databaseManager, pluginProvider, appReference, walletDataSyncService, configuration, databaseCompatHelper);
        CardService cardService = new CardServiceImpl(pluginProvider, databaseManager, networkManager, deviceTokenProvider, walletDataSyncService , configuration);
        CompositeHCEProcessor hceProcessor = new CompositeHCEProcessor(pluginProvider);
        HCEPaymentManagerImpl paymentManager = new HCEPaymentManagerImpl(application, pluginProvider, hceProcessor, databaseManager, walletSecurityManager, authenticationService, configuration);
        NotificationService notificationService = new CompositeNotificationManager(pluginProvider);
        //Build Sdk context
        sdkContext = new WalletSdkContextImpl.Builder(databaseManager)
                .setCardService(cardService)
                .setPaymentManager(paymentManager)
                .setNotificationService(notificationService)
                .setNetworkManager(networkManager)
                .setDeviceTokenProvider(deviceTokenProvider)
                .setWalletService(walletService)
                .setWalletDataSyncService(walletDataSyncService)
                .setSecurityManager(walletSecurityManager)
                .setAuthenticationService(authenticationService)
                .setApplication(application)
                .build();
        LOGGER.debug("initSdkContext end");
    }

    private void attachDatabaseManager(DatabaseCompatHelper databaseCompatHelper, DatabaseManager databaseManager) {
        if(databaseCompatHelper!=null)
            databaseCompatHelper.setDatabaseManager(databaseManager);
    }

    private WalletSecurityManager createAndConfigureSecurityManager(Application application, MWalletConfiguration configuration) {
        return new DefaultSecurityManager(application, configuration);
    }

    private DeviceTokenProvider createDeviceTokenProvider() {
        return new DeviceTokenProviderImpl();
    }

    /**
     * The first non-null source wins, in the order motif client, server manager, then server
     * config. For example, with both a server manager and a server config set, the server manager
     * is used and the config is ignored.
     */
    private INetworkManager createNetwork(Application application, MWalletConfiguration configuration, DatabaseManager databaseManager) {
        AbstractNetworkManager networkManager;
        if(configuration.getMotifClient()!= null){
            networkManager = new DefaultNetworkManager(configuration.getMotifClient());
        }else if(configuration.getServerManager()!=null){
            networkManager = new DefaultNetworkManager(configuration.getServerManager(),configuration.getApp(),configuration.getDomain());
        }else if(configuration.getServerConfig()!=null){
            networkManager = new DefaultNetworkManager(application,configuration.getServerConfig(),configuration.getApp(),configuration.getDomain());
        }else{
            throw new InvalidParameterException("configuration is invalid");
        }
        // Every branch gets the database manager after construction, since it is not a constructor
        // argument of DefaultNetworkManager.
        networkManager.setDatabaseManager(databaseManager);
        return networkManager;
    }

    /**
     * A plugin whose initialize throws is logged with its scheme name and skipped, and the loop
     * continues. The MWallet instance is still created even if every plugin fails.
     */
    private void initPaymentProviders(){
        Iterator<PaymentProviderPlugin> providerIterator = pluginProvider.providersIterator();

        //Initialize payment plugins
        while(providerIterator.hasNext()) {
            PaymentProviderPlugin plugin = providerIterator.next();
            try {
                plugin.initialize(configuration, sdkContext);
            } catch (Exception e) {
                // Logs through android.util.Log with the fixed tag string, not through LOGGER.
                Log.e("Plugin initialize fail", plugin.getSchemeName(), e);
            }
        }
    }

    /**
     * Returns null when migration is disabled, and that null is passed on to
     * CompositeDatabaseHandler and WalletServiceImpl. When migration is enabled, the manager is
     * built from the configured old database name.
     */
    private DatabaseCompatHelper initDatabaseCompatHelper(Context context, MWalletConfiguration configuration){
        DatabaseCompatHelper databaseCompatHelper = null;
        if(configuration.isMigrationEnabled()){
            DatabaseCompatManager databaseCompatManager = new DatabaseCompatManager(context,new DatabaseCompatHandler(),configuration .getOldDatabaseName());
            databaseCompatHelper = new DatabaseCompatHelper(context, databaseCompatManager);
        }
        return databaseCompatHelper;
    }

    /**
     * Throws if an instance already exists. The event manager is attached before construction, and
     * a CryptoServiceInitError is wrapped in a RuntimeException so callers see only unchecked
     * failures here.
     */
    private static void initialize(Application application, MWalletConfiguration configuration, MWalletPluginProvider pluginProvider){
        if (instance != null){
            throw new RuntimeException("initialize already done!!");
        }
        try {
            MWalletEventManager.attachToApplication(application);
            instance = new MWallet(application, configuration, pluginProvider);
        } catch (CryptoServiceInitError cryptoServiceInitError) {
            throw new RuntimeException(cryptoServiceInitError);
        }
    }

    /**
     * Every static service getter goes through this, so all of them throw IllegalStateException
     * until initialize has stored an instance.
     */
    public static MWallet getInstance(){
        if(instance == null){
            throw new IllegalStateException("MWallet not initialized: use initialize api");
        }
        return instance;
    }

    /**
     * May return null once the weakly held Application has been collected.
     */
    public Application getApplication(){
        return appReference.get();
    }

    public MWalletSdkContext getSdkContext(){
        return sdkContext;
    }

    /**
     * @return The CardService interface.
     */
    public static CardService getCardService(){
        // Each static getter delegates to the context built in initSdkContext; the context returns
        // whatever service was set on its builder.
        return getInstance().getSdkContext().getCardService();
    }

    /**
     * @return The WalletService interface.
     */
    public static WalletService getWalletService(){
        return getInstance().getSdkContext().getWalletService();
    }

    /**
     * @return The PaymentService interface.
     */
    public static PaymentService getPaymentService(){
        return getInstance().getSdkContext().getPaymentService();
    }

    /**
     * @return The AuthenticationService interface.
     */
    public static AuthenticationService getAuthenticationService(){
        return getInstance().getSdkContext().getAuthenticationService();
    }

    /**
     *
     * @param clz the class of the plugin
     * @param <T> The type of the plugin
     * @return the registered instance of the plugin
     */
    public static <T> T getProvider(Class<T> clz){
        // Looks the plugin up in the registry that registerProvider filled; what is returned for
        // an unregistered class depends on MWalletPluginProvider.getPluginByClass.
        return getInstance().pluginProvider.getPluginByClass(clz);
    }

    public static MWalletConfiguration getConfiguration(){
        return getInstance().configuration;
    }

    /**
     *
     * @return the NotificationService interface
     */
    public static NotificationService getNotificationService(){
        return getInstance().getSdkContext().getNotificationService();
    }

    /**
     *
     * @return the PaymentManager interface
     */
    public static PaymentManager getPaymentManager(){
        return getInstance().getSdkContext().getPaymentManager();
    }

    /**
     * <p>The class to be used to instantiate a new MWallet instance.
     * <p>Before initializing the MWallet (and the whole SDK) some steps are needed:
     *      <ul>
     *          <li>register the payment schemes plugin providers</li>
     *          <li>prepare the @{@link MWalletConfiguration} object that contains all the information needed by the SDK</li>
     *      </ul>
     * </p>
     * <p>Example:</p>
     * <pre>
     *      MWallet mWallet = new MWallet.MWalletInitializer(mWalletConfiguration)
     *          .registerProvider(plugin)
     *          .registerProvider(plugin2)
     *          .initialize(application);
     * </pre>
     *
     * <p>Checks (security and system requirements (API level, NFC and TLS)) are made before the initialization.</p>
     */
    public static class MWalletInitializer{
        /**
         * Each initializer owns its own configuration and plugin registry, which are handed to the
         * MWallet only when initialize succeeds.
         */
        private MWalletConfiguration configuration;
        private MWalletPluginProvider pluginProvider;

        public MWalletInitializer(MWalletConfiguration configuration){
            this.configuration = configuration;
            pluginProvider = new MWalletPluginProviderImpl();
        }

        /**
         * Returns this so calls can be chained. Plugins must be registered before initialize,
         * since they are initialized during construction and later registrations are not
         * initialized by this class.
         */
        public MWalletInitializer registerProvider(PaymentProviderPlugin providerPlugin){
            pluginProvider.registerProvider(providerPlugin);
            return this;
        }

        /**
         * Runs the system check, then the lock check, then construction. If either check fails it
         * throws before anything is created, so the singleton stays unset and a later attempt can
         * retry. After a successful call, a repeat call reruns the checks and then throws from
         * MWallet.initialize.
         */
        public MWallet initialize(Application application) throws DeviceNotSupportedException, InvalidSecurityException {
            checkSystemRequirements(application);
            checkDeviceSecurity(application);
            MWallet.initialize(application, configuration, pluginProvider);
            // Returns the instance just stored by MWallet.initialize.
            return MWallet.getInstance();
        }

        private void checkSystemRequirements(Application application) throws DeviceNotSupportedException {
            //Check if system requirements are satisfied
            CheckEnvRequirementsResult requirementsResult = checkRequirements(application, configuration.isNFCRequired(), configuration.getMinApiLevelSupported());
            if(!requirementsResult.isValid()){
                throw new DeviceNotSupportedException(requirementsResult);
            }
        }

        private void checkDeviceSecurity(Application application) throws InvalidSecurityException {
            // Whether the device counts as secured is decided entirely by LockType.isSecured.
            if(!LockType.isSecured(application)) {
                //DEVICE NOT SECURED
                throw new InvalidSecurityException();
            }
        }

        /**
         * This method checks the basic environmental requirements for the SDK to run.<br>
         * Checks include:
         *  - API Level >= 19
         *  - NFC Presence
         *  - TLS Version Support (>= 1.2)
         *
         * @param context Current context
         * @param nfcRequired NFC Flag
         * @param apiLevelRequired minimum required API level
         * @return the result of the checks
         */
        public static CheckEnvRequirementsResult checkRequirements(Context context, boolean nfcRequired, int apiLevelRequired){
            // Each of the three flags starts out valid and is cleared only by its own failing
            // check.
            LOGGER.debug("checkRequirements with requireNFC: " + nfcRequired);
            CheckEnvRequirementsResult requirementsResult = new CheckEnvRequirementsResult();
            //Set valid to true
            requirementsResult.setNfcCheckValid(true);
            //check api level
            requirementsResult.setApiLevelCheckValid(isApiLevelSupported(apiLevelRequired));

            //Initially set TlsV1_2 check valid to true
            requirementsResult.setTlsVersionCheckValid(true);

            // Only the NotPresent status fails the NFC check, and only when NFC is required; any
            // other NFCStatus value, or nfcRequired false, leaves it valid.
            if(nfcRequired && AndroidUtils.getNFCStatus(context) == NFCStatus.NotPresent){
                LOGGER.debug("NFC not present: set valid to false");
                requirementsResult.setNfcCheckValid(false);
            }

            // A new SSLProtocolSupportInfo is created on every call, so the TLS 1.2 support check
            // is evaluated afresh each time.
            SSLProtocolSupportInfo protocolSupportInfo = new SSLProtocolSupportInfo();
            //Check TLSv1_2 availability
            boolean tlsv1_2 = protocolSupportInfo.isProtocolSupported(SSLProtocolSupportInfo.SSLProtocol.TLSv1_2);
            if(!tlsv1_2){
                LOGGER.debug("TLSv1_2 not supported: set valid to false");
                requirementsResult.setTlsVersionCheckValid(false);
            }
            return requirementsResult;
        }


        /**
         * The fixed floor used when the configured minimum is KITKAT or lower.
         */
        private static boolean isApiLevelSupported() {
            return Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT; //API level >= 19
        }

        /**
         * Effectively requires SDK_INT to be at least the larger of the configured level and
         * KITKAT (19). For example, a required level of 16 still checks SDK_INT >= 19, so a device
         * on 21 passes; a required level of 23 makes the same device on 21 fail.
         */
        private static boolean isApiLevelSupported(int requiredApiLevel) {
            if(requiredApiLevel>Build.VERSION_CODES.KITKAT) {
                return Build.VERSION.SDK_INT >= requiredApiLevel;
            }else{
                //Check the KITKAT requirement
                return isApiLevelSupported();
            }
        }
    }
}
