/*
 * Callback for a wallet integrity check that either completes with one of six IntegrityResult
 * outcomes, several of which name why a wallet was deleted, or fails with an error.
 */
package com.fenlenix.mwalletsdk.listeners;

import com.fenlenix.mwalletsdk.errors.IWalletError;

public interface WalletIntegrityProcessListener {

    public enum IntegrityResult{
        WALLET_NOT_CREATED,
        WALLET_OK,
        WALLET_DELETED_FROM_SERVER,
        WALLET_DELETED_FROM_INVALID_SECURITY,
        WALLET_DELETE_FAIL,
        WALLET_DELETED_FROM_MIGRATION
    }


        void integrityCheckDone(IntegrityResult result);
        void integrityCheckFail(IWalletError error);

    }
