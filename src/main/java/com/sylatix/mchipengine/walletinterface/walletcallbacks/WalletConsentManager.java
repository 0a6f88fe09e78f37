/*
 * The single query the engine uses to learn whether consent was given.
 */
package com.sylatix.mchipengine.walletinterface.walletcallbacks;

public interface WalletConsentManager {

    boolean isConsentGiven();
}
