/*
 * Implements the wallet service operations on top of the network manager, the wallet, card and
 * pending-request DAOs, and the payment provider plugins: create, read, delete, start with an
 * integrity check, push token and session. Each public operation goes through the inner task
 * support. Depending on the multi-thread setting, that support either runs the matching internal
 * method on the caller's thread or schedules it in the background with the listener wrapped in a
 * Smart callback. The push token from setWalletPushToken is kept in a field so that a later wallet
 * creation can register it. The database compatibility helper, when present, supplies migration
 * state that is reported to plugins and then purged or cleared.
 */
package com.fenlenix.mwalletsdk.wallet.impl;

import android.app.Application;

import com.fenlenix.de.motifconnector.nativekit.DEMotifRequest;
import com.fenlenix.de.motifconnector.nativekit.DEMotifResponse;
import com.fenlenix.de.motifconnector.nativekit.error.IDEError;
import com.fenlenix.de.utility.logging.impl.DELoggerFactory;
import com.fenlenix.mwalletsdk.MWallet;
import com.fenlenix.mwalletsdk.configuration.MWalletConfiguration;
import com.fenlenix.mwalletsdk.database.DatabaseManager;
import com.fenlenix.mwalletsdk.database.compat.DatabaseCompatHelper;
import com.fenlenix.mwalletsdk.database.error.WalletDatabaseException;
import com.fenlenix.mwalletsdk.errors.IWalletError;
import com.fenlenix.mwalletsdk.errors.WalletErrorBuilder;
import com.fenlenix.mwalletsdk.errors.WalletNotFoundException;
import com.fenlenix.mwalletsdk.events.MWalletEventManager;
import com.fenlenix.mwalletsdk.listeners.CreateWalletListener;
import com.fenlenix.mwalletsdk.listeners.DeleteWalletListener;
import com.fenlenix.mwalletsdk.listeners.WalletIntegrityProcessListener;
import com.fenlenix.mwalletsdk.listeners.WalletListener;
import com.fenlenix.mwalletsdk.model.wallet.Wallet;
import com.fenlenix.mwalletsdk.model.wallet.WalletCreateRequest;
import com.fenlenix.mwalletsdk.model.wallet.WalletStatus;
import com.fenlenix.mwalletsdk.model.wallet.impl.WalletImpl;
import com.fenlenix.mwalletsdk.network.INetworkListener;
import com.fenlenix.mwalletsdk.network.INetworkManager;
import com.fenlenix.mwalletsdk.plugin.PaymentProviderPlugin;
import com.fenlenix.mwalletsdk.plugin.WalletEventHandler;
import com.fenlenix.mwalletsdk.provider.MWalletPluginProvider;
import com.fenlenix.mwalletsdk.security.CryptoService;
import com.fenlenix.mwalletsdk.security.DeviceTokenProvider;
import com.fenlenix.mwalletsdk.services.WalletService;
import com.fenlenix.mwalletsdk.sync.WalletDataSyncService;
import com.fenlenix.mwalletsdk.task.SmartTaskSupport;
import com.fenlenix.mwalletsdk.task.callback.SmartCreateWalletCallback;
import com.fenlenix.mwalletsdk.task.callback.SmartDeleteWalletCallback;
import com.fenlenix.mwalletsdk.task.callback.SmartWalletCallback;
import com.fenlenix.mwalletsdk.task.callback.SmartWalletIntegrityProcessCallback;
import com.fenlenix.mwalletsdk.utils.AndroidUtils;
import com.fenlenix.mwalletsdk.utils.DeviceUtils;

import java.lang.ref.WeakReference;
import java.util.Iterator;

import org.json.JSONObject;
import org.slf4j.Logger;

@SuppressWarnings("WeakerAccess")
public class WalletServiceImpl implements WalletService {

    private static final Logger LOGGER = DELoggerFactory.getLogger(WalletServiceImpl.class);

