package com.pelvinex.cbp.sdk.data.dao;

import com.pelvinex.cbp.sdk.facade.data.TokenData;
import com.pelvinex.cbp.sdk.facade.data.TokenKey;
import com.pelvinex.cbp.sdk.facade.data.TvlEntry;

import java.util.List;

/**
 * The transaction verification log of each token.
 */
public interface TvlDao {

    void addTvlEntry(TokenKey tokenKey, TvlEntry entry);

    /** Oldest first. */
    List<TvlEntry> getTvlEntries(TokenKey tokenKey);

    /** Keeps the newest {@code count} records of each given token. */
    void trimTvlRecords(int count, List<TokenData> tokens);
}
