/*
 * Card product category, with UNKNOWN for any value not listed.
 */
package com.sylatix.mchipengine.walletinterface.walletcommonenumeration;

public enum ProductType {
    CREDIT, DEBIT, COMMERCIAL, PREPAID, UNKNOWN
}
