/*
 * Stores and reads back the remote-management communication parameters in the injected
 * McbpDataBase. These are three encrypted mobile keys grouped under one key set id, plus the
 * service URL. setCommunicationParameters writes each key under the labels DEK_KEY, MAC_KEY and
 * TRANSPORT_KEY for the set id, then saves the URL. getEncryptedMobileKeys reads the same three
 * labels back using the id the database reports, and hasCommunicationParameters builds on that
 * read to tell whether a full set is present. The database is the only shared state, so the label
 * strings must stay identical in the save and load paths.
 */
package com.sylatix.mpsdk.implementation;

import android.text.TextUtils;

import com.sylatix.mpsdk.componentinterface.crypto.CommunicationParametersProvider;
import com.sylatix.mpsdk.componentinterface.crypto.keys.RMKekEncryptedData;
import com.sylatix.mpsdk.componentinterface.crypto.keys.RMKekEncryptedMobileKeys;
import com.sylatix.mpsdk.componentinterface.database.McbpDataBase;
import com.sylatix.mpsdk.utils.Utils;
import com.sylatix.mpsdk.utils.log.LogUtils;

import java.security.GeneralSecurityException;

public class CommunicationParametersProviderImpl implements CommunicationParametersProvider {
    private McbpDataBase dataBase;
    private LogUtils log = LogUtils.getInstance("SDK | " + CommunicationParametersProviderImpl.class.getName());

    public CommunicationParametersProviderImpl(McbpDataBase mcbpDataBase) {
        this.dataBase = mcbpDataBase;
    }

    /**
     * Returns null when the database holds no key set id, either null or an empty string, and
     * hasCommunicationParameters treats that as not provisioned. Otherwise each key is looked up
     * by id and label. The result is an anonymous view that captures the three fetched values
     * once, so later database writes do not show through an already returned view.
     */
    public RMKekEncryptedMobileKeys getEncryptedMobileKeys() throws GeneralSecurityException {
        final String mobileKeySetId = this.dataBase.getMobileKeySetId();
        if (TextUtils.isEmpty(mobileKeySetId)) {
            return null;
        }
        final RMKekEncryptedData encryptedDek = this.dataBase.getEncryptedMobileKey(mobileKeySetId, "DEK_KEY");
        new StringBuilder("encryptedDekKey= ").append(Utils.fromByteArrayToHexString(encryptedDek.getEncryptedData()));
        final RMKekEncryptedData encryptedMacKey = this.dataBase.getEncryptedMobileKey(mobileKeySetId, "MAC_KEY");
        new StringBuilder("encryptedMacKey= ").append(Utils.fromByteArrayToHexString(encryptedMacKey.getEncryptedData()));
        final RMKekEncryptedData encryptedTransportKey = this.dataBase.getEncryptedMobileKey(mobileKeySetId, "TRANSPORT_KEY");
        new StringBuilder("encryptedTransportKey= ").append(Utils.fromByteArrayToHexString(encryptedTransportKey.getEncryptedData()));
        return new RMKekEncryptedMobileKeys() {
            public final RMKekEncryptedData getEncryptedTransportKey() {
                return encryptedTransportKey;
            }

            public final String getKeySetId() {
                return mobileKeySetId;
            }

            public final RMKekEncryptedData getEncryptedMacKey() {
                return encryptedMacKey;
            }

            public final RMKekEncryptedData getEncryptedDek() {
                return encryptedDek;
            }
        };
    }

    /**
     * True only when the key set id is non-empty and all three encrypted keys are non-null. A
     * GeneralSecurityException from the read counts as false; any other throwable propagates
     * unchanged to the caller.
     */
    public boolean hasCommunicationParameters() {
        try {
            RMKekEncryptedMobileKeys encryptedMobileKeys = getEncryptedMobileKeys();
            if (encryptedMobileKeys == null || TextUtils.isEmpty(encryptedMobileKeys.getKeySetId()) || encryptedMobileKeys.getEncryptedMacKey() == null || encryptedMobileKeys.getEncryptedTransportKey() == null || encryptedMobileKeys.getEncryptedDek() == null) {
                return false;
            }
            return true;
        } catch (GeneralSecurityException e) {
            return false;
        } catch (Throwable throwable) {
            throw throwable;
        }
    }

    public String getRemoteManagementServiceUrl() {
        return this.dataBase.getRemoteManagementUrl();
    }

    /**
     * The argument and each of its three keys are dereferenced here, so none may be null. The keys
     * are all written under the id the argument reports, before the URL is saved. The URL is
     * stored apart from the id, so getRemoteManagementServiceUrl can return it even when no key
     * set is present.
     */
    public void setCommunicationParameters(RMKekEncryptedMobileKeys encryptedMobileKeys, String remoteManagementUrl) throws GeneralSecurityException {
        new StringBuilder("KeySetId= ").append(encryptedMobileKeys.getKeySetId());
        new StringBuilder("EncryptedDek= ").append(Utils.fromByteArrayToHexString(encryptedMobileKeys.getEncryptedDek().getEncryptedData()));
        new StringBuilder("EncryptedMacKey= ").append(Utils.fromByteArrayToHexString(encryptedMobileKeys.getEncryptedMacKey().getEncryptedData()));
        new StringBuilder("EncryptedTransportKey= ").append(Utils.fromByteArrayToHexString(encryptedMobileKeys.getEncryptedTransportKey().getEncryptedData()));
        this.dataBase.saveEncryptedMobileKey(encryptedMobileKeys.getKeySetId(), "DEK_KEY", encryptedMobileKeys.getEncryptedDek());
        this.dataBase.saveEncryptedMobileKey(encryptedMobileKeys.getKeySetId(), "MAC_KEY", encryptedMobileKeys.getEncryptedMacKey());
        this.dataBase.saveEncryptedMobileKey(encryptedMobileKeys.getKeySetId(), "TRANSPORT_KEY", encryptedMobileKeys.getEncryptedTransportKey());
        this.dataBase.saveRemoteManagementUrl(remoteManagementUrl);
    }
}
