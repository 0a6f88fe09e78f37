package com.sylatix.mpsdk.componentinterface;

/**
 * The alternate contactless application of a card profile.
 */
public interface AlternateContactlessPaymentData {
    byte[] getPaymentFci();

    byte[] getAid();

    byte[] getgpoResponse();

    byte[] getCiacDecline();

    byte[] getCvrMaskAnd();
}
