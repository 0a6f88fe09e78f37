/*
 * Enrolls the device with the remote wallet service and keeps its stored rnsId current.
 * registerDevice checks the wallet's stored GCM_ID value to decide whether enrollment is needed;
 * if so it gets a device token, uses a cached certificate or downloads one, derives registration
 * parameters through MpSdk and posts them. On success the response header's mobile keys go to the
 * Mcbp management helper, and the rnsId plus the encrypted fingerprint are saved in the wallet
 * table. setRnsId remembers the id for later registrations and, when another id is already stored,
 * sends an update instead. initialize must run before getInstance.
 */
package com.fenlenix.mcv2.paymentprovider.device;

import android.content.Context;

import com.sylatix.mpsdk.componentinterface.crypto.WalletDataCrypto;
import com.sylatix.mpsdk.componentinterface.crypto.keys.CmsDPublicKeyEncryptedData;
import com.sylatix.mpsdk.componentinterface.crypto.keys.RgkEncryptedMobileKeys;
import com.sylatix.mpsdk.componentinterface.remotemanagement.RegistrationRequestParameters;
import com.sylatix.mpsdk.utils.bytes.ByteArray;
import com.fenlenix.de.motifconnector.nativekit.DEMotifRequest;
import com.fenlenix.de.motifconnector.nativekit.DEMotifResponse;
import com.fenlenix.de.motifconnector.nativekit.error.IDEError;
import com.fenlenix.de.utility.logging.impl.DELoggerFactory;
import com.fenlenix.mcv2.paymentprovider.data.WalletExtDictionary;
import com.fenlenix.mcv2.paymentprovider.internal.MpSdk;
import com.fenlenix.mcv2.paymentprovider.internal.adapters.CertificateListenerAdapter;
import com.fenlenix.mcv2.paymentprovider.internal.listeners.CertificateDownloadListener;
import com.fenlenix.mcv2.paymentprovider.internal.registration.MobileKeysImpl;
import com.fenlenix.mcv2.paymentprovider.internal.registration.RgkEncryptedMobileKeysImpl;
import com.fenlenix.mcv2.paymentprovider.network.MCNetworkManager;
import com.fenlenix.mcv2.paymentprovider.task.callback.SmartDeviceEnrollCallback;
import com.fenlenix.mcv2.paymentprovider.utils.CertUtils;
import com.fenlenix.mwalletsdk.MWallet;
import com.fenlenix.mwalletsdk.configuration.MWalletConfiguration;
import com.fenlenix.mwalletsdk.context.MWalletSdkContext;
import com.fenlenix.mwalletsdk.database.DatabaseManager;
import com.fenlenix.mwalletsdk.database.error.WalletDatabaseException;
import com.fenlenix.mwalletsdk.database.tables.WalletTable;
import com.fenlenix.mwalletsdk.errors.IWalletError;
import com.fenlenix.mwalletsdk.errors.PermissionRequiredException;
import com.fenlenix.mwalletsdk.errors.WalletErrorBuilder;
import com.fenlenix.mwalletsdk.errors.WalletNotFoundException;
import com.fenlenix.mwalletsdk.model.ExtProperty;
import com.fenlenix.mwalletsdk.model.wallet.Wallet;
import com.fenlenix.mwalletsdk.network.INetworkListener;
import com.fenlenix.mwalletsdk.network.MotifService;
import com.fenlenix.mwalletsdk.security.DeviceTokenProvider;
import com.fenlenix.mwalletsdk.task.ProxyableNetworkListener;

import java.security.InvalidParameterException;

import org.json.JSONObject;
import org.slf4j.Logger;

/**
 * Manager to abstract MC Wallet registration for device.
 * Here the following action are performed:
 * - download device certificate if not already available
 * - register device
 *
 */
public class DeviceEnrollManager {
    private static final Logger LOGGER = DELoggerFactory.getLogger(DeviceEnrollManager.class);
    /**
     * Set only by initialize; each call replaces the previous instance, dropping its cached
     * certificate and remembered rnsId.
     */
    private static DeviceEnrollManager instance;
    /**
     * Static and filled lazily by getDeviceFingerprint; registerWithCertificate creates its own
     * DeviceInfoSupport instead of using this one.
     */
    private static DeviceInfoSupport deviceInfo;
    private DatabaseManager databaseManager;
    private MCNetworkManager networkManager;
    /**
     * Kept in memory after the first successful download so later registrations in this instance
     * skip the network fetch; it is never written to the database.
     */
    private byte[] registerCertificate;
    /**
     * Raised when a network registration begins and lowered on each reported outcome of it; the
     * RNS update in setRnsId does not touch it.
     */
    private boolean enrollingDevice = false;
    /**
     * Last id given to setRnsId; it stays null until that method runs, so the public
     * registerDevice then depends on a stored GCM_ID.
     */
    private String currentRnsId;

