/*
 * Parses a replenish response into an array of TransactionCredentialData, turning the hex of each
 * listed key field back into bytes.
 */
package com.sylatix.mpsdk.remotemanagement.json.response;

import com.sylatix.mpsdk.remotemanagement.json.credentials.TransactionCredentialData;

/**
 * New credentials for a card, their keys under the DEK.
 */
public class ReplenishResponse extends CmsDBaseResponse {
    /**
     * Fields whose hex values become byte[]; valueOf prefixes each with
     * transactionCredentials.values., the flexjson path to that field in every array element, so a
     * new byte field of the credentials must be listed here too.
     */
    private static final String[] KEYS = {"idn", "contactlessMdSessionKey", "contactlessUmdSingleUseKey",
            "contactlessUmdSessionKey", "dsrpMdSessionKey", "dsrpUmdSingleUseKey", "dsrpUmdSessionKey"};

    public TransactionCredentialData[] transactionCredentials;

    public TransactionCredentialData[] getTransactionCredentials() {
        return transactionCredentials;
    }

    public static ReplenishResponse valueOf(byte[] json) {
        String[] paths = new String[KEYS.length];
        for (int i = 0; i < KEYS.length; i++) {
            paths[i] = "transactionCredentials.values." + KEYS[i];
        }
        return parse(json, ReplenishResponse.class, paths);
    }
}
