/*
 * Implements the app-facing payment SDK as one process-wide instance built on VisaSdkBase, whose
 * token, settings, TVL and crypto helpers it drives. Most public methods first call
 * verifyAndCheckSDK, then requireToken when a TokenKey is passed, and only then read or write
 * through tokenDao. Provisioning and replenishment share one key path. limitedUseKey decodes the
 * 16-byte key from the dynamic params, and the key is stored twice: SDAR-encrypted as key A, and
 * provider-encrypted as the copy that sign later decrypts to HMAC request bodies. reloadIfSelected
 * reprocesses the selected card after its data changes, and instance methods synchronize on the
 * single instance, so two of them never run at once.
 */
package com.pelvinex.cbp.sdk.facade;

import android.content.Context;
import android.os.Build;
import android.provider.Settings;

import com.google.gson.Gson;
import com.pelvinex.cbp.external.aam.ReplenishAckRequest;
import com.pelvinex.cbp.external.aam.ReplenishRequest;
import com.pelvinex.cbp.external.common.Base64Url;
import com.pelvinex.cbp.external.common.CardMetadataUpdateResponse;
import com.pelvinex.cbp.external.common.DeviceInfo;
import com.pelvinex.cbp.external.common.EnrollDeviceCerts;
import com.pelvinex.cbp.external.common.NullAndLengthValidator;
import com.pelvinex.cbp.external.common.ReplenishODAResponse;
import com.pelvinex.cbp.external.common.TokenInfo;
import com.pelvinex.cbp.external.enp.ProvisionAckRequest;
import com.pelvinex.cbp.external.enp.ProvisionResponse;
import com.pelvinex.cbp.external.enp.RepersoTokenResponse;
import com.pelvinex.cbp.external.lcm.LcmTokenRequest;
import com.pelvinex.cbp.sdk.VisaSdkBase;
import com.pelvinex.cbp.sdk.crypto.CryptoKeyIds;
import com.pelvinex.cbp.sdk.crypto.CryptoMode;
import com.pelvinex.cbp.sdk.data.dao.entity.TokenRecord;
import com.pelvinex.cbp.sdk.facade.data.LcmParams;
import com.pelvinex.cbp.sdk.facade.data.Token;
import com.pelvinex.cbp.sdk.facade.data.TokenData;
import com.pelvinex.cbp.sdk.facade.data.TokenKey;
import com.pelvinex.cbp.sdk.facade.data.TokenStatus;
import com.pelvinex.cbp.sdk.facade.data.TvlEntry;
import com.pelvinex.cbp.sdk.facade.error.SDKErrorType;
import com.pelvinex.cbp.sdk.facade.exception.InvalidInputException;
import com.pelvinex.cbp.sdk.facade.exception.InvalidTokenStateException;
import com.pelvinex.cbp.sdk.facade.exception.TokenInvalidException;
import com.pelvinex.cbp.sdk.facade.exception.TokenKeyInvalidException;
import com.pelvinex.cbp.sdk.facade.util.StoreAndRetrieveKeys;
import com.pelvinex.cbp.sdk.keys.TokenKeyMaterial;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.crypto.Mac;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.PBEKeySpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * The SDK as the app gets it: {@link VisaSdkBase} with the token storage, life cycle and
 * replenishment it leaves to a subclass.
 */
public class VisaPaymentSDKImpl extends VisaSdkBase {

    /**
     * The single instance: created by the first initialize call and reused by every later one, so
     * getInstance keeps returning the same object.
     */
    private static VisaPaymentSDKImpl instance;
    /**
     * Byte length of the random salt at the front of the stored passcode record. verifyPasscode
     * splits the record at this offset, so changing it makes passcodes saved under the old length
     * fail to verify.
     */
    private static final int PASSCODE_SALT_LENGTH = 16;

    /**
     * One Gson instance serves the token JSON, the TVL entry strings and the metadata merge.
     */
    private final Gson gson = new Gson();

    /**
     * Private, so initialize is the only way the instance is created.
     */
    private VisaPaymentSDKImpl() {
    }

    /**
     * The base class is initialized on every call, but the instance is created only once. init
     * runs only while the instance reports itself uninitialized, so repeated calls, such as the
     * one from the replenishment check service, do not run it again. init receives the application
     * context, not the context passed in.
     */
    public static synchronized void initialize(Context context) {
        VisaSdkBase.initialize(context);
        if (instance == null) {
            instance = new VisaPaymentSDKImpl();
        }
        if (!instance.initialized) {
            instance.init(context.getApplicationContext());
        }
    }

