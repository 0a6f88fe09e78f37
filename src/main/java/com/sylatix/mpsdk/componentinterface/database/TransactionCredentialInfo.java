package com.sylatix.mpsdk.componentinterface.database;

/**
 * One credential to store, serialized, with its status and ATC.
 */
public interface TransactionCredentialInfo {
    String getCardId();

    String getTransactionCredentialId();

    int getTransactionCredentialStatus();

    int getAtc();

    String getTimeStamp();

    byte[] getSerializedTransactionCredential();
}
