/*
 * Declares the SDK's public operations: contactless command APDU handling, card selection and CVM
 * state, device personalisation, storage of provisioned tokens and the provision, replenishment
 * and life-cycle requests built around them, passcode and transaction log access, and merchant QR
 * decoding. A TokenKey returned by storeProvisionedToken or getTokenKeyForProvisionedToken is the
 * handle the token methods take. Most operations come in two overloads, with and without a
 * Context. reset, getVersion and the two replenishment list queries exist only with a Context, and
 * the merchant QR helpers exist only without one.
 */
package com.pelvinex.cbp.sdk.facade;

import android.content.Context;
import android.os.Bundle;

import com.pelvinex.cbp.external.aam.ReplenishAckRequest;
import com.pelvinex.cbp.external.aam.ReplenishRequest;
import com.pelvinex.cbp.external.common.CardMetadataUpdateResponse;
import com.pelvinex.cbp.external.common.DeviceInfo;
import com.pelvinex.cbp.external.common.EncDevicePersoData;
import com.pelvinex.cbp.external.common.EnrollDeviceCerts;
import com.pelvinex.cbp.external.common.PaymentDataRequest;
import com.pelvinex.cbp.external.common.ReplenishODAResponse;
import com.pelvinex.cbp.external.common.TokenInfo;
import com.pelvinex.cbp.external.enp.ProvisionAckRequest;
import com.pelvinex.cbp.external.enp.ProvisionResponse;
import com.pelvinex.cbp.external.enp.RepersoTokenResponse;
import com.pelvinex.cbp.external.lcm.LcmTokenRequest;
import com.pelvinex.cbp.external.version.VisaSDKVersion;
import com.pelvinex.cbp.mpqr.facade.MerchantQR;
import com.pelvinex.cbp.mpqr.facade.MpqrAmounts;
import com.pelvinex.cbp.mpqr.facade.TokenPaymentRequest;
import com.pelvinex.cbp.sdk.facade.data.ApduResponse;
import com.pelvinex.cbp.sdk.facade.data.CVMPriority;
import com.pelvinex.cbp.sdk.facade.data.CvmMode;
import com.pelvinex.cbp.sdk.facade.data.LcmParams;
import com.pelvinex.cbp.sdk.facade.data.TokenData;
import com.pelvinex.cbp.sdk.facade.data.TokenKey;
import com.pelvinex.cbp.sdk.facade.data.TokenStatus;
import com.pelvinex.cbp.sdk.facade.data.TvlEntry;

import java.util.List;

/**
 * The payment SDK: device on-boarding, token storage and life cycle, replenishment, contactless
 * payment and merchant QR codes. Methods without a Context use the application context.
 */
public interface VisaPaymentSDK {

    /**
     * The command arrives as raw bytes and the answer comes back as an ApduResponse object.
     */
    ApduResponse processCommandApdu(Context context, byte[] apduBytes, Bundle extras, boolean fromExternalReader);

    ApduResponse processCommandApdu(byte[] apduBytes, Bundle extras, boolean fromExternalReader);

    void selectCard(Context context, TokenKey tokenKey);

    void selectCard(TokenKey tokenKey);

    boolean deselectCard(Context context);

    boolean deselectCard();

    TokenKey getSelectedCard(Context context);

    TokenKey getSelectedCard();

    /**
     * Status is returned as a String here, while updateTokenStatus takes the TokenStatus enum;
     * TokenStatus.getValue gives the string form, as TokenDaoImpl's query for active tokens shows.
     */
    String getTokenStatus(Context context, TokenKey tokenKey);

    String getTokenStatus(TokenKey tokenKey);

    CvmMode getCvmVerificationMode(Context context);

    CvmMode getCvmVerificationMode();

    void setCvmVerificationMode(Context context, CvmMode mode);

    void setCvmVerificationMode(CvmMode mode);

    boolean isCvmVerified(Context context);

