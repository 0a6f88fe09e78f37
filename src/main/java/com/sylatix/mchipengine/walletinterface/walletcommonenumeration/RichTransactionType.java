/*
 * Kind of transaction the terminal runs, with UNKNOWN for anything else.
 */
package com.sylatix.mchipengine.walletinterface.walletcommonenumeration;

public enum RichTransactionType {
    PURCHASE, CASH, PURCHASE_WITH_CASHBACK, REFUND, TRANSIT, UNKNOWN
}
