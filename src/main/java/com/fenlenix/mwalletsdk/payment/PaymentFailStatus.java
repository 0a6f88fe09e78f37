/*
 * Reasons a payment was cancelled, each carrying a code string equal to its constant name.
 */
package com.fenlenix.mwalletsdk.payment;

public enum PaymentFailStatus {
    CANCELLED_BY_USER("CANCELLED_BY_USER"), CANCELLED_BY_DEVICE_LOCKED("CANCELLED_BY_DEVICE_LOCKED"), CANCELLED_BY_TIMEOUT("CANCELLED_BY_TIMEOUT"), CANCELLED_BY_DEVICE_UNSECURE("CANCELLED_BY_DEVICE_UNSECURE"), CANCELLED_BY_INVALID_DEFAULT_CARD("CANCELLED_BY_INVALID_DEFAULT_CARD"), UNKNOWN("UNKNOWN");

    private final String code;

    private PaymentFailStatus(String code) {this.code = code;}

    public String getCode() {
        return code;
    }

    /**
     * Works because each code matches its name: "CANCELLED_BY_TIMEOUT" maps back to that constant,
     * while null, "cancelled_by_timeout" or any unknown text gives UNKNOWN.
     */
    public static PaymentFailStatus fromCode(String code) {
        if (code == null)
            return UNKNOWN;
        try {
            return PaymentFailStatus.valueOf(code);
        } catch (Exception ignored) {
            return UNKNOWN;
        }
    }
}
