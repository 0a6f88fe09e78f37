package com.sylatix.mpsdk.utils.currency;

import java.util.Currency;

/**
 * ISO 4217 look-ups.
 */
public final class Iso4217CurrencyUtils {

    private Iso4217CurrencyUtils() {
    }

    /** The alphabetic code for a numeric one ("978" gives "EUR"), or null when unknown. */
    public static String getCodeFromNumericValue(String numericValue) {
        int numeric;
        try {
            numeric = Integer.parseInt(numericValue.trim());
        } catch (NumberFormatException e) {
            return null;
        }
        for (Currency currency : Currency.getAvailableCurrencies()) {
            if (currency.getNumericCode() == numeric) {
                return currency.getCurrencyCode();
            }
        }
        return null;
    }
}