    boolean isCvmVerified();

    void setCvmVerified(Context context, boolean verified);

    void setCvmVerified(boolean verified);

    boolean processTransactionComplete(Context context, TokenKey tokenKey);

    boolean processTransactionComplete(TokenKey tokenKey);

    boolean tokensExist(Context context);

    boolean tokensExist();

    void setMaxTvlRecords(Context context, int count);

    void setMaxTvlRecords(int count);

    int getMaxTvlRecords(Context context);

    int getMaxTvlRecords();

    void setCheckStatusPeriod(Context context, long period);

    void setCheckStatusPeriod(long period);

    void onBoardDevicePerso(Context context, EncDevicePersoData encDevicePersoData);

    void onBoardDevicePerso(EncDevicePersoData encDevicePersoData);

    PaymentDataRequest constructPaymentDataRequest(Context context, TokenKey tokenKey, String encryptionMetaData,
                                                   String clientPaymentDataID, String transactionType);

    PaymentDataRequest constructPaymentDataRequest(TokenKey tokenKey, String encryptionMetaData,
                                                   String clientPaymentDataID, String transactionType);

    void processInAppTransactionComplete(Context context, TokenKey tokenKey, String keyId, boolean isGoogleChangePin);

    void processInAppTransactionComplete(TokenKey tokenKey, String keyId, boolean isGoogleChangePin);

    /**
     * The priority is passed as a single CVMPriority value. SettingsDaoImpl stores such a value
     * under its constant name and returns null when none was saved.
     */
    boolean setCVMPriorityList(Context context, CVMPriority priority);

    boolean setCVMPriorityList(CVMPriority priority);

    CVMPriority getCvmPriorityList(Context context);

    CVMPriority getCvmPriorityList();

    /**
     * The device id is returned as a String, while SettingsDao keeps it as a byte array named
     * encryptedDeviceId.
     */
    String getDeviceId(Context context);

    String getDeviceId();

    VisaSDKVersion getVersion(Context context);

    DeviceInfo getDeviceInfo(String base64EncodedPublicKey);

    void deleteAllTokensLocally();

    /**
     * TokenData carries the token key, last4 and status, as TokenDaoImpl builds it.
     */
    TokenData getTokenData(TokenKey tokenKey);

    List<TokenData> getAllTokenData();

    List<TokenData> getAllTokenData(Context context);

    /**
     * The passcode is passed as a plain String and verifyPasscode answers with a boolean;
     * SettingsDao keeps a byte array named passcodeHash.
     */
    void setPasscode(String passcode);

    boolean verifyPasscode(String passcode);

    /**
     * The log comes back as a List of TvlEntry; TvlDao returns such lists oldest first.
     */
    List<TvlEntry> getTvlLog(TokenKey tokenKey);

    EnrollDeviceCerts getCerts();

    String getEnrollPANTemplate();

    ProvisionAckRequest constructProvisionAck(TokenKey tokenKey);

    /**
     * This overload adds a boolean success flag that the one-argument form does not take.
     */
    ProvisionAckRequest constructProvisionAck(TokenKey tokenKey, boolean success);

    /**
     * The returned TokenKey is the handle for this token in the other token methods.
     */
    TokenKey storeProvisionedToken(ProvisionResponse provisionResponse, String enrollmentId);

    ReplenishRequest constructReplenishRequest(TokenKey tokenKey);

    ReplenishAckRequest constructReplenishAcknowledgementRequest(TokenKey tokenKey);

    LcmTokenRequest constructLcmRequest(LcmParams lcmParams);

    boolean updateTokenStatus(TokenKey tokenKey, TokenStatus tokenStatus);

    boolean updateCardMetaData(CardMetadataUpdateResponse cardMetadataUpdateResponse);