    private final DeviceTokenProvider deviceTokenProvider;

    public static synchronized void initialize(MWalletSdkContext context, MCNetworkManager networkManager, MWalletConfiguration configuration) {
        instance = new DeviceEnrollManager(context, networkManager, configuration);
    }

    /**
     * Throws IllegalStateException until initialize has been called.
     */
    public static synchronized DeviceEnrollManager getInstance() {
        if (instance == null) {
            throw new IllegalStateException("DeviceEnrollManager require initialization");
        }
        return instance;
    }

    private DeviceEnrollManager(MWalletSdkContext context, MCNetworkManager networkManager, MWalletConfiguration configuration) {
        this.databaseManager = context.getDatabaseManager();
        this.networkManager = networkManager;
        this.deviceTokenProvider = context.getDeviceTokenProvider();
    }

    public boolean isEnrollingDevice() {
        return enrollingDevice;
    }

    private void setEnrollingDevice(boolean enrolling) {
        this.enrollingDevice = enrolling;
    }

    /**
     * Uses the rnsId remembered by setRnsId; with none remembered and no GCM_ID on the wallet, the
     * private overload fails at once.
     */
    public void registerDevice(final Wallet wallet, DeviceEnrollListener listener) {
        registerDevice(wallet, this.currentRnsId, listener);
    }

    /**
     * Fails when no rnsId is given and the wallet has none stored. Reports already enrolled, with
     * no network call, when a rnsId is stored and newRnsId is null or equals it. Otherwise registers, downloading the
     * certificate first if none is cached.
     */
    private void registerDevice(final Wallet wallet, final String newRnsId, final DeviceEnrollListener listener) {
        LOGGER.debug("registerDevice with rnsId: {}", newRnsId);

        ExtProperty extProperty = wallet.getExtraProperty(WalletExtDictionary.GCM_ID_KEY);
        // A wallet counts as enrolled when its GCM_ID extra property holds a non-empty string; the
        // cast assumes the stored value is a String.
        boolean alreadyEnrolled = extProperty != null && extProperty.getValue() != null && !((String) extProperty.getValue()).isEmpty();
        LOGGER.debug("registerDevice alreadyEnrolled {}", alreadyEnrolled);
        if (newRnsId == null && !alreadyEnrolled) {
            listener.onEnrollFail(WalletErrorBuilder.buildError(IWalletError.WalletErrorCode.NOT_AVAILABLE_AT_THE_MOMENT, "rnsId is null"));
            return;
        }
        // Any exception from here on, including one from the device token lookup, is reported
        // through onEnrollFail and lowers the enrolling flag.
        try {
            final ExtProperty appInstanceIdExtProperty = wallet.getExtraProperty(WalletExtDictionary.PAYMENT_APP_INSTANCE_ID_KEY);
            wallet.getExtraProperty(WalletExtDictionary.PAYMENT_APP_PROVIDER_ID_KEY);

            // Example: stored "a" with newRnsId null or "a" gives onEnrollDone(true, false) with
            // no network call; stored "a" with "b", or nothing stored with "b", runs a full
            // registration using "b".
            if (alreadyEnrolled && (newRnsId == null || ((String) extProperty.getValue()).equals(newRnsId))) {
                LOGGER.debug("registerDevice rnsId not changed");
                listener.onEnrollDone(true, false);
                return;
            }

            // Raised only once a network registration is really needed; the early returns above
            // leave the flag unchanged.
            setEnrollingDevice(true);
            // The token is computed before branching, so the download callback reuses the same
            // value.
            final String deviceToken = deviceTokenProvider.getDeviceToken(wallet.getEncryptedEnforcingKey());

            if (hasDownloadedRegistrationCertificate()) {
                LOGGER.debug("certificate already downloaded: continue with registration");
                registerWithCertificate(wallet.getMotifWalletId(), deviceToken, (String) appInstanceIdExtProperty.getValue(), newRnsId, this.registerCertificate, listener);
            } else {
                // The certificate is cached before registering, so a retry after a later
                // registration failure skips the download.
                downloadCertificate(new CertificateDownloadListener() {
                    @Override
                    public void onCertificateAvailable(byte[] certificate) {
                        LOGGER.debug("onCertificateAvailable");
                        storeRegisterCertificate(certificate);
                        registerWithCertificate(wallet.getMotifWalletId(), deviceToken, (String) appInstanceIdExtProperty.getValue(), newRnsId, certificate, listener);
                    }

                    @Override
                    public void onError(IWalletError error) {
                        LOGGER.error("downloadCertificate fail: {}", error);
                        setEnrollingDevice(false);
                        listener.onEnrollFail(error);
                    }
                });
            }
        } catch (Exception ex) {
            setEnrollingDevice(false);
            listener.onEnrollFail(WalletErrorBuilder.fromException(ex));
        }
    }

