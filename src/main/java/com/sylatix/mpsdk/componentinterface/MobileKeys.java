package com.sylatix.mpsdk.componentinterface;

/**
 * The mobile keys in the clear, as the wallet's registration gives them.
 */
public interface MobileKeys {
    byte[] getTransportKey();

    byte[] getMacKey();

    byte[] getDataEncryptionKey();
}
