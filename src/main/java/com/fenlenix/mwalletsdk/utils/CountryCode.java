package com.fenlenix.mwalletsdk.utils;

import android.icu.util.Region;

/**
 * A country, found by its ISO 3166 alpha-2 or alpha-3 code, with its numeric code.
 */
public class CountryCode {
    private final String code;
    private final int numeric;

    private CountryCode(String code, int numeric) {
        this.code = code;
        this.numeric = numeric;
    }

    /**
     * @return the country, or null when the code names none
     */
    public static CountryCode getByCode(String code) {
        if (code == null) {
            return null;
        }
        try {
            Region region = Region.getInstance(code.trim().toUpperCase(java.util.Locale.ROOT));
            return new CountryCode(region.toString(), region.getNumericCode());
        } catch (IllegalArgumentException e) {
            return null;
        }
    }

    public String getCode() {
        return code;
    }

    public int getNumeric() {
        return numeric;
    }
}