    /** Null until {@link #initialize(Context)} ran. */
    public static synchronized VisaPaymentSDK getInstance() {
        return instance;
    }

    @Override
    public synchronized void reset(Context context) {
        // The whole reset is handed to resetCommons in the base class.
        resetCommons(context);
    }

    @Override
    public synchronized DeviceInfo getDeviceInfo(Context context, String base64EncodedPublicKey) {
        verifyAndCheckSDK(context);
        String androidId = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
        // The device id is derived rather than the raw ANDROID_ID: it is SHA-256 over ANDROID_ID,
        // a '|' separator and the caller's public key string. The same device therefore yields a
        // different id for each public key.
        byte[] digest = sha256((androidId + "|" + base64EncodedPublicKey).getBytes(StandardCharsets.UTF_8));
        // Only the first 18 of the digest's 32 bytes are encoded into the id field.
        return new DeviceInfo("ANDROID", Build.VERSION.RELEASE, Build.ID, "PHONE", "DERIVED", Build.BRAND,
                Build.MODEL, Build.DEVICE, Base64Url.bs64Encode(Arrays.copyOf(digest, 18)), null);
    }

    @Override
    public synchronized void deleteAllTokensLocally(Context context) {
        verifyAndCheckSDK(context);
        // Deletes every stored token and then clears the selection, so the selected key no longer
        // points at a removed row.
        tokenDao.deleteAllTokens();
        deselectCard(context);
    }

    @Override
    public synchronized TokenData getTokenData(Context context, TokenKey tokenKey) {
        verifyAndCheckSDK(context);
        // Rejects a missing, non-positive or unknown key before the DAO lookup runs.
        requireToken(tokenKey);
        return tokenDao.getTokenData(tokenKey);
    }

    @Override
    public synchronized List<TokenData> getAllTokenData(Context context) {
        verifyAndCheckSDK(context);
        return tokenDao.getAllTokenData();
    }

    @Override
    public synchronized void setPasscode(Context context, String passcode) {
        verifyAndCheckSDK(context);
        // matches demands the whole string to be 4 to 12 digits; Java's \d covers only 0-9 by
        // default. A null passcode is refused here instead of failing later inside the hash.
        if (passcode == null || !passcode.matches("\\d{4,12}")) {
            throw new InvalidInputException(SDKErrorType.INVALID_INPUT_EXCEPTION_CUSTOM_MSG, "Passcode must hold 4 to 12 digits");
        }
        // Kept as a random salt followed by the passcode's PBKDF2 hash under that salt
        byte[] salt = new byte[PASSCODE_SALT_LENGTH];
        // A fresh salt on each call means setting the same passcode twice stores different bytes.
        new SecureRandom().nextBytes(salt);
        byte[] hash = passcodeHash(passcode, salt);
        // copyOf pads the 16-byte salt out to 48 bytes (16 + the 32-byte hash), and arraycopy then
        // fills bytes 16 to 47 with the hash.
        byte[] stored = Arrays.copyOf(salt, salt.length + hash.length);
        System.arraycopy(hash, 0, stored, salt.length, hash.length);
        settingsDao.savePasscode(stored);
    }

    @Override
    public synchronized boolean verifyPasscode(Context context, String passcode) {
        verifyAndCheckSDK(context);
        byte[] stored = settingsDao.getPasscode();
        // Re-derives the hash using the first 16 stored bytes as salt and compares it with the
        // remaining bytes through MessageDigest.isEqual, which takes time independent of where the
        // bytes differ. The result is false when no passcode is stored or the input is null.
        return stored != null && passcode != null
                && MessageDigest.isEqual(Arrays.copyOfRange(stored, PASSCODE_SALT_LENGTH, stored.length),
                        passcodeHash(passcode, Arrays.copyOf(stored, PASSCODE_SALT_LENGTH)));
    }

    @Override
    public synchronized List<TvlEntry> getTvlLog(Context context, TokenKey tokenKey) {
        verifyAndCheckSDK(context);
        requireToken(tokenKey);
        return tvlDao.getTvlEntries(tokenKey);
    }

