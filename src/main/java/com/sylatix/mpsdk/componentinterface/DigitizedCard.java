/*
 * Groups a provisioned card's identifiers and country code with its wallet data and its
 * contactless and DSRP application data.
 */
package com.sylatix.mpsdk.componentinterface;

/**
 * A card profile as provisioned.
 */
public interface DigitizedCard {
    ProfileVersion getVersion();

    byte[] getDigitizedCardId();

    byte[] getPan();

    byte[] getCardCountryCode();

    boolean isTransactionIdRequired();

    WalletData getWalletData();

    ContactlessPaymentData getContactlessPaymentData();

    DsrpData getDsrpData();
}
