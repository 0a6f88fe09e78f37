/*
 * Bundles four wallet callback interfaces in one holder whose public final fields are set once in
 * the constructor and read directly.
 */
package com.sylatix.mchipengine.transaction;

import com.sylatix.mchipengine.walletinterface.walletcallbacks.TransactionCredentialsManager;
import com.sylatix.mchipengine.walletinterface.walletcallbacks.WalletAdviceManager;
import com.sylatix.mchipengine.walletinterface.walletcallbacks.WalletCdCvmManager;
import com.sylatix.mchipengine.walletinterface.walletcallbacks.WalletConsentManager;

/**
 * The wallet's callbacks each transaction consults.
 */
public final class CallbackSet {

    public final WalletAdviceManager adviceManager;
    public final WalletCdCvmManager cdCvmManager;
    public final WalletConsentManager consentManager;
    public final TransactionCredentialsManager credentialsManager;

    /**
     * Stores each argument exactly as given with no null check, so a null argument stays null in
     * its field and only fails when a caller uses it.
     */
    public CallbackSet(WalletAdviceManager adviceManager, WalletCdCvmManager cdCvmManager,
                       WalletConsentManager consentManager, TransactionCredentialsManager credentialsManager) {
        this.adviceManager = adviceManager;
        this.cdCvmManager = cdCvmManager;
        this.consentManager = consentManager;
        this.credentialsManager = credentialsManager;
    }
}
