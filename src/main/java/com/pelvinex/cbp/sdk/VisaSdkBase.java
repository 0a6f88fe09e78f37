/*
 * Implements the shared core of the payment SDK facade on Android. A static initialize registers
 * the application context with ContextHelper. init then builds the crypto provider, the settings,
 * token, TVL and data-group DAOs, the APDU processor and the replenishment manager, prepares the
 * selected card and schedules replenishment. Most public operations first run verifyAndCheckSDK,
 * which throws unless init has finished with every collaborator present and no root flag is stored
 * in preferences. Context-free overloads pass the ContextHelper application context to the
 * context-taking versions. resetCommons wipes storage and nulls all collaborators, so init must
 * run again before further use.
 */
package com.pelvinex.cbp.sdk;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;

import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;
import com.google.gson.reflect.TypeToken;
import com.pelvinex.cbp.external.aam.ReplenishAckRequest;
import com.pelvinex.cbp.external.aam.ReplenishRequest;
import com.pelvinex.cbp.external.common.Base64Url;
import com.pelvinex.cbp.external.common.CardMetadataUpdateResponse;
import com.pelvinex.cbp.external.common.DeviceInfo;
import com.pelvinex.cbp.external.common.EncDevicePersoData;
import com.pelvinex.cbp.external.common.EnrollDeviceCerts;
import com.pelvinex.cbp.external.common.NullAndLengthValidator;
import com.pelvinex.cbp.external.common.PaymentDataRequest;
import com.pelvinex.cbp.external.common.PaymentRequest;
import com.pelvinex.cbp.external.common.PaywaveData;
import com.pelvinex.cbp.external.common.ReplenishODAResponse;
import com.pelvinex.cbp.external.common.TokenInfo;
import com.pelvinex.cbp.external.enp.ProvisionAckRequest;
import com.pelvinex.cbp.external.enp.ProvisionResponse;
import com.pelvinex.cbp.external.enp.RepersoTokenResponse;
import com.pelvinex.cbp.external.lcm.LcmTokenRequest;
import com.pelvinex.cbp.external.version.JarVersion;
import com.pelvinex.cbp.external.version.SharedLibraryVersion;
import com.pelvinex.cbp.external.version.VisaSDKVersion;
import com.pelvinex.cbp.keystore.NativeCryptoLoader;
import com.pelvinex.cbp.mpqr.facade.MerchantQR;
import com.pelvinex.cbp.mpqr.facade.MpqrAmounts;
import com.pelvinex.cbp.mpqr.facade.MpqrProcessorImpl;
import com.pelvinex.cbp.mpqr.facade.TokenPaymentRequest;
import com.pelvinex.cbp.mpqr.facade.VisaPaymentMPQRException;
import com.pelvinex.cbp.sdk.crypto.CryptoKeyIds;
import com.pelvinex.cbp.sdk.crypto.CryptoMode;
import com.pelvinex.cbp.sdk.crypto.CryptoService2;
import com.pelvinex.cbp.sdk.data.dao.entity.TokenDataItem;
import com.pelvinex.cbp.sdk.data.dao.entity.TokenRecord;
import com.pelvinex.cbp.sdk.data.dao.SettingsDao;
import com.pelvinex.cbp.sdk.data.dao.SettingsDaoImpl;
import com.pelvinex.cbp.sdk.data.dao.StorageResetter;
import com.pelvinex.cbp.sdk.data.dao.TokenDao;
import com.pelvinex.cbp.sdk.data.dao.TokenDaoImpl;
import com.pelvinex.cbp.sdk.data.dao.TvlDao;
import com.pelvinex.cbp.sdk.data.dao.DataGroupDao;
import com.pelvinex.cbp.sdk.data.dao.DataGroupDaoImpl;
import com.pelvinex.cbp.sdk.data.dao.TvlDaoImpl;
import com.pelvinex.cbp.sdk.facade.VisaPaymentSDK;
import com.pelvinex.cbp.sdk.facade.activeaccountmanagement.ReplenishmentCheckManager;
import com.pelvinex.cbp.sdk.facade.activeaccountmanagement.ReplenishmentCheckService;
import com.pelvinex.cbp.sdk.facade.data.ApduResponse;
import com.pelvinex.cbp.sdk.facade.data.CVMPriority;
import com.pelvinex.cbp.sdk.facade.data.CvmMode;
import com.pelvinex.cbp.sdk.facade.data.LcmParams;
import com.pelvinex.cbp.sdk.facade.data.StorageKeys;
import com.pelvinex.cbp.sdk.facade.data.Token;
import com.pelvinex.cbp.sdk.facade.data.TokenData;
import com.pelvinex.cbp.sdk.facade.data.TokenKey;
import com.pelvinex.cbp.sdk.facade.data.TokenStatus;
import com.pelvinex.cbp.sdk.facade.data.TvlEntry;
import com.pelvinex.cbp.sdk.facade.error.CBPErrorFactoryCommons;
import com.pelvinex.cbp.sdk.facade.error.CbpError;
import com.pelvinex.cbp.sdk.facade.error.ReasonCode;
import com.pelvinex.cbp.sdk.facade.error.SDKErrorType;
import com.pelvinex.cbp.sdk.facade.exception.CryptoException;
import com.pelvinex.cbp.sdk.facade.exception.DeviceIDValidationException;
import com.pelvinex.cbp.sdk.facade.exception.InitializationException;
import com.pelvinex.cbp.sdk.facade.exception.InvalidInputException;
import com.pelvinex.cbp.sdk.facade.exception.InvalidTokenStateException;
import com.pelvinex.cbp.sdk.facade.exception.RootDetectException;
import com.pelvinex.cbp.sdk.facade.exception.SDKUnrecoverableException;
import com.pelvinex.cbp.sdk.facade.exception.TokenInvalidException;
import com.pelvinex.cbp.sdk.facade.exception.TokenKeyInvalidException;
import com.pelvinex.cbp.sdk.facade.exception.VisaPaymentSDKException;
import com.pelvinex.cbp.sdk.facade.util.ContextHelper;
import com.pelvinex.cbp.sdk.facade.util.MiscUtils;
import com.pelvinex.cbp.sdk.facade.util.SchedulerUtil;
import com.pelvinex.cbp.sdk.facade.util.StoreAndRetrieveKeys;
import com.pelvinex.cbp.sdk.facade.util.UtilityFunctions;
import com.pelvinex.cbp.sdk.facade.util.ValidatorUtility;
import com.pelvinex.cbp.sdk.keys.TokenKeyMaterial;
import com.pelvinex.cbp.sdk.processor.VcpcsDependencies;
import com.pelvinex.cbp.sdk.processor.VcpcsProcessor;
import com.pelvinex.cbp.sdk.processor.VcpcsProcessorImpl;

import java.lang.reflect.Type;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

/**
 * VisaPaymentSDK implementation for Common integrations
 */
