/*
 * Channel and data format: contactless EMV or magstripe, remote EMV or UCAF.
 */
package com.sylatix.mchipengine.walletinterface.walletcommonenumeration;

public enum TerminalTechnology {
    CONTACTLESS_EMV, CONTACTLESS_MAGSTRIPE, DSRP_EMV, DSRP_UCAF
}
