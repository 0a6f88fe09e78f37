/*
 * Plain field holder for one stored transaction credential, with its ATC, status, timestamp and
 * checksum.
 */
package com.sylatix.mpsdk.database.model;

public final class TransactionCredentialRecord {
    public String cardId;
    public String credentialId;
    public int credentialStatus;
    public int atc;
    public String timeStamp;
    public byte[] credential;
    public String credentialDataVersion;
    public byte[] checksum;
}
