/*
 * Purpose of a transaction; authorization is the only named one, otherwise UNKNOWN.
 */
package com.sylatix.mchipengine.walletinterface.walletcommonenumeration;

public enum Purpose {
    AUTHORIZE, UNKNOWN
}
