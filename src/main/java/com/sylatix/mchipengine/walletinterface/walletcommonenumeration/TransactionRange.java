/*
 * Amount band of a transaction, used when asking whether UMD credentials need CVM.
 */
package com.sylatix.mchipengine.walletinterface.walletcommonenumeration;

public enum TransactionRange {
    LOW_VALUE, HIGH_VALUE, UNKNOWN
}