public abstract class VisaSdkBase implements VisaPaymentSDK {

    /**
     * Log tag passed to SdkLogger by this class.
     */
    private static final String TAG = VisaSdkBase.class.getSimpleName();
    /**
     * Set to true only as the last step of init and back to false in resetCommons;
     * verifySDKInstance rejects calls while it is false. It is volatile so that getVersion, which
     * is not synchronized, reads the current value.
     */
    protected volatile boolean initialized = false;

    /**
     * The collaborators below are protected and are only created in init when null, so a subclass
     * can assign its own instances before calling init and they are kept.
     */
    protected com.pelvinex.cbp.sdk.crypto.CryptoService2 cryptoServiceProvider;
    protected TokenDao tokenDao;
    protected TvlDao tvlDao;
    protected DataGroupDao dataGroupDao;
    protected SettingsDao settingsDao;

    /**
     * Built in init from the same DAO and crypto instances, so all APDU, ATC and paywave work
     * shares their state.
     */
    private VcpcsProcessor vcpcsProcessor;

    /**
     * Created in init over tokenDao; used only by the replenishment list methods near the end of
     * the class.
     */
    private ReplenishmentCheckManager replenishmentCheckManager;

    /**
     * Public entry point; passes a null crypto service to the protected overload.
     */
    public static void initialize(Context context) {

        initialize(context, null);
    }

    /**
     * Registers the application context that the context-free overloads later obtain through
     * ContextHelper.getApplicationContext; a null context is rejected before anything is
     * registered.
     */
    protected static void initialize(Context context, CryptoService2 cryptoService) {

        if(context == null){

            InitializationException exception = new InitializationException(SDKErrorType.INVALID_INPUT_FOR_APPLICATION_CONTEXT);

            throw exception;
        }

        // The returned instance is discarded; the call is made only for its effect on
        // ContextHelper.
        ContextHelper.getInstance(context);
    }

    /**
     * Builds every collaborator that is still null, in dependency order, then prepares the
     * selected card and starts the replenishment scheduler. If any step throws, initialized stays
     * false and later calls fail in verifySDKInstance.
     */
    protected void init(final Context context) {

        SdkLogger.info(TAG, "Initializing SDK...");

        // The native crypto provider comes first because every DAO and the processor below take it
        // as a constructor argument. A native library that cannot be linked surfaces as
        // UnsatisfiedLinkError and is rethrown as an SDK exception naming the missing .so file.
        if(cryptoServiceProvider == null) {

            try {

                cryptoServiceProvider = NativeCryptoLoader.load(context);
            } catch (UnsatisfiedLinkError error) {

                throw new VisaPaymentSDKException(SDKErrorType.MISSING_SO_FILE_OR_SO_FILE_IN_INVALID_LOCATION);
            }
        }

        if (settingsDao == null) {
            settingsDao = new SettingsDaoImpl(context, cryptoServiceProvider);
        }

        if (tokenDao == null) {
            tokenDao = new TokenDaoImpl(context, cryptoServiceProvider);
        }

        if (tvlDao == null) {
            tvlDao = new TvlDaoImpl(context, cryptoServiceProvider);
        }

        if (dataGroupDao == null) {
            dataGroupDao = new DataGroupDaoImpl(context, cryptoServiceProvider);
        }

        // Created after the four DAOs because VcpcsDependencies captures those exact instances.
        if (vcpcsProcessor == null) {

            vcpcsProcessor = new VcpcsProcessorImpl(new VcpcsDependencies(tokenDao, dataGroupDao, tvlDao, settingsDao, cryptoServiceProvider));
        }

        if (replenishmentCheckManager == null) {

            replenishmentCheckManager = new ReplenishmentCheckManager(tokenDao);
        }

        // Prepare the PaywaveData of the selected card, if a card is selected
        final TokenKey selectedKey = settingsDao.getSelectedKey();
        // A token id of 0 or less means no card is selected; deselectCard stores a key with id -1
        // for exactly this check.
        if (selectedKey != null && selectedKey.getTokenId() > 0) {
            try {
                preProcessSelectedCardTokenInfo(context, selectedKey);
            }catch (final TokenInvalidException tokenInvalidException){

                // An invalid stored selection is reported as an invalid token key, so init fails
                // and the SDK stays uninitialized.
                throw new TokenKeyInvalidException(SDKErrorType.TOKEN_KEY_INVALID_EXCEPTION);

            }catch(RootDetectException rootDetectException){

            }

        }

        // The scheduler interval comes from the token store, so it reflects whatever tokens are
        // already stored when init runs.
        SchedulerUtil.setupReplenishmentScheduler(context, tokenDao.getReplenishInterval());

        // Set last, so a partially built SDK is never reported as ready.
        initialized = true;
        SdkLogger.info(TAG, "SDK Commons Initialized.");
    }

    /**
     * Sends one APDU to the processor and wraps the reply. It makes the same two checks as
     * verifyAndCheckSDK, calling them directly.
     */
    @Override
    public synchronized ApduResponse processCommandApdu(final Context context, final byte[] apduBytes,
                                                        final Bundle extras, final boolean fromExternalReader) {

        verifySDKInstance(context);

        checkForSuperUserAccess(context);

        byte responseBytes[];

        CvmMode currentVerificationMode = null;

        // The stored CVM mode is read only for external readers; otherwise the processor receives
        // null.
        if (fromExternalReader) {
            currentVerificationMode = getCvmVerificationMode(context);
        }

        responseBytes = vcpcsProcessor.processApdu(context, apduBytes, extras, fromExternalReader,
                currentVerificationMode);

        CbpError cbpError = null;

        // A two-byte reply holds only a status word. When it equals CVM_REQUIRED_RESPONSE, the
        // response also carries a CVM_VERIFICATION_REQUIRED error; longer replies and other status
        // words get no error.
        if (responseBytes.length == 2) {

            boolean isResponseEqual = MiscUtils.arrayCompare(responseBytes, 0,
                    VcpcsProcessor.CVM_REQUIRED_RESPONSE, 0, 2);

            if (isResponseEqual) {

                cbpError = CBPErrorFactoryCommons.error(SDKErrorType.CVM_VERIFICATION_REQUIRED,
                        ReasonCode.VERIFICATION_ERROR);

            }

        }

        return new ApduResponse(responseBytes, cbpError);
    }

