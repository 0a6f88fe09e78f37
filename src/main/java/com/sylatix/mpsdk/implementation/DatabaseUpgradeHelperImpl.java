/*
 * Gives the database upgrade process its dependencies and turns raw credential and log fields into
 * byte records. It holds the upgrade crypto and a key passed in at construction and returns both
 * as given. Each of its two serialize methods builds a SingleUseKeyParser or a TransactionLogImpl
 * from its arguments and returns that class's static serialize output. No state beyond the two
 * constructor values is kept between calls, so the methods can be called in any order.
 */
package com.sylatix.mpsdk.implementation;

import com.sylatix.mpsdk.componentinterface.crypto.DatabaseUpgradeCrypto;
import com.sylatix.mpsdk.componentinterface.database.DatabaseUpgradeHelper;
import com.sylatix.mpsdk.utils.Utils;
import com.sylatix.mpsdk.utils.log.LogUtils;

public class DatabaseUpgradeHelperImpl implements DatabaseUpgradeHelper {
    private final DatabaseUpgradeCrypto databaseUpgradeCrypto;
    private LogUtils log = LogUtils.getInstance("SDK | " + DatabaseUpgradeHelperImpl.class.getName());
    /**
     * Held by reference, and getMpaKey returns this same array, so a change made through either
     * side is seen by the other.
     */
    private final byte[] mpaKey;

    public DatabaseUpgradeHelperImpl(DatabaseUpgradeCrypto databaseUpgradeCrypto, byte[] mpaKey) {
        this.databaseUpgradeCrypto = databaseUpgradeCrypto;
        this.mpaKey = mpaKey;
    }

    public DatabaseUpgradeCrypto getDatabaseUpgradeCrypto() {
        return this.databaseUpgradeCrypto;
    }

    public byte[] getMpaKey() {
        new StringBuilder("MpaKey= ").append(this.mpaKey);
        return this.mpaKey;
    }

    /**
     * The arguments must reach the SingleUseKeyParser constructor in its own parameter order. Nine
     * byte arrays sit next to each other here, and a swapped pair would still compile.
     */
    public byte[] serializeTransactionCredential(String cardId, byte[] sukInfo, byte[] sukContactlessUmd, byte[] sukRemotePaymentUmd, byte[] sessionKeyContactlessMd, byte[] sessionKeyRemotePaymentMd, byte[] sessionKeyContactlessUmd, byte[] sessionKeyRemotePaymentUmd, byte[] idn, int atc, byte[] hash) {
        new StringBuilder("sukInfo= ").append(Utils.fromByteArrayToHexString(sukInfo));
        new StringBuilder("sukContactlessUmd= ").append(Utils.fromByteArrayToHexString(sukContactlessUmd));
        new StringBuilder("sukRemotePaymentUmd= ").append(Utils.fromByteArrayToHexString(sukRemotePaymentUmd));
        new StringBuilder("sessionKeyContactlessMd= ").append(Utils.fromByteArrayToHexString(sessionKeyContactlessMd));
        new StringBuilder("sessionKeyRemotePaymentMd= ").append(Utils.fromByteArrayToHexString(sessionKeyRemotePaymentMd));
        new StringBuilder("sessionKeyContactlessUmd= ").append(Utils.fromByteArrayToHexString(sessionKeyContactlessUmd));
        new StringBuilder("sessionKeyRemotePaymentUmd= ").append(Utils.fromByteArrayToHexString(sessionKeyRemotePaymentUmd));
        new StringBuilder("idn= ").append(Utils.fromByteArrayToHexString(idn));
        new StringBuilder("hash= ").append(Utils.fromByteArrayToHexString(hash));
        byte[] data = SingleUseKeyParser.serialize(new SingleUseKeyParser(cardId, sukInfo, sukContactlessUmd, sukRemotePaymentUmd, sessionKeyContactlessMd, sessionKeyRemotePaymentMd, sessionKeyContactlessUmd, sessionKeyRemotePaymentUmd, idn, atc, hash));
        new StringBuilder("serializeTransactionCredential  data= ").append(Utils.fromByteArrayToHexString(data));
        return data;
    }

    /**
     * The date, amount and currency code pass unchanged into TransactionLogImpl, and the byte
     * layout of the result is whatever TransactionLogImpl.serialize produces.
     */
    public byte[] serializeTransactionLog(String cardId, byte[] unpredictableNumber, long date, long amount, int currencyCode, byte cryptogramFormat, byte[] transactionId) {
        new StringBuilder("unpredictableNumber= ").append(Utils.fromByteArrayToHexString(unpredictableNumber));
        new StringBuilder("cryptogramFormat= ").append(Utils.fromByteArrayToHexString(new byte[]{cryptogramFormat}));
        new StringBuilder("transactionId= ").append(Utils.fromByteArrayToHexString(transactionId));
        byte[] data = TransactionLogImpl.serialize(new TransactionLogImpl(cardId, unpredictableNumber, date, amount, currencyCode, cryptogramFormat, transactionId));
        new StringBuilder("serializeTransactionLog data= ").append(Utils.fromByteArrayToHexString(data));
        return data;
    }
}
