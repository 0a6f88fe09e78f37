/*
 * Two steps of registration: getRegistrationRequestData builds what is sent from a public key and
 * the PIN, and setRegistrationResponseData takes the RGK-encrypted mobile keys and the URL from
 * the answer.
 */
package com.sylatix.mpsdk.componentinterface.remotemanagement;

import com.sylatix.mpsdk.componentinterface.crypto.PinDataProvider;
import com.sylatix.mpsdk.componentinterface.crypto.keys.RgkEncryptedMobileKeys;

import java.security.GeneralSecurityException;

/**
 * Device registration: the data to send, and the keys the answer brings.
 */
public interface MpaManagementHelper {
    RegistrationRequestParameters getRegistrationRequestData(byte[] publicKey, PinDataProvider pinDataProvider)
            throws GeneralSecurityException;

    void setRegistrationResponseData(RgkEncryptedMobileKeys mobileKeys, String remoteManagementUrl)
            throws GeneralSecurityException;
}
