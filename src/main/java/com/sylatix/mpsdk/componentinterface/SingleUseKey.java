/*
 * Accessors for one credential's ids, ATC and key material, split into contactless and remote
 * payment, plus two mutating methods.
 */
package com.sylatix.mpsdk.componentinterface;

/**
 * One transaction credential: its ids, ATC, IDN and session keys.
 */
public interface SingleUseKey {
    String getId();

    int getAtc();

    byte[] getIdn();

    byte[] getInfo();

    byte[] getHash();

    String getTimestamp();

    byte[] getSukContactlessUmd();

    byte[] getSukRemotePaymentUmd();

    byte[] getSessionKeyContactlessMd();

    byte[] getSessionKeyContactlessUmd();

    byte[] getSessionKeyRemotePaymentMd();

    byte[] getSessionKeyRemotePaymentUmd();

    /**
     * Takes an int; SingleUseKeyStatus.Status.getValue gives the stored numbers 0 to 4.
     */
    void setStatus(int status);

    void wipe();
}
