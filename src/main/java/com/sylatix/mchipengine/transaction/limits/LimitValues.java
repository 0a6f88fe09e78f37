/*
 * Holds default transaction counts and validity periods for low-value and high-value transactions.
 */
package com.sylatix.mchipengine.transaction.limits;

public final class LimitValues {
    public int lowValueMaxTransactions = 3;
    public int highValueMaxTransactions = 3;
    public int lowValueValidityPeriod = 300000;
    public int highValueValidityPeriod = 300000;
}