    @Override
    public synchronized EnrollDeviceCerts getCerts(Context context) {
        verifyAndCheckSDK(context);
        // The encryption certificate is always read. The signing certificate is included only when
        // a file of that name exists in the app's files directory, and is null otherwise.
        File signCert = new File(context.getFilesDir(), "issuer_sign_cert");
        return new EnrollDeviceCerts(
                Base64Url.bs64Encode(new StoreAndRetrieveKeys(context, "issuer_enc_cert").readFileToBytes()),
                signCert.exists() ? Base64Url.bs64Encode(new StoreAndRetrieveKeys(context, "issuer_sign_cert").readFileToBytes()) : null);
    }

    /** The enroll-PAN request body to fill in, naming this device. */
    @Override
    public synchronized String getEnrollPANTemplate(Context context) {
        // The device id goes through Gson so quotes and other special characters are escaped into
        // a valid JSON string, and a null id becomes the JSON literal null. encPaymentInstrument
        // is left empty for the caller to fill.
        return "{\"clientDeviceID\":" + gson.toJson(getDeviceId(context)) + ",\"encPaymentInstrument\":\"\"}";
    }

    @Override
    public synchronized ProvisionAckRequest constructProvisionAck(Context context, TokenKey tokenKey) {
        // The short form always reports success.
        return constructProvisionAck(context, tokenKey, true);
    }

    @Override
    public synchronized ProvisionAckRequest constructProvisionAck(Context context, TokenKey tokenKey, boolean success) {
        verifyAndCheckSDK(context);
        requireToken(tokenKey);
        String api = tokenDao.getTokenRecord(context, tokenKey).getApi();
        // Both outcomes carry the token's stored api value; only a failure gets an error text.
        return success ? new ProvisionAckRequest(api, "SUCCESS", null)
                : new ProvisionAckRequest(api, "FAILURE", "Token could not be stored");
    }

    /**
     * Stores a provisioned token: the token number under the DAR key, its limited-use key under the
     * SDAR key (for payments) and the DAR key (for signatures).
     */
    @Override
    public synchronized TokenKey storeProvisionedToken(Context context, ProvisionResponse provisionResponse,
                                                       String enrollmentId) {
        verifyAndCheckSDK(context);
        // Annotated fields are checked before anything is read from the response.
        NullAndLengthValidator.processAnnotations(provisionResponse);
        TokenInfo tokenInfo = provisionResponse.getTokenInfo();
        // The key is decoded and length-checked before any encryption or insert, so an invalid key
        // leaves nothing stored.
        byte[] limitedUseKey = limitedUseKey(tokenInfo.getHceData().getDynParams());
        // Key B holds the token number serialized as a JSON object with a single token field,
        // encrypted by the crypto provider.
        byte[] keyB = cryptoServiceProvider.encrypt(context, gson.toJson(new Token(tokenInfo.getToken())).getBytes(StandardCharsets.UTF_8));
        // A response without a status is stored as ACTIVE.
        String status = tokenInfo.getTokenStatus() != null ? tokenInfo.getTokenStatus() : TokenStatus.ACTIVE.getValue();
        // Key A is the SDAR-encrypted limited-use key and the third key slot stays null. The last
        // argument is the provider-encrypted copy of the same key, which sign decrypts to compute
        // HMACs.
        return tokenDao.insertToken(provisionResponse.getVProvisionedTokenID(), enrollmentId, status, tokenInfo,
                new TokenKeyMaterial(sdarEncrypt(context, limitedUseKey), keyB, null),
                cryptoServiceProvider.encrypt(context, limitedUseKey));
    }

    /**
     * The token's key set (api, sc) and its transaction log, signed with its limited-use key.
     */
    @Override
    public synchronized ReplenishRequest constructReplenishRequest(Context context, TokenKey tokenKey) {
        verifyAndCheckSDK(context);
        requireToken(tokenKey);
        TokenRecord record = tokenDao.getTokenRecord(context, tokenKey);
        List<String> tvl = new ArrayList<>();
        // Each TVL entry becomes its own JSON string, kept in the order tvlDao returns them.
        for (TvlEntry entry : tvlDao.getTvlEntries(tokenKey)) {
            tvl.add(gson.toJson(entry));
        }
        // The MAC input joins api, sc and the entry strings with '|'. For api "A1", sc 3 and two
        // entries it is "A1|3|{…}|{…}"; with no entries String.join gives "", so the input is
        // "A1|3|" with a trailing separator.
        String mac = sign(context, tokenKey, record.getApi() + "|" + record.getSc() + "|" + String.join("|", tvl));
        // The request body carries the same api, sc and entry list that were signed.
        return new ReplenishRequest(new ReplenishRequest.Signature(mac), null, new TokenInfo(
                new TokenInfo.HceData(new TokenInfo.DynParams(record.getApi(), record.getSc(), null, null, tvl))));
    }

