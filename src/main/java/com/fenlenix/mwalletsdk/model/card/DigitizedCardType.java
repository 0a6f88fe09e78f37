package com.fenlenix.mwalletsdk.model.card;

/**
 * A helper enumeration for representing digitized card types.
 */
public enum DigitizedCardType {

    /**
     * A digitized card created for Host Card Emulation.
     */
    HCE(Constants.HCE_SERVER_X),
    /**
     * A digitized card created for card-on-file use.
     */
    ONFILE(Constants.ONFILE_SERVER_X);

    // region Members

    private final String motifType;

    // endregion Members

    // region Constructors

    DigitizedCardType(final String motifType) {
        // This code is what toString returns and what fromString matches, so both change together.
        this.motifType = motifType;
    }

    // endregion Constructors

    // region Public helpers

    @Override
    public String toString() {
        // Returns the server code, for example HCE gives "CARD_HCE", not the constant name.
        return this.motifType;
    }

    public static DigitizedCardType fromString(final String type) {
        DigitizedCardType result = null;

        if (type == null) {
            return null;
        }

        // Matching is exact and case-sensitive. Any other value returns null.
        switch (type) {
            case Constants.HCE_SERVER_X:
                result = HCE;
                break;
            case Constants.ONFILE_SERVER_X:
                result = ONFILE;
                break;
        }

        return result;
    }

    // endregion Public helpers

    // region Constants

    private static class Constants {

        private static final String HCE_SERVER_X = "CARD_HCE";
        private static final String ONFILE_SERVER_X = "CARD_ONFILE";
    }

    // endregion Constants
}
