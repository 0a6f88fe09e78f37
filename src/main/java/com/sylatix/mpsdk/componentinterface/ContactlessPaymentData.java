/*
 * Read-only view of a card profile's contactless application: mostly raw byte fields, its records
 * and track construction data, masks, CVM and UMD settings, and the ICC private key CRT
 * components, which it exposes only as LocalDekEncryptedData.
 */
package com.sylatix.mpsdk.componentinterface;

import com.sylatix.mpsdk.componentinterface.crypto.keys.LocalDekEncryptedData;

import java.util.List;

/**
 * The contactless application of a card profile.
 */
public interface ContactlessPaymentData {
    byte[] getAid();

    byte[] getPpseFci();

    byte[] getPaymentFci();

    byte[] getGpoResponse();

    List<Records> getRecords();

    byte[] getIssuerApplicationData();

    TrackConstructionData getTrack1ConstructionData();

    TrackConstructionData getTrack2ConstructionData();

    byte[] getPinIvCvc3Track2();

    CardCvmModel getCvmModel();

    CardUmdConfig getUmdGeneration();

    byte[] getCvrMaskAnd();

    byte[] getCiacDecline();

    byte[] getCiacDeclineOnPpms();

    int getCdol1RelatedDataLength();

    boolean isTransitSupported();

    boolean isUsAipMaskingSupported();

    AlternateContactlessPaymentData getAlternateContactlessPaymentData();

    /**
     * Its type matches the argument of TransactionCrypto.initIccKey.
     */
    LocalDekEncryptedData getIccPrivateKeyCrtComponents();
}
