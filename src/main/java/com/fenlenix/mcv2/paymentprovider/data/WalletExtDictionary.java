/*
 * Declares the four extra TEXT columns added to the wallet table, each as a key string and a
 * DBColumn built from it. The keys read and write wallet extra properties; the DBColumns are
 * registered on WalletTable and used to build migration statements.
 */
package com.fenlenix.mcv2.paymentprovider.data;

import com.fenlenix.mwalletsdk.database.internal.DBColumn;

/**
 * Dictionary with wallet extensions database field definition based on {@link DBColumn}
 *
 */
public interface WalletExtDictionary {
    String GCM_ID_KEY = "MC_GCMId";
    DBColumn GCM_ID = DBColumn.buildDBColumn(GCM_ID_KEY, DBColumn.DBColumnType.TEXT);

    String PAYMENT_APP_INSTANCE_ID_KEY = "MC_PaymentAppInstanceId";
    DBColumn PAYMENT_APP_INSTANCE_ID = DBColumn.buildDBColumn(PAYMENT_APP_INSTANCE_ID_KEY, DBColumn.DBColumnType.TEXT);

    String PAYMENT_APP_PROVIDER_ID_KEY = "MC_PaymentAppProviderId";
    DBColumn PAYMENT_APP_PROVIDER_ID = DBColumn.buildDBColumn(PAYMENT_APP_PROVIDER_ID_KEY, DBColumn.DBColumnType.TEXT);

    /**
     * The value stored under this key is the hex of the encrypted fingerprint that
     * DeviceEnrollManager writes, not the plain fingerprint.
     */
    String DEVICE_FINGERPRINT_KEY = "MC_EncDeviceFingerprint";
    DBColumn DEVICE_FINGERPRINT = DBColumn.buildDBColumn(DEVICE_FINGERPRINT_KEY, DBColumn.DBColumnType.TEXT);
}
