/*
 * Holds the plain-decimal strings produced by calculateAmountAndTip; the transaction amount has no
 * getter, so only the tip and total can be read.
 */
package com.pelvinex.cbp.mpqr.facade;

public class MpqrAmounts {

    private final String transactionAmount;
    private final String tipAmount;
    private final String totalAmount;

    public MpqrAmounts(String transactionAmount, String tipAmount, String totalAmount) {
        this.transactionAmount = transactionAmount;
        this.tipAmount = tipAmount;
        this.totalAmount = totalAmount;
    }

    public String getTipAmount() {
        return tipAmount;
    }

    public String getTotalAmount() {
        return totalAmount;
    }
}
