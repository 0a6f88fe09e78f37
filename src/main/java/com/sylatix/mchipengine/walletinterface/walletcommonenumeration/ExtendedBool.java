/*
 * Three-valued flag: yes, no, or not determinable from the data.
 */
package com.sylatix.mchipengine.walletinterface.walletcommonenumeration;

public enum ExtendedBool {
    YES, NO, UNKNOWN
}
