package com.sylatix.mpsdk.componentinterface.database;

/**
 * Data the wallet keeps with the library, for itself or for a card, with its version.
 */
public interface WalletData {
    byte[] getData();

    String getVersion();
}
