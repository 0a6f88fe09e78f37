/*
 * The two encrypted values sent at registration: the RGK under the server public key, and the new
 * PIN under the RGK.
 */
package com.sylatix.mpsdk.componentinterface.remotemanagement;

import com.sylatix.mpsdk.componentinterface.crypto.keys.CmsDPublicKeyEncryptedData;
import com.sylatix.mpsdk.componentinterface.crypto.keys.RgkEncryptedData;

public interface RegistrationRequestParameters {
    CmsDPublicKeyEncryptedData getRandomGeneratedKey();

    RgkEncryptedData getNewMobilePin();
}
