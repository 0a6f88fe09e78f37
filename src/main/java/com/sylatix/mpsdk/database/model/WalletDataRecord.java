/*
 * Plain field holder for one card's wallet data, version and checksum.
 */
package com.sylatix.mpsdk.database.model;

public final class WalletDataRecord {
    public String cardId;
    public String walletDataVersion;
    public byte[] walletData;
    public byte[] checksum;
}
