/*
 * UCAF format used for remote payments, read from DsrpData: V0 or V0 plus.
 */
package com.sylatix.mchipengine.walletinterface.walletcommonenumeration;

public enum UcafVersion {
    V0, V0_PLUS
}