    @Override
    public synchronized ReplenishAckRequest constructReplenishAcknowledgementRequest(Context context, TokenKey tokenKey) {
        verifyAndCheckSDK(context);
        requireToken(tokenKey);
        TokenRecord record = tokenDao.getTokenRecord(context, tokenKey);
        // The acknowledgement carries only api and sc, with no log and no signature.
        return new ReplenishAckRequest(new TokenInfo(
                new TokenInfo.HceData(new TokenInfo.DynParams(record.getApi(), record.getSc(), null, null, null))));
    }

    /** Takes a new key set for the token; the payments made so far no longer count against it. */
    @Override
    public synchronized boolean processReplenishmentResponse(Context context, TokenKey tokenKey, TokenInfo tokenInfo) {
        verifyAndCheckSDK(context);
        requireToken(tokenKey);
        // Missing token info or HCE data is reported as an input error before the dyn params are
        // read.
        if (tokenInfo == null || tokenInfo.getHceData() == null) {
            throw new InvalidInputException(SDKErrorType.INVALID_INPUT_FIELDS);
        }
        TokenInfo.DynParams dynParams = tokenInfo.getHceData().getDynParams();
        NullAndLengthValidator.processAnnotations(dynParams);
        // A deleted token gets no new keys; false tells the caller nothing was stored.
        if (TokenStatus.DELETED.getValue().equals(tokenDao.getTokenStatusString(tokenKey))) {
            return false;
        }
        // The key is decoded before the transaction starts, so a bad key throws while the stored
        // keys are still untouched.
        byte[] limitedUseKey = limitedUseKey(dynParams);
        TokenKeyMaterial keyMaterial = tokenDao.getTokenKeyMaterial(tokenKey);
        // Only key A is replaced; key B, which holds the token number, is written back as it was
        // read.
        keyMaterial.setKeyA(sdarEncrypt(context, limitedUseKey));
        // Keys and dyn params are written inside one DAO transaction. commitTransaction is reached
        // only if both updates return, and endTransaction in the finally block runs either way.
        tokenDao.beginTransaction();
        try {
            tokenDao.updateTokenKeys(tokenKey, keyMaterial, cryptoServiceProvider.encrypt(context, limitedUseKey));
            tokenDao.updateDynParams(tokenKey, dynParams);
            tokenDao.commitTransaction();
        } finally {
            tokenDao.endTransaction();
        }
        // If this token is the selected card, its token info is processed again after the commit.
        reloadIfSelected(context, tokenKey);
        return true;
    }

    @Override
    public synchronized LcmTokenRequest constructLcmRequest(Context context, LcmParams lcmParams) {
        verifyAndCheckSDK(context);
        TokenKey tokenKey = lcmParams.getTokenKey();
        requireToken(tokenKey);
        String provisionedId = tokenDao.getTokenDataItem(tokenKey).getVProvisionedTokenId();
        String operation = lcmParams.getOperation().getValue();
        // The signed string is provisioned id, operation value and reason code joined by '|', for
        // example "v12|SUSPENDED|R1". A null reason code appears as "null" in that string.
        return new LcmTokenRequest(provisionedId, operation, lcmParams.getReasonCode(),
                sign(context, tokenKey, provisionedId + "|" + operation + "|" + lcmParams.getReasonCode()));
    }

    /**
     * SUSPENDED and DELETED take the token out of payment (and deselect it); RESUME makes a
     * suspended token active again. A deleted token stays listed with its status.
     */
    @Override
    public synchronized boolean updateTokenStatus(Context context, TokenKey tokenKey, TokenStatus tokenStatus) {
        verifyAndCheckSDK(context);
        requireToken(tokenKey);
        // Read before the argument checks; requireToken has already ensured the row exists.
        String current = tokenDao.getTokenStatusString(tokenKey);
        // NOT_FOUND can never be set as a status.
        if (tokenStatus == null || tokenStatus == TokenStatus.NOT_FOUND) {
            throw new InvalidInputException(SDKErrorType.INVALID_INPUT_FIELDS);
        }
        // A deleted token may only be set to DELETED again; any other target throws.
        if (TokenStatus.DELETED.getValue().equals(current) && tokenStatus != TokenStatus.DELETED) {
            throw new InvalidTokenStateException(SDKErrorType.INVALID_TOKEN_STATE_EXCEPTION);
        }
        // RESUME and ACTIVE both store "ACTIVE", so RESUME is never written as a value. For
        // example, SUSPENDED followed by RESUME leaves "ACTIVE" stored.
        boolean resume = tokenStatus == TokenStatus.RESUME || tokenStatus == TokenStatus.ACTIVE;
        tokenDao.updateTokenStatus(tokenKey, resume ? TokenStatus.ACTIVE.getValue() : tokenStatus.getValue());
        // The remaining targets, SUSPENDED and DELETED, clear the selection when this token is the
        // selected card.
        if (!resume && tokenKey.equals(settingsDao.getSelectedKey())) {
            deselectCard(context);
        }
        return true;
    }

