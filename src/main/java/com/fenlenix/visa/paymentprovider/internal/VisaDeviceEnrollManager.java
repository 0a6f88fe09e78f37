/*
 * Enrolls the device with Visa for a wallet. If the wallet is already registered it stops at once.
 * Otherwise it gets device info from VisaSDK, sends it through the network manager, onboards with
 * the response header, and then writes an enrolled flag to the wallet table. One process-wide
 * instance must be created by initialize before getInstance is used. The enrollingDevice flag
 * rejects overlapping requests and is reset before the listener hears the outcome.
 */
package com.fenlenix.visa.paymentprovider.internal;

import com.fenlenix.de.motifconnector.nativekit.DEMotifRequest;
import com.fenlenix.de.motifconnector.nativekit.DEMotifResponse;
import com.fenlenix.de.motifconnector.nativekit.error.IDEError;
import com.fenlenix.de.utility.logging.impl.DELoggerFactory;
import com.fenlenix.mwalletsdk.context.MWalletSdkContext;
import com.fenlenix.mwalletsdk.database.DatabaseManager;
import com.fenlenix.mwalletsdk.database.error.WalletDatabaseException;
import com.fenlenix.mwalletsdk.database.tables.WalletTable;
import com.fenlenix.mwalletsdk.errors.IWalletError;
import com.fenlenix.mwalletsdk.errors.WalletErrorBuilder;
import com.fenlenix.mwalletsdk.model.wallet.Wallet;
import com.fenlenix.mwalletsdk.network.INetworkListener;
import com.fenlenix.mwalletsdk.security.DeviceTokenProvider;
import com.fenlenix.visa.paymentprovider.data.VisaWalletUtils;
import com.fenlenix.visa.paymentprovider.network.VisaNetworkManager;

import org.json.JSONObject;
import org.slf4j.Logger;

public class VisaDeviceEnrollManager {

    private static final Logger LOGGER = DELoggerFactory.getLogger(VisaDeviceEnrollManager.class);
    /**
     * Set by initialize and replaced on each call, so a later call discards the earlier manager
     * and its in-progress flag.
     */
    private static VisaDeviceEnrollManager instance;

    private final VisaNetworkManager networkManager;
    private final DatabaseManager databaseManager;
    private final DeviceTokenProvider deviceTokenProvider;

    /**
     * True from the start of registerDeviceInternal until an outcome is reported; registerDevice
     * rejects new requests while it is set.
     */
    private boolean enrollingDevice = false;

    /**
     * onEnrollDone receives true when the wallet was already registered and no network call was
     * made, and false after a fresh enrollment.
     */
    public interface VisaSDKDeviceEnrollListener {
        void onEnrollDone(boolean deviceAlreadyRegistered);

        void onEnrollFail(IWalletError error);
    }

    /**
     * Must run before getInstance; the database manager and device token provider are taken from
     * the SDK context once, at construction.
     */
    public static synchronized void initialize(MWalletSdkContext mWalletSdkContext, VisaNetworkManager networkManager) {
        instance = new VisaDeviceEnrollManager(mWalletSdkContext, networkManager);
    }

    /**
     * Throws IllegalStateException instead of returning null when initialize has not run.
     */
    public static VisaDeviceEnrollManager getInstance() {
        if (null == instance) {
            throw new IllegalStateException("Visa device registration manager require initialization");
        }
        return instance;
    }

    private VisaDeviceEnrollManager(MWalletSdkContext mWalletSdkContext, VisaNetworkManager networkManager) {
        this.networkManager = networkManager;
        this.databaseManager = mWalletSdkContext.getDatabaseManager();
        this.deviceTokenProvider = mWalletSdkContext.getDeviceTokenProvider();
    }

    public boolean isEnrollingDevice() {
        return enrollingDevice;
    }

    private void setEnrollingDevice(boolean enrollingDevice) {
        this.enrollingDevice = enrollingDevice;
    }

    // ===========================================================================================

    public void registerDevice(final Wallet wallet, final VisaSDKDeviceEnrollListener listener) {
        // A concurrent request fails at once with NOT_AVAILABLE_AT_THE_MOMENT and leaves the
        // running enrollment's flag and listener untouched.
        if (isEnrollingDevice()) {
            listener.onEnrollFail(WalletErrorBuilder.buildError(IWalletError.WalletErrorCode.NOT_AVAILABLE_AT_THE_MOMENT,
                    "Enrolling already in progress"));
            return;
        }

        // Already registered wallets end here with onEnrollDone(true), skipping device info,
        // network and database work.
        if (deviceAlreadyRegistered(wallet)) {
            listener.onEnrollDone(true);
            return;
        }

        registerDeviceInternal(wallet, listener);
    }

