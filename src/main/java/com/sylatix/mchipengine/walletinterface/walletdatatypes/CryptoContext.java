/*
 * Returned by setContext: the ATC and protected IDN of the selected keys.
 */
package com.sylatix.mchipengine.walletinterface.walletdatatypes;

public interface CryptoContext {

    byte[] getAtc();

    byte[] getProtectedIdn();
}
