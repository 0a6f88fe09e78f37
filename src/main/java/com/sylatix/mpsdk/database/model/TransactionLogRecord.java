/*
 * Plain field holder for one transaction log entry: ids, timestamp, version, data and checksum.
 */
package com.sylatix.mpsdk.database.model;

public final class TransactionLogRecord {
    public String transactionLogId;
    public String cardId;
    public String transactionId;
    public String timeStamp;
    public String logVersion;
    public byte[] transactionData;
    public byte[] checksum;
}
