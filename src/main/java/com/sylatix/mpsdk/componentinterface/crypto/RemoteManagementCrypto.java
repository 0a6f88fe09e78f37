/*
 * Operations over wrapper types whose class names the key that encrypts the bytes, so each
 * parameter's type shows which form a value must arrive in. The signatures chain for registration:
 * generateEncryptedRgk's result feeds createSignedRgk and encryptPinBlockWithRgk, and
 * exchangeRgkForRmKek moves RGK-encrypted data under the RMKEK. Session requests, responses and
 * server DEK data use the RMKEK-encrypted mobile keys.
 */
package com.sylatix.mpsdk.componentinterface.crypto;

import com.sylatix.mpsdk.componentinterface.crypto.keys.CmsDPublicKeyEncryptedData;
import com.sylatix.mpsdk.componentinterface.crypto.keys.DekEncryptedData;
import com.sylatix.mpsdk.componentinterface.crypto.keys.IccKekEncryptedKey;
import com.sylatix.mpsdk.componentinterface.crypto.keys.LocalDekEncryptedData;
import com.sylatix.mpsdk.componentinterface.crypto.keys.RMKekEncryptedData;
import com.sylatix.mpsdk.componentinterface.crypto.keys.RgkEncryptedData;
import com.sylatix.mpsdk.componentinterface.crypto.keys.TransportKeyEncryptedData;
import com.sylatix.mpsdk.componentinterface.crypto.keys.WalletDekEncryptedData;

import java.security.GeneralSecurityException;

/**
 * The crypto of registration and of the remote-management protocol.
 */
public interface RemoteManagementCrypto {
    /**
     * The new RGK is returned only in RMKEK-encrypted form.
     */
    RMKekEncryptedData generateEncryptedRgk() throws GeneralSecurityException;

    /**
     * Wraps the RGK under the given server public key; the result type matches
     * RegistrationRequestParameters.getRandomGeneratedKey.
     */
    CmsDPublicKeyEncryptedData createSignedRgk(RMKekEncryptedData rgk, byte[] cmsdPublicKey) throws GeneralSecurityException;

    /**
     * Re-wraps data the server sent under the RGK so it ends up under the RMKEK;
     * RgkEncryptedMobileKeys fields fit the second argument, RMKekEncryptedMobileKeys fields the
     * result.
     */
    RMKekEncryptedData exchangeRgkForRmKek(RMKekEncryptedData encryptedRgk, RgkEncryptedData rgkEncryptedKey)
            throws GeneralSecurityException;

    /**
     * The PIN goes in wallet-DEK-encrypted and comes out RGK-encrypted, the type
     * RegistrationRequestParameters.getNewMobilePin returns.
     */
    RgkEncryptedData encryptPinBlockWithRgk(RMKekEncryptedData encryptedRgk,
            WalletIdentificationDataProvider walletIdentificationDataProvider, WalletDekEncryptedData pin)
            throws GeneralSecurityException;

    /**
     * Same PIN input, but the output is under the server DEK, the type getSetPinRequestData
     * returns.
     */
    DekEncryptedData encryptPinBlockWithDek(RMKekEncryptedData encryptedDekKey,
            WalletIdentificationDataProvider walletIdentificationDataProvider, WalletDekEncryptedData pin)
            throws GeneralSecurityException;

    byte[] decryptPushedRemoteData(RMKekEncryptedData encryptedTransportKey, RMKekEncryptedData encryptedMacKey,
            byte[] encryptedData) throws GeneralSecurityException;

    byte[] calculateAuthenticationCode(SessionData sessionData, byte[] mobileKeySetId,
            WalletIdentificationDataProvider walletIdentificationDataProvider) throws GeneralSecurityException;

    TransportKeyEncryptedData buildRemoteServiceRequest(RMKekEncryptedData encryptedTransportKey,
            RMKekEncryptedData encryptedMacKey, byte[] serviceRequestData,
            WalletIdentificationDataProvider walletIdentificationDataProvider, SessionData sessionData, int counter)
            throws GeneralSecurityException;

    /**
     * The response comes in transport-key encrypted and goes out as plain bytes.
     */
    byte[] decryptRemoteServiceResponse(RMKekEncryptedData encryptedTransportKey, RMKekEncryptedData encryptedMacKey,
            TransportKeyEncryptedData encryptedResponseData, SessionData sessionData) throws GeneralSecurityException;

    /**
     * Takes server-DEK data plus the RMKEK-encrypted DEK and returns the data under the local DEK.
     */
    LocalDekEncryptedData exchangeDekForLocalDek(DekEncryptedData dataEncryptedWithDek, RMKekEncryptedData encryptedDekKey)
            throws GeneralSecurityException;

    LocalDekEncryptedData exchangeIccKekForLocalDek(DekEncryptedData encryptedIccKek, RMKekEncryptedData encryptedDekKey,
            IccKekEncryptedKey encryptedIccKeyComponents) throws GeneralSecurityException;

    LocalDekEncryptedData getLocalDekEncryptedIdn(RMKekEncryptedData encryptedDekKey, DekEncryptedData dekEncryptedIdn)
            throws GeneralSecurityException;
}
