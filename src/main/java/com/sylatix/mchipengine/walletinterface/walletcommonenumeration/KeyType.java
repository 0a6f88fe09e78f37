/*
 * Key a cryptogram or CVC3 is computed under: MD, UMD or random.
 */
package com.sylatix.mchipengine.walletinterface.walletcommonenumeration;

public enum KeyType {
    MD, UMD, RANDOM
}
