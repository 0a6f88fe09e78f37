/*
 * Payment channel a credential set serves: contactless or remote (DSRP).
 */
package com.sylatix.mchipengine.walletinterface.walletcommonenumeration;

public enum CredentialsScope {
    CONTACTLESS, DSRP
}
