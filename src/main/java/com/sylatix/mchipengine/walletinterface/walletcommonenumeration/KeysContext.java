/*
 * Key set picked through McbpCrypto2D.setContext: the valid one or a random one.
 */
package com.sylatix.mchipengine.walletinterface.walletcommonenumeration;

public enum KeysContext {
    VALID_CONTEXT, RANDOM_CONTEXT
}
