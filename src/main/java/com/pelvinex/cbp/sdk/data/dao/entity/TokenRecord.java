package com.pelvinex.cbp.sdk.data.dao.entity;

import com.pelvinex.cbp.sdk.data.dao.TokenDao;
import com.pelvinex.cbp.sdk.facade.data.TokenKey;
import com.pelvinex.cbp.sdk.facade.data.TokenStatus;

/**
 * A token's dynamic state: key set (api, sc), counters and limits of its limited-use key.
 */
public class TokenRecord {

    private final String api;
    private final Integer sc;
    private final int atc;
    private final int atcBase;
    private final Integer maxPmts;
    private final Long keyExpTS;

    public TokenRecord(String api, Integer sc, int atc, int atcBase, Integer maxPmts, Long keyExpTS) {
        this.api = api;
        this.sc = sc;
        this.atc = atc;
        this.atcBase = atcBase;
        this.maxPmts = maxPmts;
        this.keyExpTS = keyExpTS;
    }

    /**
     * An active token whose key has been used for all its payments, or has expired.
     */
    public boolean isReplenishable(TokenDao tokenDao, TokenKey tokenKey) {
        if (!TokenStatus.ACTIVE.getValue().equals(tokenDao.getTokenStatusString(tokenKey))) {
            return false;
        }
        boolean used = maxPmts != null && atc - atcBase >= maxPmts;
        boolean expired = keyExpTS != null && keyExpTS * 1000 <= System.currentTimeMillis();
        return used || expired;
    }

    public String getApi() {
        return api;
    }

    public Integer getSc() {
        return sc;
    }

    public int getAtc() {
        return atc;
    }

    public Integer getMaxPmts() {
        return maxPmts;
    }

    public Long getKeyExpTS() {
        return keyExpTS;
    }
}
