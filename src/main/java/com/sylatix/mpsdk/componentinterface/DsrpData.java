/*
 * Card fields a remote payment draws on, given as raw bytes (AIP, PAN sequence number, expiry,
 * track 2 equivalent data), plus CVM, UMD and UCAF settings.
 */
package com.sylatix.mpsdk.componentinterface;

/**
 * The remote-payment (DSRP) application of a card profile.
 */
public interface DsrpData {
    byte[] getAip();

    byte[] getPar();

    byte[] getPanSequenceNumber();

    byte[] getExpiryDate();

    byte[] getTrack2EquivalentData();

    byte[] getIssuerApplicationData();

    byte[] getCvrMaskAnd();

    byte[] getCiacDecline();

    CardCvmModel getCvmModel();

    CardUmdConfig getUmdGeneration();

    CardUcafVersion getUcafVersion();
}
