/*
 * Format of the remote-payment cryptogram output: DE55 or UCAF.
 */
package com.sylatix.mchipengine.walletinterface.walletcommonenumeration;

public enum CryptogramDataType {
    DE55, UCAF
}
