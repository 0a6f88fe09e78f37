/*
 * Tells which of the two payment paths applies, contactless or DSRP.
 */
package com.sylatix.mpsdk.componentinterface;

public enum PaymentContext {
    CONTACTLESS, DSRP
}
