/*
 * Account type of a digitized card: credit, debit, or unknown.
 */
package com.sylatix.mpsdk.componentinterface;

public enum CardAccountType {
    CREDIT, DEBIT, UNKNOWN
}
