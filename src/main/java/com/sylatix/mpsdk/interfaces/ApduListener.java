package com.sylatix.mpsdk.interfaces;

/**
 * Lets the wallet see and change the answers to SELECT and READ RECORD during a tap.
 */
public interface ApduListener {
    void onTransactionStarted();

    byte[] onSelectApdu(byte[] responseData, byte[] aid);

    byte[] onReadRecord(byte sfi, byte recordNumber, byte[] responseData);
}