    /**
     * Selects a card for contactless payment. The key must have a positive id, the token must
     * exist and its status must equal ACTIVE ignoring case. Only then is the key saved and the
     * card's paywave data rebuilt.
     */
    @Override
    public synchronized void selectCard(final Context context, final TokenKey tokenKey) {


        verifyAndCheckSDK(context);

        final TokenKey prevSelectedTokenKey = settingsDao.getSelectedKey();

        if (tokenKey != null && tokenKey.getTokenId() > 0) {

            // Re-selecting the current card does nothing, so its paywave data is not rebuilt.
            if (prevSelectedTokenKey != null && tokenKey.equals(prevSelectedTokenKey)) {
                // Already selected is requested for selection
            } else {

                final boolean hasToken = tokenDao.hasToken(tokenKey);

                if (hasToken) {
                    // getTokenStatus repeats the init and root checks and never returns null, so
                    // the equality test below only fails on a non-active status.
                    final String tokenStatus = getTokenStatus(context, tokenKey);

                    if (tokenStatus != null && tokenStatus.equalsIgnoreCase(
                            TokenStatus.ACTIVE.getValue())) {
                        // The key is saved before preprocessing. If preprocessing then throws, the
                        // new key stays stored as the selection.
                        settingsDao.saveSelectedKey(tokenKey);

                        preProcessSelectedCardTokenInfo(context, tokenKey);

                    } else {
                        throw new InvalidTokenStateException(SDKErrorType.INVALID_TOKEN_STATE_EXCEPTION);
                    }
                } else {
                    throw new TokenInvalidException(SDKErrorType.TOKEN_INVALID_EXCEPTION);
                }
            }

        } else {

            throw new TokenKeyInvalidException(SDKErrorType.TOKEN_KEY_INVALID_EXCEPTION);
        }
    }

    /**
     * Returns the stored status string, or NOT_FOUND's value when the token has none; a null key
     * or a non-positive id throws instead.
     */
    @Override
    public synchronized String getTokenStatus(final Context context, final TokenKey tokenKey) {

        String tokenStatus = null;

        verifyAndCheckSDK(context);

        if (tokenKey != null && tokenKey.getTokenId() > 0) {

            tokenStatus = tokenDao.getTokenStatusString(tokenKey);

            if (tokenStatus == null) {

                tokenStatus = TokenStatus.NOT_FOUND.getValue();
            }

        } else {

            throw new TokenKeyInvalidException(SDKErrorType.TOKEN_KEY_INVALID_EXCEPTION);
        }

        return tokenStatus;
    }

    /**
     * Returns the stored selection as is; unlike init and selectCard, no id check is applied here.
     */
    @Override
    public synchronized TokenKey getSelectedCard(final Context context) {

        verifyAndCheckSDK(context);

        TokenKey tokenKey = null;

        tokenKey = settingsDao.getSelectedKey();

        return tokenKey;
    }

    /**
     * The CVM mode is stored as Gson JSON under the preference key VISACDCVMMODE. A missing or
     * empty string yields null, and processCommandApdu then passes null to the processor for
     * external readers.
     */
    @Override
    public synchronized CvmMode getCvmVerificationMode(final Context context) {

        CvmMode mode = null;

        verifyAndCheckSDK(context);

        final String currentModeString = UtilityFunctions.retrieveStringFromPreference(
                context, "VISACDCVMMODE");

        if (currentModeString != null && currentModeString.length() > 0) {

            final Gson gson = new Gson();
            // The anonymous TypeToken subclass captures the CvmMode Type for Gson.
            final Type type = new TypeToken<CvmMode>() {
            }.getType();
            mode = gson.fromJson(currentModeString, type);
        }

        return mode;
    }

    /**
     * Serializes the mode with Gson. For a null mode Gson writes the text null, which
     * getCvmVerificationMode parses back to null.
     */
    @Override
    public synchronized void setCvmVerificationMode(final Context context, final CvmMode mode) {

        verifyAndCheckSDK(context);

        final Gson gson = new Gson();

        String cvmString = gson.toJson(mode);

        UtilityFunctions.saveStringInSharedPreference(context, "VISACDCVMMODE",
                cvmString);
    }

    /**
     * Reads the boolean flag stored under VISACDCVMVERIFIED; within this class only setCvmVerified
     * writes it.
     */
    @Override
    public synchronized boolean isCvmVerified(final Context context) {

        boolean isVerified = false;

        verifyAndCheckSDK(context);

        isVerified = UtilityFunctions.retrieveBooleanFromPreference(context, "VISACDCVMVERIFIED");

        return isVerified;
    }

    @Override
    public synchronized void setCvmVerified(final Context context, final boolean verified) {

        verifyAndCheckSDK(context);

        UtilityFunctions.saveBooleanInSharedPreference(context, "VISACDCVMVERIFIED", verified);
    }

    /**
     * Stores a key with id -1 rather than clearing it, and returns whether settingsDao saved it.
     */
    @Override
    public synchronized boolean deselectCard(final Context context) {

        verifyAndCheckSDK(context);

        return settingsDao.saveSelectedKey(new TokenKey(-1));
    }

    /**
     * After the processor reports the contactless transaction complete, this checks whether the
     * token needs replenishment. If it does and its data exists, it starts
     * ReplenishmentCheckService. The result of the processor call is returned unchanged.
     */
    @Override
    public synchronized boolean processTransactionComplete(final Context context, final TokenKey tokenKey) {

        verifyAndCheckSDK(context);

        final boolean isComplete = vcpcsProcessor.processTransactionComplete(context, tokenKey);

        if (isComplete) {

            final TokenRecord tokenRecord = tokenDao.getTokenRecord(context, tokenKey);

            if (tokenRecord.isReplenishable(tokenDao, tokenKey)) {

                final TokenData tokenData = tokenDao.getTokenData(tokenKey);

                if (tokenData != null) {

                    context.startService(new Intent(context, ReplenishmentCheckService.class));

                }
            }
        }

        return isComplete;
    }

    /**
     * A null token list from the DAO counts as no tokens.
     */
    @Override
    public synchronized boolean tokensExist(final Context context) {

        verifyAndCheckSDK(context);

        final List<TokenDataItem> tokenDataItemList = tokenDao.listTokens();

        if (tokenDataItemList != null) {

            return tokenDataItemList.size() > 0;
        }

        return false;
    }

    /**
     * Accepts 0 to 100 inclusive. For example, 20 is saved and the stored TVL records are trimmed
     * to 20 using all token data, while 101 or -1 throws. Trimming happens only if the save
     * succeeded.
     */
    @Override
    public synchronized void setMaxTvlRecords(final Context context, final int count) {

        verifyAndCheckSDK(context);

        if (count >= 0 && count <= 100) {

            final boolean isSaved = settingsDao.saveMaxTvl(context, count);

            if (isSaved) {

                tvlDao.trimTvlRecords(count, tokenDao.getAllTokenData());
            }

        } else {

            throw new InvalidInputException(SDKErrorType.INVALID_INPUT_EXCEPTION_CUSTOM_MSG,
                    "Max TVL value should be between 100 and 0");
        }

    }

    @Override
    public synchronized int getMaxTvlRecords(final Context context) {

        verifyAndCheckSDK(context);

        // A negative stored value, which the setter never writes, is reported as the default of
        // 100.
        int count = settingsDao.getMaxTvl();

        if (count < 0) {

            count = 100;

        }

        return count;
    }

