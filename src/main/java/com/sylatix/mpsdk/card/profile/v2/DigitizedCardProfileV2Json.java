package com.sylatix.mpsdk.card.profile.v2;

import com.sylatix.mpsdk.componentinterface.ProfileVersion;

import flexjson.JSON;

/**
 * A version 2 card profile as the server sends it in a provision response.
 */
public class DigitizedCardProfileV2Json {
    public MchipCardProfile mchipCardProfile;
    public WalletRelatedData walletRelatedData;

    @JSON(include = false)
    public ProfileVersion getProfileVersion() {
        return ProfileVersion.V2;
    }

    public static class MchipCardProfile {
        public CommonData commonData;
        public ContactlessPaymentDataV2Json contactlessPaymentData;
        public DsrpDataV2Json dsrpData;
    }

    /** Card data shared by both applications: hex values and type names. */
    public static class CommonData {
        public String digitizedCardId;
        public String pan;
        public String cardCountryCode;
        public String accountType;
        public String productType;
        public boolean isTransactionIdRequired;
    }

    public static class WalletRelatedData {
        public String cardholderValidator;
    }
}
