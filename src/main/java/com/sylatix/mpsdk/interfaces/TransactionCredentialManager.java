package com.sylatix.mpsdk.interfaces;

import com.sylatix.mchipengine.walletinterface.walletcommonenumeration.CredentialsScope;
import com.sylatix.mpsdk.implementation.TransactionCredentials;

/**
 * Gives the crypto processor the credentials of a transaction.
 */
public interface TransactionCredentialManager {
    TransactionCredentials getCredentials(CredentialsScope credentialsScope);

    TransactionCredentials getDummyCredentials();
}
