package com.sylatix.mpsdk.componentinterface.crypto;

import com.sylatix.mpsdk.componentinterface.crypto.keys.WalletDekEncryptedData;

/**
 * Who the wallet is: its payment app ids and device fingerprint.
 */
public interface WalletIdentificationDataProvider {
    byte[] getPaymentAppInstanceId();

    byte[] getPaymentAppProviderId();

    WalletDekEncryptedData getEncryptedDeviceFingerPrint();

    void onKeyRollover(WalletDekEncryptedData walletDekEncryptedData);
}
