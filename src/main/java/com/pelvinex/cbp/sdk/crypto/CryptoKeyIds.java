/*
 * The two storage keys; each lower-cased name forms its key file name.
 */
package com.pelvinex.cbp.sdk.crypto;

public enum CryptoKeyIds {
    DAR,
    SDAR
}
