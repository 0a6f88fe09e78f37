package com.sylatix.mpsdk.componentinterface.crypto;

import com.sylatix.mpsdk.componentinterface.crypto.keys.WalletDekEncryptedData;

/**
 * The wallet's PIN, encrypted under the wallet data key.
 */
public interface PinDataProvider {
    WalletDekEncryptedData getEncryptedCurrentPin();

    WalletDekEncryptedData getEncryptedNewPin();

    void onKeyRollover(WalletDekEncryptedData walletDekEncryptedData);
}
