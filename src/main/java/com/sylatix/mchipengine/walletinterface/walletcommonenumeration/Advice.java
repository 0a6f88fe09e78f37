/*
 * Verdict on a transaction: go ahead, refuse, or ask for another attempt.
 */
package com.sylatix.mchipengine.walletinterface.walletcommonenumeration;

public enum Advice {
    PROCEED, DECLINE, TRY_AGAIN
}