    private final INetworkManager networkManager;
    private final DeviceTokenProvider tokenProvider;
    private final DatabaseManager databaseManager;
    private final MWalletPluginProvider pluginProvider;
    private final WeakReference<Application> appReference;
    private final WalletDataSyncService dataSyncService;
    private SmartWalletServiceTaskSupport smartWalletServiceTaskSupport;
    /**
     * Null when built with the seven-argument constructor; each direct use below checks for null,
     * and the integrity executor turns migration off for a null helper.
     */
    private final DatabaseCompatHelper databaseCompatHelper;
    /**
     * The last token passed to setWalletPushToken, null until then; it is kept so that a wallet
     * created later can still register it.
     */
    private String walletPushToken;

    public WalletServiceImpl(INetworkManager networkManager,
                             DeviceTokenProvider tokenProvider,
                             DatabaseManager databaseManager,
                             MWalletPluginProvider pluginProvider,
                             WeakReference<Application> appReference,
                             WalletDataSyncService dataSyncService,
                             MWalletConfiguration configuration) {
        // Delegates with a null compatibility helper, which turns off migration handling in this
        // service.
        this(networkManager, tokenProvider, databaseManager, pluginProvider, appReference, dataSyncService, configuration, null);
    }

    public WalletServiceImpl(INetworkManager networkManager,
                             DeviceTokenProvider tokenProvider,
                             DatabaseManager databaseManager,
                             MWalletPluginProvider pluginProvider,
                             WeakReference<Application> appReference,
                             WalletDataSyncService dataSyncService,
                             MWalletConfiguration configuration,
                             DatabaseCompatHelper databaseCompatHelper) {
        this.networkManager = networkManager;
        this.tokenProvider = tokenProvider;
        this.databaseManager = databaseManager;
        this.pluginProvider = pluginProvider;
        this.appReference = appReference;
        this.dataSyncService = dataSyncService;
        // The multi-thread flag is captured here, when the service is built.
        this.smartWalletServiceTaskSupport = new SmartWalletServiceTaskSupport(configuration.isMultiThreadEnabled());
        this.databaseCompatHelper = databaseCompatHelper;
        walletPushToken = null;
    }

    @Override
    public void createWallet(WalletCreateRequest walletCreateRequest,
                             CreateWalletListener listener) {
        smartWalletServiceTaskSupport.smartCreateWallet(walletCreateRequest, listener);
    }