    /**
     * Accepts periods from 3600 to 31536000 inclusive; values outside that range throw rather than
     * being clamped.
     */
    @Override
    public synchronized void setCheckStatusPeriod(final Context context, final long period) {

        verifyAndCheckSDK(context);

        if (period >= 3600L && period <= 31536000L) {

            settingsDao.saveCheckStatusPeriod(period);

        } else {

            throw new InvalidInputException(SDKErrorType.INVALID_INPUT_EXCEPTION_CUSTOM_MSG,
                    "Max checkstatus period value should be between 3600 and 31536000");
        }

    }

    /**
     * Onboards the device from encrypted perso data. The input fields and the wallet account id
     * are validated first. The certificates are decoded from Base64Url and written to files.
     * validateDeviceID then picks the path: 1 for a first onboarding, 2 for the same device
     * onboarding again.
     */
    @Override
    public synchronized void onBoardDevicePerso(Context context, EncDevicePersoData encTSMData) {

        verifyAndCheckSDK(context);

        NullAndLengthValidator.processAnnotations(encTSMData);

        ValidatorUtility.validateWalletAccountID(encTSMData.getWalletAccountId());

        // The signing certificate is optional and only written when present and non-empty. The
        // encryption certificate below is always written, and both are written before the device
        // id is validated.
        if (encTSMData.getSignCert() != null && !encTSMData.getSignCert().isEmpty()) {

            StoreAndRetrieveKeys  storeAndRetrieveKeysObj = new StoreAndRetrieveKeys(context, "issuer_sign_cert");

            storeAndRetrieveKeysObj.writeToFile(Base64Url.bs64Decode(encTSMData.getSignCert()));

        }

        StoreAndRetrieveKeys  storeAndRetrieveKeysObj = new StoreAndRetrieveKeys(context, "issuer_enc_cert");

        storeAndRetrieveKeysObj.writeToFile(Base64Url.bs64Decode(encTSMData.getEncCert()));

        final String deviceID = encTSMData.getDeviceId();

        final int result = validateDeviceID(context, deviceID);

        // validateDeviceID either throws or returns 1 or 2, so keys are generated after every
        // successful validation.
        if (result > 0) {

            final StorageKeys storageKeys = cryptoServiceProvider.generateKeys(context, encTSMData);

            if (null != storageKeys) {
                // On a first onboarding the new keys are stored and the device id is encrypted
                // under them. When the stored device id matches, existing token keys are migrated
                // to the new keys instead.
                if (result == 1) {

                    cryptoServiceProvider.storeKeys(context, storageKeys);

                    setDeviceId(context, deviceID);
                } else if (result == 2) {

                    rotateKeys(context, storageKeys);

                }

            } else {
                throw new CryptoException(SDKErrorType.CRYPTO_EXCEPTION, ReasonCode.SDK_EXCEPTION);
            }

        }
    }

    /**
     * Migrates every token's key material from the old DAR and SDAR keys to the new ones inside
     * one token-store transaction. Key A and key C are re-encrypted under SDAR; key B and the
     * encrypted key bytes are re-encrypted under DAR. The new keys replace the old ones in the
     * crypto provider only after the transaction commits.
     */
    private void rotateKeys(final Context context, final StorageKeys storageKeys) {

        SdkLogger.info(TAG, "Rotating keys");

        final byte[] oldDarKey = cryptoServiceProvider.getStoredKey(context, CryptoKeyIds.DAR);

        final byte[] oldSdarKey = cryptoServiceProvider.getStoredKey(context, CryptoKeyIds.SDAR);

        final byte[] newDarKey = storageKeys.getDarBytes();

        final byte[] newSdarKey = storageKeys.getSdarBytes();

        // Read before any key changes, while the device id can still be decrypted with the current
        // keys.
        final String existingDeviceID = getDeviceId(context);

        final List<TokenData> tokenDataList = tokenDao.getAllTokenData();

        try {
            tokenDao.beginTransaction();

            if (!tokenDataList.isEmpty()) {
                for (final TokenData tokenData : tokenDataList) {

                    try {
                        final TokenKey tokenKey = tokenData.getTokenKey();

                        final TokenKeyMaterial tokenKeyMaterial = tokenDao.getTokenKeyMaterial(tokenKey);

                        final byte[] encryptedKeyBytes = tokenDao.getEncryptedKeyBytes(tokenKey);

                        final byte[] keyA = tokenKeyMaterial.getKeyA();
                        final byte[] keyB = tokenKeyMaterial.getKeyB();

                        final byte[] oldKeyC = tokenKeyMaterial.getKeyC();

                        final byte[] decryptedKeyA = cryptoServiceProvider.reEncrypt(context, keyA, CryptoKeyIds.SDAR, oldSdarKey, newSdarKey);

                        final byte[] decryptedKeyB = cryptoServiceProvider.reEncrypt(context, keyB, CryptoKeyIds.DAR, oldDarKey, newDarKey);

                        final byte[] keyD = cryptoServiceProvider.reEncrypt(context, encryptedKeyBytes, CryptoKeyIds.DAR, oldDarKey, newDarKey);

                        tokenKeyMaterial.setKeyA(decryptedKeyA);

                        tokenKeyMaterial.setKeyB(decryptedKeyB);

                        // Key C is optional per token and is only re-encrypted when present.
                        if (oldKeyC != null) {
                            final byte[] newKeyC = cryptoServiceProvider.reEncrypt(context, oldKeyC, CryptoKeyIds.SDAR, oldSdarKey, newSdarKey);

                            tokenKeyMaterial.setKeyC(newKeyC);
                        }

                        tokenDao.updateTokenKeys(tokenKey, tokenKeyMaterial, keyD);

                    } catch (Exception exception) {

                        throw new VisaPaymentSDKException(SDKErrorType.MIGRATION_EXCEPTION, SDKErrorType.MIGRATION_EXCEPTION.getMessage());

                    }
                }
            }

            // The device id is re-encrypted with the new DAR key, because the provider will hold
            // that key once storeKeys runs below.
            setDeviceId(context, existingDeviceID, newDarKey);

            tokenDao.commitTransaction();
            // The old keys are reset and the new ones stored only after commit. A failure earlier
            // leaves the provider on the old keys, matching the uncommitted token data.
            cryptoServiceProvider.resetKeys(context);
            cryptoServiceProvider.storeKeys(context, storageKeys);
        } catch (Exception exception) {

            throw new VisaPaymentSDKException(SDKErrorType.MIGRATION_EXCEPTION, SDKErrorType.MIGRATION_EXCEPTION.getMessage());

        } finally {
            // Runs on success and on failure alike, so the transaction opened above is always
            // ended.
            tokenDao.endTransaction();
        }

    }