    @Override
    public synchronized boolean updateCardMetaData(Context context, CardMetadataUpdateResponse response) {
        verifyAndCheckSDK(context);
        NullAndLengthValidator.processAnnotations(response);
        // The token is found by provisioned id; an unknown id returns false instead of throwing.
        TokenKey tokenKey = tokenDao.getTokenKeyForProvisionedTokenId(response.getVProvisionedTokenID());
        if (tokenKey == null) {
            return false;
        }
        // The stored TokenInfo is merged through a JSON tree, so only the named properties are
        // replaced and the other fields are kept as Gson serializes them.
        com.google.gson.JsonObject json = gson.toJsonTree(tokenDao.getTokenDataItem(tokenKey).getTokenInfo()).getAsJsonObject();
        // last4 is always overwritten from the response, while expirationDate is replaced only
        // when the response carries one.
        json.addProperty("last4", response.getLast4());
        if (response.getExpirationDate() != null) {
            json.add("expirationDate", gson.toJsonTree(response.getExpirationDate()));
        }
        tokenDao.updateTokenInfo(tokenKey, gson.fromJson(json, TokenInfo.class));
        reloadIfSelected(context, tokenKey);
        return true;
    }

    @Override
    public synchronized TokenKey getTokenKeyForProvisionedToken(Context context, String provisionedTokenId) {
        verifyAndCheckSDK(context);
        return tokenDao.getTokenKeyForProvisionedTokenId(provisionedTokenId);
    }

    /** HMAC-SHA256 of the data under the device's DAR key. */
    @Override
    public synchronized byte[] getSignature(Context context, String data) {
        verifyAndCheckSDK(context);
        // Unlike sign, this uses the device-wide DAR key instead of a token's own key, and returns
        // the raw MAC bytes unencoded.
        return hmac(cryptoServiceProvider.getStoredKey(context, CryptoKeyIds.DAR), data);
    }

    @Override
    public synchronized void processODAReplenishResponse(Context context, TokenKey tokenKey, ReplenishODAResponse response) {
        verifyAndCheckSDK(context);
        requireToken(tokenKey);
        NullAndLengthValidator.processAnnotations(response);
        // The ODA data is stored SDAR-encrypted, together with the expiry taken from the response.
        tokenDao.updateOdaData(tokenKey, sdarEncrypt(context, response.getOdaData().getBytes(StandardCharsets.UTF_8)),
                response.getOdaExpTS());
    }

    /** Epoch seconds; -1 when the token has no ODA data. */
    @Override
    public synchronized long getODAExpirationTime(Context context, TokenKey tokenKey) {
        verifyAndCheckSDK(context);
        requireToken(tokenKey);
        return tokenDao.getOdaExpTS(tokenKey);
    }

    @Override
    public synchronized void processRepersoTokenResponse(Context context, TokenKey tokenKey, RepersoTokenResponse response) {
        verifyAndCheckSDK(context);
        requireToken(tokenKey);
        NullAndLengthValidator.processAnnotations(response);
        TokenInfo tokenInfo = response.getTokenInfo();
        if (tokenInfo == null || tokenInfo.getHceData() == null) {
            throw new InvalidInputException(SDKErrorType.INVALID_INPUT_FIELDS);
        }
        NullAndLengthValidator.processAnnotations(tokenInfo.getHceData().getDynParams());
        // Called only to validate the new key, so a bad encKeyInfo throws before any write. The
        // decoded key is dropped here and decoded again inside processReplenishmentResponse.
        limitedUseKey(tokenInfo.getHceData().getDynParams());
        // A deleted token is left untouched and the call returns without a result.
        if (TokenStatus.DELETED.getValue().equals(tokenDao.getTokenStatusString(tokenKey))) {
            return;
        }
        TokenKeyMaterial keyMaterial = tokenDao.getTokenKeyMaterial(tokenKey);
        // Key B is replaced with the new token number here; key A is replaced later by
        // processReplenishmentResponse.
        keyMaterial.setKeyB(cryptoServiceProvider.encrypt(context, gson.toJson(new Token(tokenInfo.getToken())).getBytes(StandardCharsets.UTF_8)));
        tokenDao.updateTokenInfo(tokenKey, tokenInfo);
        // The currently stored provider-encrypted key is passed back unchanged, so this update
        // alters only the key material.
        tokenDao.updateTokenKeys(tokenKey, keyMaterial, tokenDao.getEncryptedKeyBytes(tokenKey));
        // Finishes through the replenishment path, which replaces key A and the dyn params and
        // reprocesses the selected card. The writes above run outside that method's transaction.
        processReplenishmentResponse(context, tokenKey, tokenInfo);
    }