    private void downloadCertificate(CertificateDownloadListener listener) {
        LOGGER.debug("downloadCertificate");
        // Requests the registration certificate from the WALLET service through the
        // mcGetPkCertificate operation; the listener is wrapped in CertificateListenerAdapter for
        // the network call.
        DEMotifRequest request = networkManager.buildRequestForService(MotifService.WALLET.toString(), "mcGetPkCertificate", false);
        networkManager.postRequest(request, new CertificateListenerAdapter(listener));
    }

    /**
     * The certificate's public key feeds MpSdk's registration parameters, whose random generated
     * key and optional new mobile PIN are hex-encoded; the certificate fingerprint is sent as hex
     * along with the device fingerprint. PermissionRequiredException maps to PERMISSION_REQUIRED
     * and every other exception to NOT_AVAILABLE_AT_THE_MOMENT, both lowering the enrolling flag.
     */
    private void registerWithCertificate(final String motifWalletId, final String deviceToken, String paymentAppInstanceId, final String rnsId, final byte[] certData, final DeviceEnrollListener listener) {
        LOGGER.debug("registerWithCertificate appInstanceId: {} ; rnsId {}", paymentAppInstanceId, rnsId);
        try {
            LOGGER.debug("Try to get public key from certData");
            byte[] keyMaterial = CertUtils.getPublicKey(certData);
            LOGGER.debug("is public key material available: {}", keyMaterial != null);
            RegistrationRequestParameters params = MpSdk.getInstance().getRegistrationRequestParams(keyMaterial);
            LOGGER.debug("RegistrationRequestParameters created");
            //Retrieve required data from registration parameters
            String newMobilePinEncryptedData = null;
            if (params.getNewMobilePin() != null) {
                newMobilePinEncryptedData = ByteArray.of(params.getNewMobilePin().getEncryptedData()).toHexString();
            }
            CmsDPublicKeyEncryptedData rgkEncryptedData = params.getRandomGeneratedKey();
            LOGGER.debug("CmsDPublicKeyEncryptedData retrieved");
            String rgkEncryptedDataHex = ByteArray.of(rgkEncryptedData.getEncryptedData()).toHexString();
            // Device fingerprint lookup can raise PermissionRequiredException, as the static
            // getDeviceFingerprint's signature shows; the first catch maps it to
            // PERMISSION_REQUIRED.
            String deviceFingerprint = DeviceInfoSupport
                    .createDeviceInfo(MWallet.getInstance().getApplication())
                    .getDeviceFingerprint();

            String certDataHashHex = CertUtils.getCertificateFingerprintHexEncoded(certData);

            registerWithCertificateInternal(motifWalletId, deviceToken, rnsId, certDataHashHex, rgkEncryptedDataHex, deviceFingerprint, newMobilePinEncryptedData, listener);
        } catch (PermissionRequiredException permissionEx) {
            setEnrollingDevice(false);
            LOGGER.error("registerWithCertificate error {} {}", permissionEx.getMessage(), permissionEx);
            listener.onEnrollFail(WalletErrorBuilder.buildError(IWalletError.WalletErrorCode.PERMISSION_REQUIRED, "permission required exception"));
        } catch (Exception e) {
            setEnrollingDevice(false);
            LOGGER.error("registerWithCertificate error {} {}", e.getMessage(), e);
            listener.onEnrollFail(WalletErrorBuilder.buildError(IWalletError.WalletErrorCode.NOT_AVAILABLE_AT_THE_MOMENT, "device registration unexpected exception"));
        }
    }

