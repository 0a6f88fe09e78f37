/*
 * The three CVM models of the engine's CdCvmModel, plus UNKNOWN.
 */
package com.sylatix.mpsdk.componentinterface;

public enum CardCvmModel {
    CARD_LIKE, CDCVM_ALWAYS, FLEXIBLE_CDCVM, UNKNOWN
}
