package com.sylatix.mchipengine.utils;

import com.sylatix.mchipengine.walletinterface.walletcallbacks.TransactionCredentialsManager;
import com.sylatix.mchipengine.walletinterface.walletcommonenumeration.CredentialsScope;
import com.sylatix.mchipengine.walletinterface.walletcommonenumeration.TransactionRange;

/**
 * Used when the wallet hands no credentials manager: credentials are there, and not held back behind CDCVM.
 */
public final class DefaultTransactionCredentialsManager implements TransactionCredentialsManager {

    @Override
    public boolean hasValidCredentialsFor(CredentialsScope scope) {
        return true;
    }

    @Override
    public boolean areUmdCredentialsSubjectToCvmFor(TransactionRange range, CredentialsScope scope) {
        return false;
    }
}
