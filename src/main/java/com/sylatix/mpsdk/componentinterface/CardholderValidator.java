/*
 * The two values WalletData.getCardholderValidator can report for a card.
 */
package com.sylatix.mpsdk.componentinterface;

public enum CardholderValidator {
    LOCALLY_VERIFIED_CDCVM, MOBILE_PIN
}
