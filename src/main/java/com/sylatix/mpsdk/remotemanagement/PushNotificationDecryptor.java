package com.sylatix.mpsdk.remotemanagement;

import android.util.Base64;

import com.sylatix.mpsdk.componentinterface.crypto.CommunicationParametersProvider;
import com.sylatix.mpsdk.componentinterface.crypto.RemoteManagementCrypto;
import com.sylatix.mpsdk.componentinterface.crypto.keys.RMKekEncryptedMobileKeys;
import com.sylatix.mpsdk.componentinterface.remotemanagement.RemoteManagementException;
import com.sylatix.mpsdk.remotemanagement.json.encrypted.CmsDPushNotification;
import com.sylatix.mpsdk.remotemanagement.json.session.CmsDSessionData;
import com.sylatix.mpsdk.remotemanagement.session.ManagementSession;
import com.sylatix.mpsdk.utils.log.LogUtils;

import java.security.GeneralSecurityException;
import java.util.Arrays;

/**
 * Turns an encrypted push payload into a new ManagementSession, using the mobile keys held by the
 * parameters provider.
 */
public class PushNotificationDecryptor {

    private final LogUtils logUtils = LogUtils.getInstance("REMOTE MANAGEMENT | " + PushNotificationDecryptor.class.getName());

    private RemoteManagementCrypto remoteManagementCrypto;
    private CommunicationParametersProvider communicationParametersProvider;

    /**
     * Constructor
     *
     * @param remoteManagementCrypto          initialized RemoteManagementCrypto component
     * @param communicationParametersProvider initialized CommunicationParametersProvider component
     */
    public PushNotificationDecryptor(RemoteManagementCrypto remoteManagementCrypto, CommunicationParametersProvider communicationParametersProvider) {
        this.remoteManagementCrypto = remoteManagementCrypto;
        this.communicationParametersProvider = communicationParametersProvider;
    }

    /**
     * Decrypt the given push notification and create a new remote management session
     *
     * @param cmsDPushNotification push notification to decrypt
     * @return newly created remote management session
     * @throws RemoteManagementException if the mobile keys are missing or the decryption fails
     */
    public final ManagementSession decryptPushNotification(CmsDPushNotification cmsDPushNotification) throws RemoteManagementException {
        // try to decrypt data pushed with mobile keys
        try {
            // Checked before the keys are fetched. Missing keys are reported as
            // REGISTRATION_DATA_NOT_AVAILABLE, not MOBILE_KEYS_MISSING.
            if (!communicationParametersProvider.hasCommunicationParameters()) {
                throw new RemoteManagementException("Failed to decrypt push notification data, Mobile keys are missing", ErrorCode.REGISTRATION_DATA_NOT_AVAILABLE);
            }

            RMKekEncryptedMobileKeys rmKekEncryptedMobileKeys = communicationParametersProvider.getEncryptedMobileKeys();

            // The transport and MAC keys are passed still encrypted, and the payload is Base64
            // without line wrapping. The first 16 decrypted bytes are dropped before parsing. A
            // result shorter than 16 bytes makes copyOfRange throw IllegalArgumentException,
            // which, like anything other than GeneralSecurityException, is not mapped to
            // SDK_CRYPTOGRAPHY_ERROR.
            byte[] decryptedPushData = remoteManagementCrypto.decryptPushedRemoteData(
                    rmKekEncryptedMobileKeys.getEncryptedTransportKey(),
                    rmKekEncryptedMobileKeys.getEncryptedMacKey(),
                    Base64.decode(cmsDPushNotification.getEncryptedData().getBytes(), Base64.NO_WRAP));

            // extract session data, skipping the first 16 bytes
            CmsDSessionData cmsDSessionData = CmsDSessionData.valueOf(Arrays.copyOfRange(decryptedPushData, 16, decryptedPushData.length));
            final StringBuilder logBuilder = new StringBuilder()
                    .append("cmsDSessionData = ")
                    .append(cmsDSessionData.toString());

            // create management session
            ManagementSession managementSession = new ManagementSession(cmsDSessionData, cmsDPushNotification.getResponseHost());

            // return newly created session
            return managementSession;

        } catch (GeneralSecurityException gse) {
            // consider as SDK internal error
            throw new RemoteManagementException("Failed to decrypt push notification data", ErrorCode.SDK_CRYPTOGRAPHY_ERROR, gse);
        }
    }
}
