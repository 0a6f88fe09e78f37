/*
 * Extends the wallet-facing crypto with the library's database, remote-management and transaction
 * crypto. It also offers a lookup of the RM-KEK-encrypted mobile keys by mobile key set id,
 * rollovers of four device keys and a wipe of the crypto parameters.
 */
package com.sylatix.mpsdk.interfaces;

import com.sylatix.mpsdk.componentinterface.crypto.DatabaseCrypto;
import com.sylatix.mpsdk.componentinterface.crypto.RemoteManagementCrypto;
import com.sylatix.mpsdk.componentinterface.crypto.TransactionCrypto;
import com.sylatix.mpsdk.componentinterface.crypto.keys.RMKekEncryptedMobileKeys;

import java.security.GeneralSecurityException;

/**
 * The library's crypto parts, the remote-management keys and key rollovers.
 */
public interface SecurityServices extends WalletSecurityServices {
    DatabaseCrypto getDatabaseCryptoApi();

    RemoteManagementCrypto getRemoteManagementCryptoApi();

    TransactionCrypto getTransactionCryptoApi();

    /**
     * The only member here declared to throw a checked GeneralSecurityException.
     */
    RMKekEncryptedMobileKeys getRemoteManagementKeysForMobileKeySetId(String mobileKeySetId) throws GeneralSecurityException;

    void rolloverDatabaseStorageKeys();

    void rolloverLocalDataEncryptionKey();

    void rolloverRemoteManagementKeyEncryptionKey();

    void rolloverWalletDataEncryptionKey();

    boolean wipeCryptoParameters();
}
