package com.pelvinex.cbp.sdk.data.dao;

import android.content.Context;

import com.pelvinex.cbp.external.common.TokenInfo;
import com.pelvinex.cbp.sdk.data.dao.entity.TokenDataItem;
import com.pelvinex.cbp.sdk.data.dao.entity.TokenRecord;
import com.pelvinex.cbp.sdk.facade.data.TokenData;
import com.pelvinex.cbp.sdk.facade.data.TokenKey;
import com.pelvinex.cbp.sdk.keys.TokenKeyMaterial;

import java.util.List;

public interface TokenDao {

    /** Milliseconds until the first key of an active token expires; 0 when none will. */
    long getReplenishInterval();

    boolean hasToken(TokenKey tokenKey);

    /** Null for an unknown token. */
    String getTokenStatusString(TokenKey tokenKey);

    TokenRecord getTokenRecord(Context context, TokenKey tokenKey);

    /** Null for an unknown token. */
    TokenData getTokenData(TokenKey tokenKey);

    List<TokenDataItem> listTokens();

    List<TokenData> getAllTokenData();

    void beginTransaction();

    void commitTransaction();

    void endTransaction();

    TokenKeyMaterial getTokenKeyMaterial(TokenKey tokenKey);

    /** The limited-use key under DAR, used for signatures. */
    byte[] getEncryptedKeyBytes(TokenKey tokenKey);

    void updateTokenKeys(TokenKey tokenKey, TokenKeyMaterial keyMaterial, byte[] encryptedKeyBytes);

    TokenDataItem getTokenDataItem(TokenKey tokenKey);

    TokenInfo.DynParams getDynParams(Context context, TokenKey tokenKey);

    /** Null when the token has none. */
    String getOdaData(TokenKey tokenKey);

    void updateAtc(Context context, TokenKey tokenKey, int atc);

    TokenKey insertToken(String provisionedTokenId, String enrollmentId, String status, TokenInfo tokenInfo,
                         TokenKeyMaterial keyMaterial, byte[] encryptedKeyBytes);

    /** Replaces the token's data (not its keys and dynamic parameters). */
    void updateTokenInfo(TokenKey tokenKey, TokenInfo tokenInfo);

    /** New dynamic parameters; the payments made so far no longer count against them. */
    void updateDynParams(TokenKey tokenKey, TokenInfo.DynParams dynParams);

    void updateTokenStatus(TokenKey tokenKey, String status);

    void updateOdaData(TokenKey tokenKey, byte[] encryptedOdaData, long odaExpTS);

    /** -1 when the token has no ODA data. */
    long getOdaExpTS(TokenKey tokenKey);

    /** Null when not found. */
    TokenKey getTokenKeyForProvisionedTokenId(String provisionedTokenId);

    void deleteAllTokens();
}
