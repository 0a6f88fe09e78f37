package com.sylatix.mpsdk.componentinterface.crypto;

import com.sylatix.mpsdk.componentinterface.crypto.keys.WalletDekEncryptedData;

/**
 * Encryption under the wallet data key.
 */
public interface WalletDataCrypto {
    WalletDekEncryptedData encryptWalletData(byte[] data);
}
