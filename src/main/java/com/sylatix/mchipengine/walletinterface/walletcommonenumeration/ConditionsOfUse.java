/*
 * Where a transaction takes place relative to the card: domestic, international, unknown.
 */
package com.sylatix.mchipengine.walletinterface.walletcommonenumeration;

public enum ConditionsOfUse {
    DOMESTIC, INTERNATIONAL, UNKNOWN
}
