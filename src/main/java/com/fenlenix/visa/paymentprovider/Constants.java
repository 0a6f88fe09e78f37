/*
 * Holds two string identifiers for Visa card replenishment errors.
 */
package com.fenlenix.visa.paymentprovider;

public class Constants {
    public static final String VISA_CARD_CONFIRM_REPLENISHMENT_ERROR = "VisaCardConfirmReplenishmentError";
    public static final String VISA_CARD_REPLENISHMENT_ERROR = "VisaCardReplenishmentError";
}
