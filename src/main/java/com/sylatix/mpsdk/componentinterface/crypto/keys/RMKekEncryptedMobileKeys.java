package com.sylatix.mpsdk.componentinterface.crypto.keys;

/**
 * The three mobile keys of a key set, encrypted under the remote-management key encryption key.
 */
public interface RMKekEncryptedMobileKeys {
    String getKeySetId();

    RMKekEncryptedData getEncryptedTransportKey();

    RMKekEncryptedData getEncryptedMacKey();

    RMKekEncryptedData getEncryptedDek();
}
