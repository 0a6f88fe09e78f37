/*
 * Maps the two address kinds to the strings BILLING and SHIPPING; toString returns them and
 * fromString parses them back.
 */
package com.mellelix.CBMobile.models;

public enum AddressType {
    BillingAddress(Constants.BILLING),
    ShippingAddress(Constants.SHIPPING);

    private final String addressType;

    AddressType(String addressType) {
        this.addressType = addressType;
    }

    /**
     * Any other text, including case variants such as billing, returns null. A null argument
     * throws NullPointerException from the string switch.
     */
    public static AddressType fromString(String text) {
        switch (text) {
            case Constants.BILLING:
                return BillingAddress;
            case Constants.SHIPPING:
                return ShippingAddress;
            default:
                return null;
        }
    }

    @Override
    public String toString() {
        return addressType;
    }

    private static class Constants {
        private static final String BILLING = "BILLING";
        private static final String SHIPPING = "SHIPPING";

    }
}
