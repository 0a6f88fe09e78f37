/*
 * Declares the key operations a rollover component must offer: create a key under an alias and id,
 * encrypt and decrypt bytes with that key, produce a new unique key id, and remove a key by its
 * id.
 */
package com.sylatix.mpsdk.mcbp.androidcrypto;

import java.security.GeneralSecurityException;
import java.security.KeyStoreException;

public interface RolloverHelper {
    void createKey (final String keystoreAlias,
                    final String keyId) throws GeneralSecurityException;

    byte[] encryptData (final String keystoreAlias,
                        final String keyId,
                        final byte[] dataToEncrypt) throws GeneralSecurityException;

    byte[] decryptData (final String keystoreAlias,
                        final String keyId,
                        final byte[] dataToDecrypt) throws GeneralSecurityException;

    String createUniqueKeyId ();

    void removeKey (final String keyId) throws KeyStoreException;
}