    /**
     * Rebuilds the paywave data for the selected token. The processor prepares and finalizes the
     * token, then the token item, record, key material, dynamic and ODA data, CVM priority and
     * decrypted token are gathered into a PaywaveData. That data is applied together with the
     * record's ATC. A missing key, non-positive id or missing token data throws
     * TokenInvalidException.
     */
    protected void preProcessSelectedCardTokenInfo(final Context context, final TokenKey selectedKey) {

        if (selectedKey != null && selectedKey.getTokenId() > 0) {

            final TokenData tokenData = tokenDao.getTokenData(selectedKey);

            if (tokenData != null) {

                SdkLogger.info(TAG, "Preprocessing Token Data");

                vcpcsProcessor.prepareToken(selectedKey);
                vcpcsProcessor.finalizeToken(selectedKey);

                final TokenDataItem tokenDataItem = tokenDao.getTokenDataItem(selectedKey);

                final TokenRecord tokenRecord = tokenDao.getTokenRecord(context, selectedKey);

                final TokenKeyMaterial tokenKeyMaterial = tokenDao.getTokenKeyMaterial(selectedKey);


                PaywaveData paywaveData = new PaywaveData();

                paywaveData.setDynParams(tokenDao.getDynParams(context, selectedKey));

                paywaveData.setODAData(tokenDao.getOdaData(selectedKey));

                paywaveData.setStaticParams(tokenDataItem.getStaticParams());

                paywaveData.setExpirationDate(tokenDataItem.getExpirationDate());

                paywaveData.setAppPrgrmID(tokenDataItem.getAppPrgrmID());

                paywaveData.setApi(tokenRecord.getApi());

                paywaveData.setCvmPriorityList(settingsDao.getCvmPriority());

                //get token state
                Gson gson = new Gson();

                String tokenJson;

                Token token = null;

                try {
                    // Key B holds the token as JSON encrypted in DEFAULT mode. It is decoded with
                    // the platform default charset, and malformed JSON becomes an unrecoverable
                    // SDK error.
                    tokenJson = new String(cryptoServiceProvider.decrypt(context, tokenKeyMaterial.getKeyB(), CryptoMode.DEFAULT));
                    token = gson.fromJson(tokenJson, Token.class);
                } catch (JsonSyntaxException configException) {

                    throw new SDKUnrecoverableException("Visa's SDK encountered an unrecoverable exception. Please uninstall and reinstall your application");
                }

                paywaveData.setToken(token.getToken());

                paywaveData.setvProvisionedTokenId(tokenDataItem.getVProvisionedTokenId());

                paywaveData.setTokenRequestorID(tokenDataItem.getTokenRequestorId());

                // The stored ATC goes both into the paywave data and, separately, into
                // applyPaywave.
                int tempAtc = tokenRecord.getAtc();

                paywaveData.setAtc(tempAtc);

                paywaveData.setMst(tokenDataItem.getMst());

                paywaveData.setPaymentAccountReference(tokenDataItem.getPaymentAccountRef());

                vcpcsProcessor.applyPaywave(selectedKey, paywaveData, tempAtc);
            }else{

                throw new TokenInvalidException(SDKErrorType.TOKEN_INVALID_EXCEPTION);
            }

        } else {

            throw new TokenInvalidException(SDKErrorType.TOKEN_INVALID_EXCEPTION);
        }
    }


    /**
     * Builds an in-app payment data request for an existing token. Encryption metadata and the
     * client payment data id must be non-null, while the transaction type is passed through
     * unchecked. The request takes the next ATC from the processor, and that ATC is persisted for
     * the key.
     */
    @Override
    public synchronized PaymentDataRequest constructPaymentDataRequest(final Context context,
                                                                       final TokenKey key, final String encryptionMetaData, final String clientPaymentDataID,
                                                                       final String transactionType) throws TokenInvalidException {

        verifyAndCheckSDK(context);

        PaymentDataRequest dataRequest = null;

        final boolean hasToken = tokenDao.hasToken(key);

        if (!hasToken) {

            throw new TokenKeyInvalidException(SDKErrorType.TOKEN_KEY_INVALID_EXCEPTION);
        }

        dataRequest = new PaymentDataRequest();


        if (encryptionMetaData != null) {


            dataRequest.setEncryptionMetaData(encryptionMetaData);

        }else{

            throw new InvalidInputException(SDKErrorType.INVALID_INPUT_EXCEPTION_CUSTOM_MSG,
                    "EncryptionMetaData cannot be null.");
        }

        if (clientPaymentDataID != null) {

            dataRequest.setClientPaymentDataID(clientPaymentDataID);
        } else {

            throw new InvalidInputException(SDKErrorType.INVALID_INPUT_EXCEPTION_CUSTOM_MSG,
                    "ClientPaymentDataID cannot be null.");
        }

        PaymentRequest paymentRequest = new PaymentRequest();

        paymentRequest.setTransactionType(transactionType);

        dataRequest.setPaymentRequest(paymentRequest);

        // nextAtc takes no token key, so the value comes from the processor's current state. A
        // result of -1 means the counter is exhausted, and the request is refused.
        final int nextATC = vcpcsProcessor.nextAtc();

        if (nextATC == -1) {

            SdkLogger.info(TAG, "ATC reached max value.");

            throw new InvalidInputException(SDKErrorType.INVALID_INPUT_FIELDS);

        } else {

            // The ATC is sent as a decimal string, for example 42 becomes "42", and stored with
            // updateAtc so the next request continues from it.
            dataRequest.setAtc(Integer.toString(nextATC));

            tokenDao.updateAtc(context, key, nextATC);
        }

        return dataRequest;
    }


    /**
     * Finishes an in-app transaction through the processor. It then starts
     * ReplenishmentCheckService under the same conditions as processTransactionComplete, with an
     * extra null check on the token record.
     */
    @Override
    public synchronized void processInAppTransactionComplete(Context context, TokenKey tokenKey, String keyId, boolean isGoogleChangePin) throws TokenInvalidException {

        verifyAndCheckSDK(context);

        final boolean hasToken = tokenDao.hasToken(tokenKey);

        if (!hasToken) {

            throw new TokenKeyInvalidException(SDKErrorType.TOKEN_KEY_INVALID_EXCEPTION);
        }

        vcpcsProcessor.processInApp(context, tokenKey, keyId, isGoogleChangePin);

        final TokenRecord tokenRecord = tokenDao.getTokenRecord(context, tokenKey);

        if (tokenRecord != null && tokenRecord.isReplenishable(tokenDao, tokenKey)) {

            final TokenData tokenData = tokenDao.getTokenData(tokenKey);

            if (tokenData != null) {

                context.startService(new Intent(context, ReplenishmentCheckService.class));

            }
        }
    }


    /**
     * Unlike most methods here, this one runs no init or root check. The priority reaches the
     * processor only after settingsDao reports a successful save.
     */
    @Override
    public synchronized boolean setCVMPriorityList(final Context context, final CVMPriority
            priority) {

        if (priority == null) {

            throw new InvalidInputException(SDKErrorType.INVALID_INPUT_FIELDS);

        }

        final boolean isSave = settingsDao.saveCvmPriority(priority);

        if (isSave) {
            vcpcsProcessor.applyCvm(priority);
        }

        return isSave;
    }