    /**
     * Throws TokenKeyInvalidException for a null key or an id of 0 or below, which refuses the -1
     * no-token value. Throws TokenInvalidException when no stored token has that id.
     */
    private void requireToken(TokenKey tokenKey) {
        if (tokenKey == null || tokenKey.getTokenId() <= 0) {
            throw new TokenKeyInvalidException(SDKErrorType.TOKEN_KEY_INVALID_EXCEPTION);
        }
        if (!tokenDao.hasToken(tokenKey)) {
            throw new TokenInvalidException(SDKErrorType.TOKEN_INVALID_EXCEPTION);
        }
    }

    private void reloadIfSelected(Context context, TokenKey tokenKey) {
        // TokenKey.equals compares ids only, so a newly built key with the same id matches the
        // selected one.
        if (tokenKey.equals(settingsDao.getSelectedKey())) {
            preProcessSelectedCardTokenInfo(context, tokenKey);
        }
    }

    /**
     * Returns the decoded encKeyInfo. A null field, an undecodable value and a key of any length
     * other than 16 bytes (a 24-byte key, for example) all end in the same InvalidInputException.
     */
    private static byte[] limitedUseKey(TokenInfo.DynParams dynParams) {
        byte[] key = null;
        try {
            key = dynParams.getEncKeyInfo() != null ? Base64Url.bs64Decode(dynParams.getEncKeyInfo()) : null;
        } catch (IllegalArgumentException e) {
            // not Base64Url: refused below
        }
        if (key == null || key.length != 16) {
            throw new InvalidInputException(SDKErrorType.INVALID_INPUT_EXCEPTION_CUSTOM_MSG, "encKeyInfo must hold a 16-byte key");
        }
        return key;
    }

    private byte[] sdarEncrypt(Context context, byte[] data) {
        // Encrypts with the stored SDAR key through encryptWithKey, unlike the provider's default
        // encrypt, which is used for key B and for the signing copy.
        return cryptoServiceProvider.encryptWithKey(context, data, cryptoServiceProvider.getStoredKey(context, CryptoKeyIds.SDAR));
    }

    private String sign(Context context, TokenKey tokenKey, String data) {
        // Decrypts the token's provider-encrypted limited-use key and returns the
        // Base64Url-encoded HMAC-SHA256 of the data under it.
        byte[] key = cryptoServiceProvider.decrypt(context, tokenDao.getEncryptedKeyBytes(tokenKey), CryptoMode.DEFAULT);
        return Base64Url.bs64Encode(hmac(key, data));
    }

    private static byte[] hmac(byte[] key, String data) {
        try {
            Mac mac = Mac.getInstance("HmacSHA256");
            // A null or empty key makes SecretKeySpec throw, and the catch below turns that into
            // an IllegalStateException.
            mac.init(new SecretKeySpec(key, "HmacSHA256"));
            return mac.doFinal(data.getBytes(StandardCharsets.UTF_8));
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    private static byte[] passcodeHash(String passcode, byte[] salt) {
        try {
            // PBKDF2 with HMAC-SHA256, 100000 iterations and a 256-bit output, so each hash is 32
            // bytes. Changing the iteration count or the length makes every stored passcode fail
            // to verify.
            return SecretKeyFactory.getInstance("PBKDF2WithHmacSHA256")
                    .generateSecret(new PBEKeySpec(passcode.toCharArray(), salt, 100000, 256)).getEncoded();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    private static byte[] sha256(byte[] data) {
        try {
            // Every Java platform must provide SHA-256, so the checked exception is wrapped rather
            // than declared.
            return MessageDigest.getInstance("SHA-256").digest(data);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }
}