    /**
     * The enroll listener is handed to SmartDeviceEnrollCallback with the proxyable listener, and
     * the callbacks report through the listener they receive rather than the outer parameter.
     */
    private void registerWithCertificateInternal(String motifWalletId, String deviceToken, final String rnsId, String certDataHashHex, String rgkEncryptedDataHex, final String deviceFingerprint, String newMobilePinEncryptedData, final DeviceEnrollListener listener) {
        LOGGER.debug("registerWithCertificateInternal");
        networkManager.mastercardRegisterDevice (
                motifWalletId,
                deviceToken,
                deviceFingerprint,
                rnsId,
                rgkEncryptedDataHex,
                certDataHashHex,
                newMobilePinEncryptedData,
                new SmartDeviceEnrollCallback(new ProxyableNetworkListener<DeviceEnrollListener>() {

                    @Override
                    public void onSuccess(DEMotifResponse motifResponse, DEMotifRequest motifRequest, DeviceEnrollListener listener) {
                        LOGGER.debug("mastercardRegisterDevice done");
                        // Success is reported only after the response header yields mobile keys
                        // accepted by the Mcbp helper; only then are rnsId and fingerprint saved,
                        // so a failure leaves the stored GCM_ID unchanged and the next call
                        // registers again.
                        if (registerDeviceInternal(motifResponse.getHeader())) {
                            storeRnsIdAndDeviceFingerprint(rnsId, deviceFingerprint);
                            setEnrollingDevice(false);
                            // alreadyEnrolled false and newValue true mark a fresh registration.
                            listener.onEnrollDone(false, true);
                        } else {
                            setEnrollingDevice(false);
                            listener.onEnrollFail(WalletErrorBuilder.buildError(IWalletError.WalletErrorCode.NOT_AVAILABLE_AT_THE_MOMENT, "device registration fail"));
                        }
                    }

                    @Override
                    public void onError(IDEError e, DeviceEnrollListener listener) {
                        // The listener is notified before the flag is lowered, so
                        // isEnrollingDevice still reads true inside onEnrollFail here.
                        listener.onEnrollFail(WalletErrorBuilder.fromIDEError(e));
                        setEnrollingDevice(false);
                    }

                }, listener)
        );
    }


    /**
     * Errors are only logged, so onEnrollDone is still reported after a registration even when the
     * rnsId or fingerprint was not saved.
     */
    private void storeRnsIdAndDeviceFingerprint(String rnsId, String fingerprint) {
        LOGGER.debug("storeRnsIdAndDeviceFingerprint rnsId: {}", rnsId);
        try {
            WalletTable.WalletContentValues values = new WalletTable.WalletContentValues();
            // The fingerprint is encrypted before storing, while the rnsId is stored as given
            // under GCM_ID.
            String mobileFingerprint = getEncryptedDeviceFingerprint(fingerprint);
            values.addStringValue(WalletExtDictionary.GCM_ID_KEY, rnsId);
            values.addStringValue(WalletExtDictionary.DEVICE_FINGERPRINT_KEY, mobileFingerprint);
            databaseManager.getWalletDao().updateWallet(values);
        } catch (Exception e) {
            LOGGER.error("storeRnsIdAndDeviceFingerprint error {} {}", e.getMessage(), e);
        }
    }

    /**
     * Wraps the fingerprint in a ByteArray, encrypts its bytes with the Mcbp wallet data crypto
     * API, and returns the encrypted data as a hex string.
     */
    private String getEncryptedDeviceFingerprint(String fingerprint) {
        LOGGER.debug("getEncryptedDeviceFingerprint start");
        WalletDataCrypto walletDataCrypto = MpSdk.getInstance().getMcbp().getWalletSecurityServices().getWalletCryptoApi();
        LOGGER.debug("walletDataCrypto: {}", walletDataCrypto);
        String encryptedDataHex = ByteArray.of(walletDataCrypto.encryptWalletData(ByteArray.of(fingerprint).getBytes()).getEncryptedData()).toHexString();
        LOGGER.info("getEncryptedDeviceFingerprint {}", encryptedDataHex);
        return encryptedDataHex;
    }

