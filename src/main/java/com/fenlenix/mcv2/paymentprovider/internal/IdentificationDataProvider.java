/*
 * Exposes wallet identification data to the payment SDK by reading extra properties of the single
 * wallet record through the wallet DAO. Each getter reloads the wallet through
 * getIdentificationData, so values follow the current database row, and any lookup or database
 * failure becomes a null result. On key rollover, the new encrypted device fingerprint is written
 * back as hex text under the same property that the fingerprint getter reads.
 */
package com.fenlenix.mcv2.paymentprovider.internal;

import android.util.Log;

import com.sylatix.mpsdk.componentinterface.crypto.WalletIdentificationDataProvider;
import com.sylatix.mpsdk.componentinterface.crypto.keys.WalletDekEncryptedData;
import com.sylatix.mpsdk.utils.bytes.ByteArray;
import com.fenlenix.mwalletsdk.context.MWalletSdkContext;
import com.fenlenix.mwalletsdk.database.DatabaseManager;
import com.fenlenix.mwalletsdk.database.error.WalletDatabaseException;
import com.fenlenix.mwalletsdk.database.tables.WalletTable;
import com.fenlenix.mwalletsdk.errors.WalletNotFoundException;
import com.fenlenix.mwalletsdk.model.ExtProperty;
import com.fenlenix.mwalletsdk.model.wallet.Wallet;

public class IdentificationDataProvider implements WalletIdentificationDataProvider {

    /**
     * Obtained once from the SDK context; both the reads and the rollover write go through its
     * wallet DAO.
     */
    private final DatabaseManager databaseManager;

    public IdentificationDataProvider(MWalletSdkContext mWalletSdkContext) {
        this.databaseManager = mWalletSdkContext.getDatabaseManager();
    }

    @Override
    public byte[] getPaymentAppInstanceId() {
        WalletIdentificationData data = getIdentificationData();
        if (data != null) {
            // A missing property gives null; otherwise the stored text is turned into bytes with
            // String.getBytes, which uses the platform default charset.
            return data.paymentAppInstanceId == null ? null : data.paymentAppInstanceId.getBytes();
        } else {
            return null;
        }
    }

    @Override
    public byte[] getPaymentAppProviderId() {
        WalletIdentificationData data = getIdentificationData();
        if (data != null) {
            return data.paymentAppProviderId == null ? null : data.paymentAppProviderId.getBytes();
        } else {
            return null;
        }
    }

    @Override
    public WalletDekEncryptedData getEncryptedDeviceFingerPrint() {
        WalletIdentificationData data = getIdentificationData();
        if (data != null) {
            // The stored fingerprint string is passed to ByteArray.of and the resulting bytes are
            // wrapped for the SDK; that string is the hex text written by updateDeviceFingerprint.
            return new WalletDekEncryptedData(ByteArray.of(data.encryptedDeviceFingerprint).getBytes());
        } else {
            return null;
        }
    }

    @Override
    public void onKeyRollover(WalletDekEncryptedData paramWalletDekEncryptedData) {
        // Failures are logged and not rethrown, so the SDK callback never sees an exception and
        // the previously stored fingerprint stays in place.
        try {
            updateDeviceFingerprint(paramWalletDekEncryptedData);
        } catch (Exception e) {
            Log.e("onKeyRollover", "updateDeviceFingerprint fail: " + e.getMessage(), e);
        }
    }

    private void updateDeviceFingerprint(WalletDekEncryptedData paramWalletDekEncryptedData) throws WalletDatabaseException {
        // A null payload is ignored, leaving the stored fingerprint unchanged.
        if (paramWalletDekEncryptedData != null) {
            String serializedFp = ByteArray.of(paramWalletDekEncryptedData.getEncryptedData())
                    .toHexString();
            WalletTable.WalletContentValues contentValues = new WalletTable.WalletContentValues();
            // Only this one value is put into the content values handed to updateWallet.
            contentValues.addStringValue("MC_EncDeviceFingerprint", serializedFp);
            databaseManager.getWalletDao().updateWallet(contentValues);
        }
    }

    public WalletIdentificationData getIdentificationData() {
        try {
            Wallet wallet = databaseManager.getWalletDao().getWallet();
            return new WalletIdentificationData(wallet);
        } catch (WalletNotFoundException | WalletDatabaseException e) {
            return null;
        }
    }

    /**
     * Snapshot of the three identification properties taken from one Wallet instance; an absent
     * property leaves its field null.
     */
    private static class WalletIdentificationData {
        private String paymentAppInstanceId;
        private String paymentAppProviderId;
        private String encryptedDeviceFingerprint;

        public WalletIdentificationData(Wallet wallet) {
            this.paymentAppInstanceId = readPropertyAsString(wallet, "MC_PaymentAppInstanceId");
            this.paymentAppProviderId = readPropertyAsString(wallet, "MC_PaymentAppProviderId");
            this.encryptedDeviceFingerprint = readPropertyAsString(wallet, "MC_EncDeviceFingerprint");
        }

        private String readPropertyAsString(Wallet wallet, String name) {
            ExtProperty extProperty = wallet.getExtraProperty(name);
            // The property value is cast to String, so it has to be stored as text.
            return (extProperty == null) ? null : (String) extProperty.getValue();
        }
    }
}