    /**
     * Device id, a freshly generated device token and device info are gathered and plugins get
     * onBeforeWalletCreate before the local wallet check. If a wallet exists, the request is
     * refused with WALLET_ALREADY_PRESENT and no network call is made. The plain token goes to the
     * server; on success only its encrypted form is kept in the new wallet.
     */
    private void createWalletInternal(final WalletCreateRequest walletCreateRequest,
                                  final CreateWalletListener listener) {
        LOGGER.debug("createWallet with {}", walletCreateRequest);

        final String deviceId = AndroidUtils.getDeviceUUID(appReference.get());
        final String deviceToken = tokenProvider.generateDeviceToken();
        final String termsAndConditionsId = walletCreateRequest.getTermsAndConditionsId();
        JSONObject deviceInfo = DeviceUtils.createCompleteDeviceInfoJSON(appReference.get());

        notifyBeforeWalletCreate(walletCreateRequest, deviceInfo);

        // isWalletPresent returns false on any read error, so a database error lets creation
        // continue.
        if (isWalletPresent()) {
            listener.onWalletCreateError(WalletErrorBuilder.buildError(
                    IWalletError.WalletErrorCode.WALLET_ALREADY_PRESENT, "Wallet is already present"));
            return;
        }
        
        networkManager.createWallet(deviceToken, deviceId, termsAndConditionsId,
                deviceInfo, walletCreateRequest.asJSON(), new INetworkListener() {
                    @Override
                    public void onSuccess(DEMotifResponse motifResponse, DEMotifRequest motifRequest) {
                        try {
                            LOGGER.debug("wallet create request done: creating wallet local...");

                            // getString throws JSONException if user or walletId is missing from
                            // the header; the catch below then reports a create error and nothing
                            // is stored.
                            final String user = motifResponse.getHeader().getString("user");
                            final String walletId = motifResponse.getHeader().getString("walletId");

                            final WalletImpl wallet = new WalletImpl(user, walletId, deviceId,
                                    WalletStatus.WalletRegistered, CryptoService.getInstance().
                                    encryptStringData(deviceToken));

                            // Plugins receive the wallet before it is stored; an exception from a
                            // handler skips the store and is reported as a create error.
                            notifyAfterWalletCreate(wallet, motifResponse, walletCreateRequest);

                            databaseManager.getWalletDao().storeWallet(wallet);
                            LOGGER.debug("wallet successfully stored");
                        
                            // After the store, the pending push token is registered, the global
                            // wallet-created event fires and pending migrations are purged.
                            // Success is reported last, so an exception in these steps reports an
                            // error even though the wallet is already stored.
                            checkPushTokenRegistration(wallet);
                            notifyWalletCreated();
                            purgePendingMigrations();

                            listener.onWalletCreateSuccess();
                        } catch (Exception e) {
                            LOGGER.error("createWallet.onSuccess error:", e.getMessage(), e);
                            listener.onWalletCreateError(WalletErrorBuilder.fromException(e));
                        }
                    }

                    @Override
                    public void onError(IDEError ideError) {
                        listener.onWalletCreateError(WalletErrorBuilder.fromIDEError(ideError));
                    }
                });
    }

    private void purgePendingMigrations() {
        if (databaseCompatHelper != null) {
            databaseCompatHelper.purgePendingMigrations();
        }
    }

    /**
     * Any exception from the DAO, including not-found, counts as no wallet; only a non-null wallet
     * counts as present.
     */
    private boolean isWalletPresent() {
        try {
            return databaseManager.getWalletDao().getWallet() != null;
        } catch (Exception e) {
            return false;
        }
    }
    
    private void notifyWalletCreated() {
        MWalletEventManager.fireWalletCreated();
    }

    /**
     * A missing token is only logged; it can still be registered later through setWalletPushToken.
     */
    private void checkPushTokenRegistration(Wallet wallet) {
        if (walletPushToken != null) {
            registerPushToken(wallet, walletPushToken);
        } else {
            LOGGER.error("checkPushTokenRegistration fail: push token is null");
        }
    }

    /**
     * Plugins without a wallet event handler are skipped; handlers run on the current thread in
     * the provider's iteration order.
     */
    private void notifyAfterWalletCreate(Wallet wallet, DEMotifResponse response, WalletCreateRequest request) {
        Iterator<PaymentProviderPlugin> iterator = pluginProvider.providersIterator();

        while (iterator.hasNext()) {
            WalletEventHandler handler = iterator.next().getWalletEventHandler();
            if (handler != null) {
                handler.onAfterWalletCreated(wallet, response, request);
            }
        }
    }

    private void notifyBeforeWalletCreate(WalletCreateRequest request, JSONObject deviceInfo) {
        Iterator<PaymentProviderPlugin> iterator = pluginProvider.providersIterator();

        while (iterator.hasNext()) {
            WalletEventHandler handler = iterator.next().getWalletEventHandler();
            if (handler != null) {
                handler.onBeforeWalletCreate(request, deviceInfo);
            }
        }
    }

    /**
     * The executed migrations are reported to each plugin handler and then cleared in the helper;
     * with no helper nothing happens.
     */
    private void notifyWalletMigrated() {
        if (databaseCompatHelper != null) {
            Iterator<PaymentProviderPlugin> iterator = pluginProvider.providersIterator();

            while (iterator.hasNext()) {
                WalletEventHandler handler = iterator.next().getWalletEventHandler();
                if (handler != null) {
                    handler.onWalletMigrated(databaseCompatHelper.getExecutedMigrations());
                }
            }
            
            databaseCompatHelper.clearExecutedMigrations();
        }
    }

