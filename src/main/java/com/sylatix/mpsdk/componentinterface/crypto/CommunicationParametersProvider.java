/*
 * Stores and returns the RMKEK-encrypted mobile keys and the remote-management URL;
 * hasCommunicationParameters tells callers whether a set exists.
 */
package com.sylatix.mpsdk.componentinterface.crypto;

import com.sylatix.mpsdk.componentinterface.crypto.keys.RMKekEncryptedMobileKeys;

import java.security.GeneralSecurityException;

/**
 * The mobile keys and the remote-management address registration left behind.
 */
public interface CommunicationParametersProvider {
    boolean hasCommunicationParameters();

    RMKekEncryptedMobileKeys getEncryptedMobileKeys() throws GeneralSecurityException;

    String getRemoteManagementServiceUrl();

    /**
     * Takes keys and URL in one call, and may throw GeneralSecurityException.
     */
    void setCommunicationParameters(RMKekEncryptedMobileKeys encryptedMobileKeys, String remoteManagementUrl)
            throws GeneralSecurityException;
}
