package com.sylatix.mpsdk.interfaces;

import com.sylatix.mpsdk.componentinterface.crypto.WalletDataCrypto;

/**
 * The crypto the wallet itself may use.
 */
public interface WalletSecurityServices {
    WalletDataCrypto getWalletCryptoApi();
}