    @Override
    public void getWallet(WalletListener listener) {
        smartWalletServiceTaskSupport.smartGetWallet(listener);
    }

    /**
     * Whatever the DAO returns goes to onWalletAvailable. Any exception, including one thrown
     * inside onWalletAvailable, is caught and reported through onError of the same listener. The
     * integrity executor branches on the error code built here.
     */
    private void getWalletInternal(WalletListener listener) {
        try {
            listener.onWalletAvailable(databaseManager.getWalletDao().getWallet());
        } catch (Exception e) {
            listener.onError(WalletErrorBuilder.fromException(e));
        }
    }

    @Override
    public void deleteWallet(DeleteWalletListener listener) {
        smartWalletServiceTaskSupport.smartDeleteWallet(listener);
    }

    /**
     * The server delete is requested first. Local wallet, cards and pending requests are removed
     * only after the server confirms, so on a server error local data stays. Plugins get
     * onWalletDeleted(false) only after the listener has been told of success.
     */
    private void deleteWalletInternal(final DeleteWalletListener listener) {
        try {
            Wallet wallet = databaseManager.getWalletDao().getWallet();

            networkManager.deleteWallet(wallet.getMotifWalletId(), new INetworkListener() {
                @Override
                public void onSuccess(DEMotifResponse motifResponse, DEMotifRequest motifRequest) {
                    try {
                        databaseManager.getWalletDao().deleteWallet();
                        databaseManager.getCardDao().deleteAllCards();
                        databaseManager.getPendingRequestDao().deleteAllPendingRequest();

                        listener.onWalletDeleteSuccess();
                        notifyWalletDeletedByRequest();
                    } catch (WalletDatabaseException e) {
                        listener.onWalletDeleteError(WalletErrorBuilder.fromException(e));
                    }
                }

                @Override
                public void onError(IDEError ideError) {
                    listener.onWalletDeleteError(WalletErrorBuilder.fromIDEError(ideError));
                }
            });

        } catch (WalletNotFoundException | WalletDatabaseException e) {
            // A missing local wallet or a failed read ends the delete before any network call.
            listener.onWalletDeleteError(WalletErrorBuilder.fromException(e));
        }
    }

    private void notifyWalletDeletedByRequest() {
        Iterator<PaymentProviderPlugin> iterator = pluginProvider.providersIterator();

        while (iterator.hasNext()) {
            WalletEventHandler handler = iterator.next().getWalletEventHandler();
            if (handler != null) {
                handler.onWalletDeleted(false);
            }
        }
    }

    @Override
    public void startWallet(final WalletIntegrityProcessListener listener) {
        smartWalletServiceTaskSupport.smartStartWallet(listener);
    }

    /**
     * The caller's listener is wrapped so that a WALLET_DELETED_FROM_MIGRATION result first
     * notifies plugins of the executed migrations and then forwards the result; failures pass
     * straight through. A new executor is built on each call, with migration only if the global
     * configuration allows it and a helper exists. It is started with remoteSync false and uses
     * this service to read the wallet.
     */
    private void startWalletInternal(final WalletIntegrityProcessListener listener) {
        LOGGER.debug("startWallet");

        new WalletIntegrityProcessExecutor(new WalletIntegrityProcessListener() {
            @Override
            public void integrityCheckDone(WalletIntegrityProcessListener.IntegrityResult result) {
                if (WalletIntegrityProcessListener.IntegrityResult.WALLET_DELETED_FROM_MIGRATION.equals(result)) {
                    notifyWalletMigrated();
                }
                
                listener.integrityCheckDone(result);
            }

            @Override
            public void integrityCheckFail(IWalletError error) {
                listener.integrityCheckFail(error);
            }
        }, dataSyncService, databaseCompatHelper, MWallet.getConfiguration().isMigrationEnabled()).start(this, false);
    }

