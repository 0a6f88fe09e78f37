/*
 * Maps each event category to the broadcast action string that MWalletEventManager defines.
 * fromString reverses that mapping and treats anything it does not recognize as OTHER.
 */
package com.fenlenix.mwalletsdk.events;

@SuppressWarnings("WeakerAccess")
public enum MWalletEventCategory {
    PAYMENT(MWalletEventManager.ACTION_PAYMENT_MWALLET),
    CARD(MWalletEventManager.ACTION_CARDS_MWALLET),
    WALLET(MWalletEventManager.ACTION_WALLET_MWALLET),
    ERROR(MWalletEventManager.ACTION_ERROR_MWALLET),
    OTHER(MWalletEventManager.ACTION_OTHER_MWALLET);

    private final String name;

    MWalletEventCategory(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    /**
     * Compares the value with the action strings, not with the constant names.
     * "ACTION_CARDS_MWALLET" gives CARD, while "CARD", null or any unknown text gives OTHER.
     */
    public static MWalletEventCategory fromString(String value) {
        for (MWalletEventCategory eventCategory : MWalletEventCategory.values()) {
            if (eventCategory.getName().equals(value)) {
                return eventCategory;
            }
        }
        return OTHER;
    }
}