    /**
     * Returns the stored priority directly, with no init or root check.
     */
    @Override
    public CVMPriority getCvmPriorityList(final Context context) {

        return settingsDao.getCvmPriority();

    }


    /**
     * Returns 1 when no device id is stored and 2 when the stored id equals the new one ignoring
     * case. For example, a stored abc and an incoming ABC give 2, which leads to key rotation. A
     * different stored id throws DEVICE_ID_VALIDATION_EXCEPTION_ALREADY_EXIST.
     */
    private int validateDeviceID(final Context context, final String deviceID) {

        ValidatorUtility.validateDeviceID(deviceID);

        String existingDeviceID = null;

        try {
            // getDeviceId throws DeviceIDValidationException when nothing is stored, which is
            // treated here as a first onboarding.
            existingDeviceID = getDeviceId(context);
        } catch (DeviceIDValidationException exception) {
            // no device ID stored yet
        }
        if (existingDeviceID != null && !existingDeviceID.equalsIgnoreCase(deviceID)) {

            throw new InvalidInputException(SDKErrorType.DEVICE_ID_VALIDATION_EXCEPTION_ALREADY_EXIST);

        }


        if (existingDeviceID == null) {

            return 1;

        } else if (!existingDeviceID.equalsIgnoreCase(deviceID)) {

            throw new InvalidInputException(SDKErrorType.DEVICE_ID_VALIDATION_EXCEPTION_INVALID_FORMAT);
        } else {

            return 2;
        }
    }

    /**
     * Decrypts the stored device id bytes in DEFAULT mode and decodes them as UTF-8. When none are
     * stored it throws DOES_NOT_EXIST.
     */
    @Override
    public synchronized String getDeviceId(final Context context) throws DeviceIDValidationException {

        verifyAndCheckSDK(context);

        String deviceIDString;

        byte[] encryptedDeviceId = settingsDao.getDeviceIdBytes();
        if (encryptedDeviceId != null) {
            byte[] deviceIDBytes = cryptoServiceProvider.decrypt(context, encryptedDeviceId, CryptoMode.DEFAULT);

            deviceIDString = new String(deviceIDBytes, StandardCharsets.UTF_8);

            return deviceIDString;

        } else {

            throw new DeviceIDValidationException(SDKErrorType.DEVICE_ID_VALIDATION_EXCEPTION_DOES_NOT_EXIST);

        }
    }

    private void setDeviceId(final Context context, final String deviceId) {
        setDeviceId(context, deviceId, null);
    }

    /**
     * With a secret key the id is encrypted under that explicit key, which key rotation uses with
     * the new DAR key. Otherwise the provider's default encryption is used. The id is encoded as
     * UTF-8, matching getDeviceId.
     */
    private void setDeviceId(final Context context, final String deviceId, final byte[] secretKey) {

        final byte[] deviceIdBytes = deviceId.getBytes(StandardCharsets.UTF_8);

        byte[] encryptedDeviceIdBytes;

        if (secretKey != null) {

            encryptedDeviceIdBytes = cryptoServiceProvider.encryptWithKey(context, deviceIdBytes, secretKey);

        } else {

            encryptedDeviceIdBytes = cryptoServiceProvider.encrypt(context, deviceIdBytes);

        }

        settingsDao.saveDeviceId(encryptedDeviceIdBytes);
    }


    /**
     * The shared guard for public operations: the init state is checked first, then the stored
     * root flag.
     */
    protected void verifyAndCheckSDK(final Context context) {

        verifySDKInstance(context);

        checkForSuperUserAccess(context);
    }

    private void verifySDKInstance(final Context context) {

        if (context == null) {

            throw new InvalidInputException(SDKErrorType.INVALID_INPUT_FOR_APPLICATION_CONTEXT);
        }

        // Each collaborator is checked as well as the flag, so calls after resetCommons fail here
        // rather than with a NullPointerException. replenishmentCheckManager is not part of this
        // check.
        if (!initialized || vcpcsProcessor == null || settingsDao == null ||
                tvlDao == null || tokenDao == null || cryptoServiceProvider == null || dataGroupDao == null) {

            throw new InitializationException(SDKErrorType.SDK_NOT_INITIALIZED);
        }
    }

    /**
     * Storage is reset using the current crypto provider before that provider is nulled, so the
     * order of these steps matters. A null context throws before anything changes.
     */
    protected void resetCommons(final Context context) {

        if (context != null) {

            StorageResetter.create(context, cryptoServiceProvider).reset();

            initialized = false;

            vcpcsProcessor = null;
            settingsDao = null;
            tvlDao = null;
            tokenDao = null;
            cryptoServiceProvider = null;
            replenishmentCheckManager = null;
            dataGroupDao = null;

        } else {

            throw new InvalidInputException(SDKErrorType.INVALID_INPUT_FOR_APPLICATION_CONTEXT);
        }

    }

    private void checkForSuperUserAccess(final Context context) {

        // The flag is only read in this class. When it is true, every guarded call throws
        // RootDetectException.
        final boolean superUserAccessExists = (boolean) UtilityFunctions.retrieveBooleanFromPreference(context, "SUPER_USER_ACCESS_EXISTS");

        if (superUserAccessExists) {

            throw new RootDetectException();

        }

    }

    /**
     * Reports the app's target and minimum SDK levels together with the jar and shared-library
     * versions. This method runs only verifySDKInstance, without the root check, and is not
     * synchronized.
     */
    @Override
    public VisaSDKVersion getVersion(Context context) throws VisaPaymentSDKException {
        verifySDKInstance(context);

        VisaSDKVersion visaSDKVersion;

        // Both values stay "0" when the package lookup fails, because that failure is only logged.
        String targetSDKVersion = "0";
        String minimumSDKVersion = "0";

        try {
            PackageManager packageManager = context.getPackageManager();

            // Package info is looked up through reflection
            PackageInfo info = null;
            try {

                info = (PackageInfo) Class.forName(decodeString(168, false, 33,
                        "",
                        21).intern())
                        .getMethod(decodeString(170, false, 14,
                                "",
                                2).intern(), String.class, int.class)
                        .invoke(
                                packageManager,
                                context.getPackageName(),
                                0);
            } catch (Throwable e) {
                // An invoked method's exception arrives wrapped, so its cause is rethrown when
                // present. Exceptions are then caught by the outer handler and logged, while
                // Errors pass through.
                Throwable cause = e.getCause();
                if (cause != null) {
                    throw sneakyThrow(cause);
                } else {
                    throw sneakyThrow(e);
                }
            }

            if (info != null) {
                targetSDKVersion = String.valueOf(info.applicationInfo.targetSdkVersion);
                // Only reached when the lookup returned package info; otherwise both values keep
                // their "0" defaults.
                minimumSDKVersion = getMinSDKVersion(info);
            }
        } catch (Exception exception) {
            SdkLogger.info(TAG, "Couldn't get targetSDK and minSDK");
        }

        // The jar version strings come from decodeString; only the minimum and target SDK values
        // come from the package lookup above.
        JarVersion jarVersion = new JarVersion(decodeString(152, false, 1,
                "",
                1).intern(),
                decodeString(118, true, 7,
                        "",
                        6).intern(),
                decodeString(147, true, 4,
                        "",
                        1).intern(),
                decodeString(141, true, 9,
                        "",
                        7).intern(),
                minimumSDKVersion,
                targetSDKVersion,
                decodeString(123, true, 10,
                        "",
                        8).intern());

        // The shared-library version is reported by the native crypto provider.
        SharedLibraryVersion sharedLibraryVersion = new SharedLibraryVersion(cryptoServiceProvider.getSharedLibraryVersion(context));

        visaSDKVersion = new VisaSDKVersion();
        visaSDKVersion.setJarVersion(jarVersion);
        visaSDKVersion.setSharedLibraryVersion(sharedLibraryVersion);

        return visaSDKVersion;
    }