    /**
     * Maps a provisioned token id back to its TokenKey; the storage lookup
     * TokenDao.getTokenKeyForProvisionedTokenId returns null when no token has that id.
     */
    TokenKey getTokenKeyForProvisionedToken(String provisionedTokenId);

    /**
     * The signature is returned as raw bytes over the given string; TokenDao documents its
     * encrypted limited-use key as the one used for signatures.
     */
    byte[] getSignature(String data);

    void processODAReplenishResponse(TokenKey tokenKey, ReplenishODAResponse replenishODAResponse);

    /**
     * The expiry is a long; TokenDao.getOdaExpTS uses -1 for a token without ODA data.
     */
    long getODAExpirationTime(TokenKey tokenKey);

    void processRepersoTokenResponse(TokenKey tokenKey, RepersoTokenResponse repersoTokenResponse);

    boolean processReplenishmentResponse(TokenKey tokenKey, TokenInfo tokenInfo);

    /**
     * Returns bare TokenKey handles rather than TokenData, so a caller needs getTokenData for
     * status or last4.
     */
    List<TokenKey> getListOfTokensForReplenishment(Context context);

    List<TokenKey> getListOfODATokensForReplenishment(Context context);

    /** Wipes all the SDK stored; it must be initialized again before further use. */
    void reset(Context context);

    /**
     * decodeMpqrCode produces the MerchantQR array that constructTokenPaymentRequest and
     * findMerchantTagValue take.
     */
    MerchantQR[] decodeMpqrCode(String mpqrCode);

    TokenPaymentRequest constructTokenPaymentRequest(MerchantQR[] merchantQR);

    /**
     * The amount and tip inputs are all strings, and the result comes back as one MpqrAmounts
     * object.
     */
    MpqrAmounts calculateAmountAndTip(String tipOption, String tipInfo, String txnAmount);

    String findMerchantTagValue(MerchantQR[] merchantQR, String tagId);

    // Context-taking forms of the methods above, which the implementation supplies.

    DeviceInfo getDeviceInfo(Context context, String base64EncodedPublicKey);

    /**
     * Takes no token argument; at the storage level, TokenDao.deleteAllTokens clears the tokens,
     * tvl and data_groups tables.
     */
    void deleteAllTokensLocally(Context context);

    TokenData getTokenData(Context context, TokenKey tokenKey);

    void setPasscode(Context context, String passcode);

    boolean verifyPasscode(Context context, String passcode);

    List<TvlEntry> getTvlLog(Context context, TokenKey tokenKey);

    EnrollDeviceCerts getCerts(Context context);

    String getEnrollPANTemplate(Context context);

    ProvisionAckRequest constructProvisionAck(Context context, TokenKey tokenKey);

    ProvisionAckRequest constructProvisionAck(Context context, TokenKey tokenKey, boolean success);

    TokenKey storeProvisionedToken(Context context, ProvisionResponse provisionResponse, String enrollmentId);

    ReplenishRequest constructReplenishRequest(Context context, TokenKey tokenKey);

    ReplenishAckRequest constructReplenishAcknowledgementRequest(Context context, TokenKey tokenKey);

    LcmTokenRequest constructLcmRequest(Context context, LcmParams lcmParams);

    boolean updateTokenStatus(Context context, TokenKey tokenKey, TokenStatus tokenStatus);

    boolean updateCardMetaData(Context context, CardMetadataUpdateResponse cardMetadataUpdateResponse);

    TokenKey getTokenKeyForProvisionedToken(Context context, String provisionedTokenId);

    byte[] getSignature(Context context, String data);

    void processODAReplenishResponse(Context context, TokenKey tokenKey, ReplenishODAResponse replenishODAResponse);

    long getODAExpirationTime(Context context, TokenKey tokenKey);

    void processRepersoTokenResponse(Context context, TokenKey tokenKey, RepersoTokenResponse repersoTokenResponse);

    boolean processReplenishmentResponse(Context context, TokenKey tokenKey, TokenInfo tokenInfo);
}
