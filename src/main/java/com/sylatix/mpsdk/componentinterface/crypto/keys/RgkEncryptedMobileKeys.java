package com.sylatix.mpsdk.componentinterface.crypto.keys;

/**
 * The three mobile keys of a key set as registration returns them, encrypted under the RGK.
 */
public interface RgkEncryptedMobileKeys {
    String getKeySetId();

    RgkEncryptedData getEncryptedTransportKey();

    RgkEncryptedData getEncryptedMacKey();

    RgkEncryptedData getEncryptedDek();
}
