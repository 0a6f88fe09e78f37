package com.sylatix.mpsdk.componentinterface.crypto.keys;

/**
 * The CRT components of a card's ICC private key, each encrypted under the card's ICC KEK.
 */
public interface IccKekEncryptedKey {
    LocalDekEncryptedData getP();

    LocalDekEncryptedData getQ();

    LocalDekEncryptedData getDp();

    LocalDekEncryptedData getDq();

    LocalDekEncryptedData getU();
}
