/*
 * UCAF version of a card's remote payments: V0 or V0 plus.
 */
package com.sylatix.mpsdk.componentinterface;

public enum CardUcafVersion {
    V0, V0_PLUS
}
