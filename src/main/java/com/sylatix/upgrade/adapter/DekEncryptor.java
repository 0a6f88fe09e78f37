/*
 * Packs an ICC private key's CRT components into one ByteArray and encrypts it through
 * DatabaseUpgradeCrypto with the local DEK. ContactlessPaymentDataAdapter calls it each time the
 * SDK asks for the encrypted key components.
 */
package com.sylatix.upgrade.adapter;

import com.sylatix.mpsdk.componentinterface.crypto.DatabaseUpgradeCrypto;
import com.sylatix.mpsdk.componentinterface.crypto.keys.LocalDekEncryptedData;
import com.sylatix.upgrade.card.profile.data.source.IccKeyComponents;
import com.sylatix.upgrade.utils.bytes.ByteArray;

import java.security.GeneralSecurityException;

public final class DekEncryptor {

    // Concatenates U, P, Q, Dp and Dq and encrypts them with the local DEK; yields empty data on failure
    static LocalDekEncryptedData encryptLocalDek(IccKeyComponents iccKeyComponents, DatabaseUpgradeCrypto databaseUpgradeCrypto) {
        ByteArray data = ByteArray.of(iccKeyComponents.getCrtCoefficient());
        data.append(ByteArray.of(iccKeyComponents.getPrimeP()));
        data.append(ByteArray.of(iccKeyComponents.getPrimeQ()));
        data.append(ByteArray.of(iccKeyComponents.getExponentDp()));
        data.append(ByteArray.of(iccKeyComponents.getExponentDq()));
        // Only GeneralSecurityException is caught. Runtime exceptions from the crypto layer or
        // from building the buffer still reach the caller.
        try {
            return databaseUpgradeCrypto.encryptDataUsingLocalDekKey(data.getBytes());
        } catch (GeneralSecurityException e) {
            return new LocalDekEncryptedData(ByteArray.of("").getBytes());
        }
    }
}