    /**
     * Retrieves minSdkVersion; only available from API level 24.
     */
    private String getMinSDKVersion(PackageInfo packageInfo) {
        // minSdkVersion exists on ApplicationInfo only from API 24 (N); on older devices 0 is
        // reported.
        return String.valueOf(Build.VERSION.SDK_INT >= Build.VERSION_CODES.N ? packageInfo.applicationInfo.minSdkVersion : 0);
    }

    //Default context for SDK
    private Context get0x636f6e74657874() {

        // Returns the application context registered through initialize; every context-free
        // overload below uses it.
        return ContextHelper.getApplicationContext();
    }

    /**
     * Holds this object's monitor while calling the synchronized overload; Java allows the same
     * thread to take the lock again.
     */
    @Override
    public synchronized String getTokenStatus(TokenKey tokenKey) {

        return getTokenStatus(this.get0x636f6e74657874(), tokenKey);
    }

    @Override
    public ApduResponse processCommandApdu(byte[] apduBytes, Bundle extras, boolean fromExternalReader) {
        // Each context-free overload below has no checks of its own; the context-taking overload
        // it calls performs any validation.
        return processCommandApdu(get0x636f6e74657874(), apduBytes, extras, fromExternalReader);
    }

    @Override
    public DeviceInfo getDeviceInfo(String base64EncodedPublicKey) {
        return getDeviceInfo(get0x636f6e74657874(), base64EncodedPublicKey);
    }

    @Override
    public void deleteAllTokensLocally() {
        deleteAllTokensLocally(get0x636f6e74657874());
    }

    @Override
    public TokenData getTokenData(TokenKey tokenKey) {
        return getTokenData(get0x636f6e74657874(), tokenKey);
    }

    @Override
    public List<TokenData> getAllTokenData() {
        return getAllTokenData(get0x636f6e74657874());
    }

    @Override
    public void selectCard(TokenKey tokenKey) throws
            TokenInvalidException, CryptoException {
        selectCard(get0x636f6e74657874(), tokenKey);
    }

    @Override
    public boolean deselectCard() {
        return deselectCard(get0x636f6e74657874());
    }

    @Override
    public TokenKey getSelectedCard() {
        return getSelectedCard(get0x636f6e74657874());
    }

    @Override
    public void setPasscode(String passcode) throws
            CryptoException {
        setPasscode(get0x636f6e74657874(), passcode);
    }

    @Override
    public boolean verifyPasscode(String passcode) throws
            CryptoException {
        return verifyPasscode(get0x636f6e74657874(), passcode);
    }

    @Override
    public void setCvmVerificationMode(CvmMode mode) {
        setCvmVerificationMode(get0x636f6e74657874(), mode);
    }

    @Override
    public CvmMode getCvmVerificationMode() {
        return getCvmVerificationMode(get0x636f6e74657874());
    }

    @Override
    public void setCvmVerified(boolean verified) {
        setCvmVerified(get0x636f6e74657874(), verified);
    }

    @Override
    public boolean isCvmVerified() {
        return isCvmVerified(get0x636f6e74657874());
    }

    @Override
    public boolean tokensExist() {
        return tokensExist(get0x636f6e74657874());
    }

    @Override
    public void setMaxTvlRecords(int count) {
        setMaxTvlRecords(get0x636f6e74657874(), count);
    }

    @Override
    public int getMaxTvlRecords() {
        return getMaxTvlRecords(get0x636f6e74657874());
    }

    @Override
    public List<TvlEntry> getTvlLog(TokenKey tokenKey) {
        return getTvlLog(get0x636f6e74657874(), tokenKey);
    }

    @Override
    public boolean processTransactionComplete(TokenKey tokenKey) throws
            CryptoException {
        return processTransactionComplete(get0x636f6e74657874(), tokenKey);
    }

    @Override
    public EnrollDeviceCerts getCerts() throws
            CryptoException {
        return getCerts(get0x636f6e74657874());
    }

    @Override
    public String getEnrollPANTemplate() {
        return getEnrollPANTemplate(get0x636f6e74657874());
    }

    @Override
    public ProvisionAckRequest constructProvisionAck(TokenKey tokenKey) {
        return constructProvisionAck(get0x636f6e74657874(), tokenKey);
    }

    @Override
    public ProvisionAckRequest constructProvisionAck(TokenKey tokenKey, boolean flag) {
        return constructProvisionAck(get0x636f6e74657874(), tokenKey, flag);
    }

    @Override
    public TokenKey storeProvisionedToken(ProvisionResponse provisionResponse, String value) throws
            TokenInvalidException, CryptoException {
        return storeProvisionedToken(get0x636f6e74657874(), provisionResponse, value);
    }

    @Override
    public ReplenishRequest constructReplenishRequest(TokenKey tokenKey) throws
            TokenInvalidException, CryptoException {
        return constructReplenishRequest(get0x636f6e74657874(), tokenKey);
    }

    @Override
    public ReplenishAckRequest constructReplenishAcknowledgementRequest(TokenKey tokenKey) throws
            TokenInvalidException,
            CryptoException {
        return constructReplenishAcknowledgementRequest(get0x636f6e74657874(), tokenKey);
    }

    @Override
    public LcmTokenRequest constructLcmRequest(LcmParams lcmParams) throws
            TokenInvalidException {
        return constructLcmRequest(get0x636f6e74657874(), lcmParams);
    }

    @Override
    public boolean updateTokenStatus(TokenKey tokenKey, TokenStatus tokenStatus) throws
            TokenInvalidException {
        return updateTokenStatus(get0x636f6e74657874(), tokenKey, tokenStatus);
    }

    @Override
    public boolean updateCardMetaData(CardMetadataUpdateResponse
                                              cardMetadataUpdateResponse) {
        return updateCardMetaData(get0x636f6e74657874(), cardMetadataUpdateResponse);
    }

