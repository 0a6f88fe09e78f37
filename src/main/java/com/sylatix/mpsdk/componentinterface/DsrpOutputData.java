/*
 * Output of a remote payment; getCryptogramType reports whether the cryptogram data was built as
 * DE55 or UCAF.
 */
package com.sylatix.mpsdk.componentinterface;

/**
 * What a remote payment gives the merchant.
 */
public interface DsrpOutputData {
    RemoteCryptogramType getCryptogramType();

    String getPan();

    int getPanSequenceNumber();

    String getExpirationDate();

    byte[] getPar();

    String getTrack2Data();

    byte[] getTransactionCryptogramData();

    byte[] getTransactionId();
}
