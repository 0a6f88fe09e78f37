/*
 * Why a contactless transaction stopped: card side, terminal side, or wallet cancel.
 */
package com.sylatix.mchipengine.walletinterface.walletcommonenumeration;

public enum AbortReason {
    CARD_ERROR, TERMINAL_ERROR, WALLET_CANCEL_REQUEST
}
