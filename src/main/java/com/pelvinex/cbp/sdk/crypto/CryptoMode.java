package com.pelvinex.cbp.sdk.crypto;

/**
 * DEFAULT decrypts under the DAR key, SDAR under the SDAR key.
 */
public enum CryptoMode {
    DEFAULT,
    SDAR
}
