/*
 * Product category of a digitized card, with UNKNOWN for anything not listed.
 */
package com.sylatix.mpsdk.componentinterface;

public enum CardProductType {
    COMMERCIAL, CREDIT, DEBIT, PREPAID, UNKNOWN
}
