/*
 * Gives a typed view over a shared wallet configuration store, reading and writing a fixed set of
 * Mastercard settings under string keys. It holds no values of its own, and every getter and
 * setter goes straight to the wrapped configuration. Two views over the same configuration
 * therefore see each other's changes. Getters cast the stored value to the expected type. Most of
 * them return null for a key that was never set, but the replenish threshold and double-tap
 * getters substitute a default.
 */
package com.fenlenix.mcv2.paymentprovider.utils;

import com.fenlenix.mwalletsdk.configuration.MWalletConfiguration;

public class MasterCardConfig {

    /**
     * These strings are the keys in the wrapped configuration, and renaming one makes values
     * already stored under the old key unreachable through this class.
     */
    private static final String MC_MTF_SENDER_ID_TAG = "McMtfSenderId";
    private static final String MC_PROD_SENDER_ID_TAG = "McProdSenderId";

    private static final String STORAGE_TECNOLOGY = "storageTechnology";
    private static final String ALLOWS_V1_PROFILE = "allowsV1ProfileWithSurrogatePin";

    private static final String MC_REPLENISH_THRESHOLD = "McReplenishThreshold";

    private static final String MC_DECLINE_INTERNAL_DOUBLE_TAP = "declineDoubleTap";

    private final MWalletConfiguration walletConfiguration;

    private MasterCardConfig( MWalletConfiguration walletConfiguration ) {
        this.walletConfiguration = walletConfiguration;
    }

    /**
     * Static factory only; each call wraps the given configuration in a new view.
     */
    public static MasterCardConfig with( MWalletConfiguration walletConfiguration ) {
        MasterCardConfig cardConfig =  new MasterCardConfig( walletConfiguration );
        return cardConfig;
    }

    public String getMtfSenderId() {
        return walletConfiguration.<String>getValueWithCast(MC_MTF_SENDER_ID_TAG);
    }

    public void setMtfSenderId( final String senderId ) {
        walletConfiguration.setValue(MC_MTF_SENDER_ID_TAG, senderId);
    }

    public String getProductionSenderId() {
        return walletConfiguration.<String>getValueWithCast(MC_PROD_SENDER_ID_TAG);
    }

    public void setProductionSenderId( final String senderId ) {
        walletConfiguration.setValue(MC_PROD_SENDER_ID_TAG, senderId);
    }

    /**
     * Returns the boxed value, so a key that was never set comes back as null, unlike the
     * defaulted getters below.
     */
    public Boolean isAllowsV1ProfileWithSurrogatePin() {
        return walletConfiguration.<Boolean>getValueWithCast(ALLOWS_V1_PROFILE);
    }

    public void setAllowsV1ProfileWithSurrogatePin( boolean isAllows ) {
        walletConfiguration.setValue(ALLOWS_V1_PROFILE, isAllows);
    }

    public String getStorageTechnology() {
        return walletConfiguration.getValueWithCast(STORAGE_TECNOLOGY);
    }

    public void setStorageTechnology( String technology ) {
        walletConfiguration.setValue(STORAGE_TECNOLOGY, technology);
    }

    public int getReplenishThreshold() {
        Integer threshold = walletConfiguration.<Integer>getValueWithCast(MC_REPLENISH_THRESHOLD);
        // An unset key reads as -1, while a stored 0 is returned as 0, so the two cases stay
        // distinguishable.
        if ( threshold == null ) {
            return -1;
        }
        return threshold;
    }

    public void setReplenishThreshold( int threshold ) {
        walletConfiguration.setValue(MC_REPLENISH_THRESHOLD, threshold);
    }

    public boolean getDeclineDoubleTapForAdvice() {
        Boolean doubleTap = walletConfiguration.<Boolean>getValueWithCast(MC_DECLINE_INTERNAL_DOUBLE_TAP);
        // An unset key reads as false, the same as an explicitly stored false.
        if ( doubleTap == null ) {
            return false;
        }
        return doubleTap;
    }

    public void setDeclineDoubleTapForAdvice( boolean decline ) {
        walletConfiguration.setValue( MC_DECLINE_INTERNAL_DOUBLE_TAP, decline );
    }

    public MWalletConfiguration getWalletConfiguration() {
        return walletConfiguration;
    }
}
