/*
 * The full card profile handed to the engine: common, contactless and remote parts.
 */
package com.sylatix.mchipengine.walletinterface.walletprofile;

public interface MChipEngineProfile {

    CommonData getCommonData();

    ContactlessPaymentData getContactlessProfileData();

    DsrpData getDsrpProfileData();
}
