/*
 * Account type of the card: credit, debit, or not known.
 */
package com.sylatix.mchipengine.walletinterface.walletcommonenumeration;

public enum AccountType {
    CREDIT, DEBIT, UNKNOWN
}