    /**
     * Throws InvalidParameterException for null before changing anything. Then: same id as the
     * stored GCM_ID gives onEnrollDone(true, false); a different non-null stored id triggers an
     * RNS update on the server; nothing stored gives onEnrollFail, leaving full enrollment to
     * registerDevice.
     */
    public void setRnsId(String rnsId, DeviceEnrollListener listener) throws WalletNotFoundException, WalletDatabaseException {
        LOGGER.debug("setRnsId {}", rnsId);
        if (rnsId == null) {
            throw new InvalidParameterException("rnsId is null");
        }
        // Stored before the wallet lookup, so even if the lookup throws, a later
        // registerDevice(wallet, listener) uses this id.
        this.currentRnsId = rnsId;
        Wallet wallet = databaseManager.getWalletDao().getWallet();
        ExtProperty extProperty = wallet.getExtraProperty(WalletExtDictionary.GCM_ID_KEY);

        if (extProperty != null && rnsId.equals(extProperty.getValue())) {
            LOGGER.debug("device already registered with the same rnsId {}", rnsId);
            listener.onEnrollDone(true, false);
        } else {
            if (extProperty != null && extProperty.getValue() != null) {
                LOGGER.debug("try to update rnsId");
                updateRnsInfo(wallet, rnsId, listener);
            } else {
                LOGGER.debug("device not registered: skip this step");
                listener.onEnrollFail(WalletErrorBuilder.buildError(IWalletError.WalletErrorCode.NOT_AVAILABLE_AT_THE_MOMENT, "MC is not enrolled: skip this step"));
            }
        }
    }

    /**
     * Only GCM_ID is rewritten after the server accepts the update; the device fingerprint is left
     * as it was. Success reports onEnrollDone(true, true), and a failed database write is reported
     * through onEnrollFail even though the server already holds the new id.
     */
    private void updateRnsInfo(Wallet wallet, final String rnsId, final DeviceEnrollListener listener) {
        LOGGER.debug("updateRnsInfo... rnsId: {}", rnsId);
        String deviceToken = deviceTokenProvider.getDeviceToken(wallet.getEncryptedEnforcingKey());

        networkManager.mastercardUpdateRNSInfo(wallet.getMotifWalletId(), deviceToken, rnsId, new INetworkListener() {
            @Override
            public void onSuccess(DEMotifResponse motifResponse, DEMotifRequest motifRequest) {
                LOGGER.debug("updateRnsInfo success");
                try {
                    WalletTable.WalletContentValues values = new WalletTable.WalletContentValues();
                    values.addStringValue(WalletExtDictionary.GCM_ID_KEY, rnsId);
                    databaseManager.getWalletDao().updateWallet(values);

                    listener.onEnrollDone(true, true);
                } catch (Exception ex) {
                    LOGGER.error("updateRnsInfo error {} {}", ex.getMessage(), ex);
                    listener.onEnrollFail(WalletErrorBuilder.fromException(ex));
                }
            }

            @Override
            public void onError(IDEError e) {
                LOGGER.error("updateRnsInfo.onError {}", e);
                listener.onEnrollFail(WalletErrorBuilder.fromIDEError(e));
            }
        });
    }

    /**
     * Expects the header to carry mobileKeysetId, remoteManagementUrl and a mobileKeys object; a
     * missing field makes JSONObject throw JSONException, which is caught and returned as false.
     */
    private boolean registerDeviceInternal(JSONObject motifHeader) {
        try {
            String keysetId = motifHeader.getString("mobileKeysetId");
            String rmUrl = motifHeader.getString("remoteManagementUrl");

            RgkEncryptedMobileKeys encryptedMobileKeys = RgkEncryptedMobileKeysImpl.create(keysetId, MobileKeysImpl.fromJSON(motifHeader.getJSONObject("mobileKeys")));
            MpSdk.getInstance().getMcbp().getMpaManagementHelper().setRegistrationResponseData(encryptedMobileKeys, rmUrl);

            return true;
        } catch (Exception e) {
            LOGGER.error("registerDeviceInternal {} {}", e.getMessage(), e);
            return false;
        }
    }

    private void storeRegisterCertificate(byte[] certificate) {
        LOGGER.error("storeRegisterCertificate");
        this.registerCertificate = certificate;
    }


    /**
     * Null means no download has completed in this instance yet.
     */
    private boolean hasDownloadedRegistrationCertificate() {
        return this.registerCertificate != null;
    }

    /**
     * Caches the DeviceInfoSupport on first call, so later calls ignore the context passed in.
     */
    public static String getDeviceFingerprint(Context context) throws PermissionRequiredException {
        if (deviceInfo == null) {
            deviceInfo = DeviceInfoSupport.createDeviceInfo(context);
        }
        DeviceInfoSupport info = deviceInfo;
        return info == null ? null : info.getDeviceFingerprint();
    }

    /**
     * onEnrollDone flags: (true, false) already enrolled with the same id, (false, true) new
     * registration, (true, true) rnsId updated on an enrolled device.
     */
    public interface DeviceEnrollListener {

        void onEnrollDone(boolean alreadyEnrolled, boolean newValue);

        void onEnrollFail(IWalletError error);
    }
}
