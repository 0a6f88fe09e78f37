package com.fenlenix.mwalletsdk.model.card;

import java.util.HashMap;
import java.util.Map;

/**
 * An enumeration used to represent and distinguish card types
 */
public enum WalletCardType {
    /**
     * A Credit Card.
     */
    Credit(Constants.CREDIT),
    /**
     * A Debit Card.
     */
    Debit(Constants.DEBIT),
    /**
     * An unknown card that does not fit in one of the specific categories
     */
    Unknown(Constants.UNKNOWN);

    // region Constants

    private static class Constants {

        private static final String CREDIT = "CREDIT";
        private static final String DEBIT = "DEBIT";
        private static final String UNKNOWN = "UNKNOWN";
    }

    // endregion Constants

    // region Members

    private static final Map<String, WalletCardType> motifCardTypeMap = new HashMap<>();

    // endregion Members

    // region Constructor

    static {
        // Filled once during class initialisation. Unknown is deliberately absent, so "UNKNOWN"
        // reaches Unknown only through the fallback.
        WalletCardType.motifCardTypeMap.put(Constants.CREDIT, WalletCardType.Credit);
        WalletCardType.motifCardTypeMap.put(Constants.DEBIT, WalletCardType.Debit);
    }

    private final String cardType;

    WalletCardType(final String cardType) {
        this.cardType = cardType;
    }

    // endregion Constructor

    // region Public helpers

    public static WalletCardType fromMotifCardType(String motifCardType) {
        if (motifCardType == null) {
            return Unknown;
        }

        // Lookup is case-sensitive, so "credit" gives Unknown.
        WalletCardType result = motifCardTypeMap.get(motifCardType);

        return result != null ? result : WalletCardType.Unknown;
    }

    @Override
    public String toString() {
        // Returns the upper-case code, for example Credit gives "CREDIT", which fromMotifCardType
        // maps back.
        return this.cardType;
    }

    // endregion Public helpers
}
