package com.pelvinex.cbp.sdk.data.dao;

import com.pelvinex.cbp.sdk.facade.data.TokenKey;

/**
 * The records a token answers a terminal with, by name.
 */
public interface DataGroupDao {

    void saveDataGroup(TokenKey tokenKey, String name, byte[] data);

    /** Null when absent. */
    byte[] getDataGroup(TokenKey tokenKey, String name);
}