    // ===========================================================================================

    private void registerDeviceInternal(final Wallet wallet, final VisaSDKDeviceEnrollListener listener) {

        LOGGER.debug("start visa device enroll");

        // Set before any work so that a second registerDevice call arriving during the
        // asynchronous network request is rejected.
        setEnrollingDevice(true);

        try {

            // Device info is looked up by the wallet's device id; a null result ends the attempt
            // with GENERAL_ERROR.
            JSONObject deviceInfo = VisaSDK.getInstance().getDeviceInfo(wallet.getDeviceId());
            if (deviceInfo == null) {
                LOGGER.error("deviceInfo is null");
                setEnrollingDevice(false);
                listener.onEnrollFail(WalletErrorBuilder.buildError(IWalletError.WalletErrorCode.GENERAL_ERROR, "Get deviceInfo fail"));
                return;
            }

            // Sends the Motif wallet id, a device token built from the wallet's encrypted
            // enforcing key, and the device info. The outcome arrives later through this callback,
            // so the surrounding try only catches failures raised while building or starting the
            // request.
            networkManager.visaEnrollDevice(wallet.getMotifWalletId(), deviceTokenProvider.getDeviceToken(wallet.getEncryptedEnforcingKey()), deviceInfo, new INetworkListener() {
                @Override
                public void onSuccess(DEMotifResponse response, DEMotifRequest request) {

                    LOGGER.debug("visaEnrollDevice on motif done: start onBoard");

                    // The response header is what onBoardDevicePerso consumes; a false result maps
                    // to DIGITIZATION_ERROR and nothing is stored.
                    boolean onBoardDeviceSuccess = VisaSDK.getInstance().onBoardDevicePerso(response.getHeader());
                    if (!onBoardDeviceSuccess) {
                        LOGGER.debug("onBoardDeviceSuccess is false: onBoard fail");
                        setEnrollingDevice(false);
                        listener.onEnrollFail(WalletErrorBuilder.buildError(IWalletError.WalletErrorCode.DIGITIZATION_ERROR, "Could not enroll device for digitization."));
                        return;
                    }

                    // if device enroll succeed proceed for store new device stat on global db
                    // if store fail treat as action fail
                    LOGGER.debug("onBoardDeviceSuccess is true: store visa enroll flag");
                    // Each branch clears the flag before calling the listener, so the listener may
                    // start another enrollment from inside its callback.
                    try {
                        storeVisaEnroll(true);
                        setEnrollingDevice(false);
                        listener.onEnrollDone(false);

                    } catch (Exception e) {
                        setEnrollingDevice(false);
                        listener.onEnrollFail(WalletErrorBuilder.fromException(e));
                    }

                }

                @Override
                public void onError(IDEError error) {
                    // A network failure is converted from the Motif error into a wallet error.
                    setEnrollingDevice(false);
                    listener.onEnrollFail(WalletErrorBuilder.fromIDEError(error));
                }
            });

        } catch (Exception e) {
            // Catches synchronous failures, for example from VisaSDK.getInstance, token retrieval
            // or dispatching the request, and reports them as wallet errors.
            setEnrollingDevice(false);
            listener.onEnrollFail(WalletErrorBuilder.fromException(e));
        }

    }

    // ===========================================================================================

    private void storeVisaEnroll(boolean isEnrolled) throws WalletDatabaseException {
        WalletTable.WalletContentValues walletContentValues = new WalletTable.WalletContentValues();
        // Written as integer 1 or 0 in IsVisaEnrolled; a WalletDatabaseException propagates to the
        // caller, which reports it as an enrollment failure.
        walletContentValues.addIntegerValue("IsVisaEnrolled", isEnrolled ? 1 : 0);
        databaseManager.getWalletDao().updateWallet(walletContentValues);
    }

    /**
     * Decides whether registerDevice returns early with onEnrollDone(true).
     */
    private boolean deviceAlreadyRegistered(Wallet wallet) {
        return VisaWalletUtils.isDeviceRegistered(wallet);
    }

}