    @Override
    public TokenKey getTokenKeyForProvisionedToken(String provisionedTokenId) {
        return getTokenKeyForProvisionedToken(get0x636f6e74657874(), provisionedTokenId);
    }

    @Override
    public String getDeviceId() throws
            DeviceIDValidationException {
        return getDeviceId(get0x636f6e74657874());
    }

    @Override
    public byte[] getSignature(String data) {
        return getSignature(get0x636f6e74657874(), data);
    }

    @Override
    public PaymentDataRequest constructPaymentDataRequest(TokenKey tokenKey, String encryptionMetaData,
                                                          String clientPaymentDataID, String transactionType) throws TokenInvalidException {
        return constructPaymentDataRequest(get0x636f6e74657874(), tokenKey, encryptionMetaData, clientPaymentDataID, transactionType);
    }

    @Override
    public void processInAppTransactionComplete(TokenKey tokenKey, String keyId, boolean isGoogleChangePin) throws TokenInvalidException {

        processInAppTransactionComplete(get0x636f6e74657874(), tokenKey, keyId, isGoogleChangePin);

    }

    @Override
    public void onBoardDevicePerso(EncDevicePersoData encDevicePersoData) throws
            VisaPaymentSDKException {
        onBoardDevicePerso(get0x636f6e74657874(), encDevicePersoData);
    }

    @Override
    public void processODAReplenishResponse(TokenKey tokenKey, ReplenishODAResponse
            replenishODAResponse) throws TokenInvalidException, VisaPaymentSDKException {
        processODAReplenishResponse(get0x636f6e74657874(), tokenKey, replenishODAResponse);
    }

    @Override
    public long getODAExpirationTime(TokenKey tokenKey) throws
            TokenInvalidException, VisaPaymentSDKException {
        return getODAExpirationTime(get0x636f6e74657874(), tokenKey);
    }

    @Override
    public void processRepersoTokenResponse(TokenKey tokenKey, RepersoTokenResponse
            repersoTokenResponse) throws TokenInvalidException, VisaPaymentSDKException {
        processRepersoTokenResponse(get0x636f6e74657874(), tokenKey, repersoTokenResponse);
    }

    @Override
    public boolean setCVMPriorityList(CVMPriority priority) throws
            VisaPaymentSDKException {
        return setCVMPriorityList(get0x636f6e74657874(), priority);
    }

    @Override
    public CVMPriority getCvmPriorityList() {
        return getCvmPriorityList(get0x636f6e74657874());
    }

    @Override
    public boolean processReplenishmentResponse(TokenKey tokenKey, TokenInfo tokenInfo) throws
            TokenInvalidException, CryptoException {
        return processReplenishmentResponse(get0x636f6e74657874(), tokenKey, tokenInfo);
    }

    @Override
    public synchronized void setCheckStatusPeriod(long period) {
        setCheckStatusPeriod(get0x636f6e74657874(), period);
    }

    @Override
    public List<TokenKey> getListOfTokensForReplenishment(final Context context) {

        // Delegates to the public variant, which returns the list as an ArrayList.
        return getListOfTokensForReplenishment_2(context);
    }

    @Override
    public List<TokenKey> getListOfODATokensForReplenishment(final Context context) {

        return getListOfODATokensForReplenishment_2(context);
    }

    /**
     * Runs the init and root checks, then asks the replenishment manager for tokens whose ODA data
     * needs replenishing.
     */
    public ArrayList<TokenKey> getListOfODATokensForReplenishment_2(final Context context) {
        verifyAndCheckSDK(context);

        return replenishmentCheckManager.getListOfODATokensForReplenishment();
    }

    /**
     * Same guard as the ODA variant; this list takes the context for the manager's own checks.
     */
    public ArrayList<TokenKey> getListOfTokensForReplenishment_2(final Context context) {
        verifyAndCheckSDK(context);

        return replenishmentCheckManager.getListOfTokensForReplenishment(context);
    }

    //--MPQR implementations--

    @Override
    public MerchantQR[] decodeMpqrCode(String mpqrCode) throws VisaPaymentMPQRException {
        // Each QR call builds a new MpqrProcessorImpl and uses no SDK state or init check, so it
        // works before initialize.
        return new MpqrProcessorImpl().decodeMpqrCode(mpqrCode);
    }


    @Override
    public TokenPaymentRequest constructTokenPaymentRequest(MerchantQR[] merchantQR) throws VisaPaymentMPQRException {
        return new MpqrProcessorImpl().constructTokenPaymentRequest(merchantQR);
    }

    @Override
    public MpqrAmounts calculateAmountAndTip(String tipOption, String tipInfo, String txnAmount) throws VisaPaymentMPQRException {
        return new MpqrProcessorImpl().calculateAmountAndTip(tipOption, tipInfo, txnAmount);
    }

    @Override
    public String findMerchantTagValue(MerchantQR[] merchantQR, String tagId) throws VisaPaymentMPQRException {

        return new MpqrProcessorImpl().findMerchantTagValue(merchantQR, tagId);
    }

    /**
     * Subtracted from every character by decodeString; the static block sets it before any use.
     */
    private static int decodeOffset;

    static {
        initDecodeOffset();
    }

    // Shifts each char by the given offsets, rotates the result and optionally reverses it
    private static String decodeString(int secretOffset, boolean hexDecode, int magicNumber,
                                       String specialText, int materializedSpecialTextSize) {

        char[] encodedChars = specialText != null ? specialText.toCharArray() : null;

        char[] decrypted = new char[magicNumber];

        for (int i = 0; i < magicNumber; i++) {

            decrypted[i] = (char) (encodedChars[i] + secretOffset);
            decrypted[i] -= (decodeOffset);

        }
        if (materializedSpecialTextSize > 0) {
            char[] mat = new char[magicNumber];
            System.arraycopy(decrypted, 0, mat, 0, magicNumber);
            // leftLength is the number of characters after the first k, and they move to the
            // front.
            int leftLength = magicNumber - materializedSpecialTextSize;
            System.arraycopy(mat, 0, decrypted, leftLength, materializedSpecialTextSize);
            System.arraycopy(mat, materializedSpecialTextSize, decrypted, 0, leftLength);
        }
        if (hexDecode) {
            char[] decryptedHex = new char[magicNumber];
            for (int i = 0; i < magicNumber; i++) {
                decryptedHex[i] = decrypted[magicNumber - i - 1];
            }
            decrypted = decryptedHex;
        }
        return new String(decrypted);
    }

    /**
     * Package-private so code in the same package can set the offset again.
     */
    static void initDecodeOffset() {
        decodeOffset = 70;
    }

    // Rethrows any throwable without declaring it
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // The cast to T is erased at run time, so any Throwable, checked or not, is thrown without
        // being declared. The RuntimeException return type lets callers write throw
        // sneakyThrow(...) so the compiler sees the branch end.
        throw (T) thrown;
    }

}
