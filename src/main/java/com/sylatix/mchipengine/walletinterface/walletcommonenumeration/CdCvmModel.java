/*
 * How the card relies on device verification: always, flexibly, or card-like.
 */
package com.sylatix.mchipengine.walletinterface.walletcommonenumeration;

public enum CdCvmModel {
    CDCVM_ALWAYS, FLEXIBLE_CDCVM, CARD_LIKE
}