    /**
     * The token is stored before registration so it survives a missing wallet. In that case the
     * exception is only logged, and checkPushTokenRegistration registers the token after a later
     * successful create.
     */
    @Override
    public void setWalletPushToken(String walletPushToken) {
        LOGGER.debug("setWalletPushToken {}", walletPushToken);

        this.walletPushToken = walletPushToken;

        try {
            Wallet wallet = databaseManager.getWalletDao().getWallet();

            registerPushToken(wallet, walletPushToken);
        } catch (WalletNotFoundException e) {
            LOGGER.warn("Wallet not present", e.getMessage());
        } catch (WalletDatabaseException e) {
            LOGGER.warn("Database exception", e.getMessage());
        }
    }

    /**
     * Null or empty tokens are ignored. The server call uses the wallet id and the device token
     * derived from the wallet's encrypted key; both outcomes are only logged and nothing is
     * reported to a caller.
     */
    private void registerPushToken(Wallet wallet, final String pushToken) {
        if (pushToken != null && !pushToken.isEmpty()) {
            networkManager.registerPushToken(wallet.getMotifWalletId(),
                    tokenProvider.getDeviceToken(wallet.getEncryptedEnforcingKey()),
                    pushToken, new INetworkListener() {
                        @Override
                        public void onSuccess(DEMotifResponse motifResponse, DEMotifRequest motifRequest) {
                            LOGGER.debug("registerPushToken success {}", motifResponse.toString());
                        }

                        @Override
                        public void onError(IDEError ideError) {
                            LOGGER.error("registerPushToken error", ideError.toString());
                        }
                    });
        }
    }
    
    @Override
    public void setSessionId(String sessionId) {
        LOGGER.debug("setSessionId");

        networkManager.forceSessionId(sessionId);
    }

    @Override
    public boolean isSessionAvailable() {
        return networkManager.isSessionAvailable();
    }

    /**
     * Each method checks shouldRunInBackground. In the background, the listener is wrapped in the
     * matching Smart callback before the internal method runs; inline, the original listener is
     * used unchanged.
     */
    private class SmartWalletServiceTaskSupport extends SmartTaskSupport {

        private SmartWalletServiceTaskSupport(boolean multiThreadEnabled) {
            super(multiThreadEnabled);
        }

        private void smartGetWallet(final WalletListener listener) {
            if (shouldRunInBackground()) {
                scheduleInBackground(new Runnable() {
                    @Override
                    public void run() {
                        getWalletInternal(new SmartWalletCallback(listener));
                    }
                });
            } else {
                getWalletInternal(listener);
            }
        }

        private void smartCreateWallet(final WalletCreateRequest request, final CreateWalletListener listener) {
            if (shouldRunInBackground()) {
                scheduleInBackground(new Runnable() {
                    @Override
                    public void run() {
                        createWalletInternal(request, new SmartCreateWalletCallback(listener));
                    }
                });
            } else {
                createWalletInternal(request, listener);
            }
        }

        private void smartDeleteWallet(final DeleteWalletListener listener) {
            if (shouldRunInBackground()) {
                scheduleInBackground(new Runnable() {
                    @Override
                    public void run() {
                        deleteWalletInternal(new SmartDeleteWalletCallback(listener));
                    }
                });
            } else {
                deleteWalletInternal(listener);
            }
        }

        private void smartStartWallet(final WalletIntegrityProcessListener listener) {
            if (shouldRunInBackground()) {
                scheduleInBackground(new Runnable() {
                    @Override
                    public void run() {
                        startWalletInternal(new SmartWalletIntegrityProcessCallback(listener));
                    }
                });
            } else {
                startWalletInternal(listener);
            }
        }

    }
}
