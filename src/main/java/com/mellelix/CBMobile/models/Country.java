package com.mellelix.CBMobile.models;

/**
 * A country from the bank's /GetCountries list: its code and the name shown in the spinner.
 */
public class Country {
    private final String code;
    private final String name;

    public Country(String code, String name) {
        this.code = code;
        this.name = name;
    }

    public String getCode() {
        return code;
    }

    public String getName() {
        return name;
    }
}
