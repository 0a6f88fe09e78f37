/*
 * Scans every stored token through the shared TokenDao and collects the keys of those due for
 * renewal, in two independent checks. The key check leaves the decision to each token's
 * TokenRecord, passing it the DAO and the key. The ODA check compares each active token's expiry
 * with the current time. Both return a new list, which is empty when nothing is due.
 */
package com.pelvinex.cbp.sdk.facade.activeaccountmanagement;

import android.content.Context;

import com.pelvinex.cbp.sdk.data.dao.TokenDao;
import com.pelvinex.cbp.sdk.data.dao.entity.TokenRecord;
import com.pelvinex.cbp.sdk.facade.data.TokenData;
import com.pelvinex.cbp.sdk.facade.data.TokenKey;
import com.pelvinex.cbp.sdk.facade.data.TokenStatus;

import java.util.ArrayList;

/**
 * Finds the tokens whose keys or offline authentication data need renewing.
 */
public class ReplenishmentCheckManager {

    private final TokenDao tokenDao;

    public ReplenishmentCheckManager(TokenDao tokenDao) {
        this.tokenDao = tokenDao;
    }

    /**
     * Results follow the order of getAllTokenData; the context is needed only to load each record.
     */
    public ArrayList<TokenKey> getListOfTokensForReplenishment(Context context) {
        ArrayList<TokenKey> keys = new ArrayList<>();
        for (TokenData tokenData : tokenDao.getAllTokenData()) {
            TokenRecord record = tokenDao.getTokenRecord(context, tokenData.getTokenKey());
            if (record.isReplenishable(tokenDao, tokenData.getTokenKey())) {
                keys.add(tokenData.getTokenKey());
            }
        }
        return keys;
    }

    /** Active tokens whose ODA data has expired. */
    public ArrayList<TokenKey> getListOfODATokensForReplenishment() {
        ArrayList<TokenKey> keys = new ArrayList<>();
        // Current time in epoch seconds, the same unit as the stored ODA expiry.
        long now = System.currentTimeMillis() / 1000;
        for (TokenData tokenData : tokenDao.getAllTokenData()) {
            long expiry = tokenDao.getOdaExpTS(tokenData.getTokenKey());
            // A negative expiry, which getODAExpirationTime documents as no ODA data, is skipped,
            // and an expiry equal to now already counts as expired. With now = 1000, an expiry of
            // 1000 is listed and one of 1001 is not.
            if (TokenStatus.ACTIVE.getValue().equals(tokenData.getTokenStatus()) && expiry >= 0 && expiry <= now) {
                keys.add(tokenData.getTokenKey());
            }
        }
        return keys;
    }
}
