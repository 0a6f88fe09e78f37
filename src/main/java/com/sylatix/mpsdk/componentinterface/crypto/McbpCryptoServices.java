package com.sylatix.mpsdk.componentinterface.crypto;

/**
 * The crypto engine the wallet hands in: its parts and their key managers.
 */
public interface McbpCryptoServices {
    DatabaseCrypto getDatabaseCrypto();

    RemoteManagementCrypto getRemoteManagementCrypto();

    TransactionCrypto getTransactionCrypto();

    WalletDataCrypto getWalletDataCrypto();

    KeyLifeCycleManager getDatabaseStorageKeyManager();

    KeyLifeCycleManager getDatabaseStorageMacKeyManager();

    KeyLifeCycleManager getLocalDataEncryptionKeyManager();

    KeyLifeCycleManager getRemoteManagementKeyEncryptionKeyManager();

    KeyLifeCycleManager getWalletDataEncryptionKeyManager();

    boolean wipeCryptoParameters();
}
