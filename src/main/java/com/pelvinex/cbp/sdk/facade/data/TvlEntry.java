/*
 * Holds one log record, with all fields set at construction. Gson serializes all seven fields,
 * including those without getters, when a replenishment request is built. Renaming or adding a
 * field therefore changes the JSON that gets signed and sent.
 */
package com.pelvinex.cbp.sdk.facade.data;

/**
 * One transaction verification log record.
 */
public class TvlEntry {

    private int atc;
    private String unpredictableNumber;
    private String amount;
    private String currencyCode;
    private String transactionDate;
    private String transactionType;
    private boolean cvmPerformed;

    public TvlEntry(int atc, String unpredictableNumber, String amount, String currencyCode,
                    String transactionDate, String transactionType, boolean cvmPerformed) {
        this.atc = atc;
        this.unpredictableNumber = unpredictableNumber;
        this.amount = amount;
        this.currencyCode = currencyCode;
        this.transactionDate = transactionDate;
        this.transactionType = transactionType;
        this.cvmPerformed = cvmPerformed;
    }

    public int getAtc() {
        return atc;
    }

    public String getAmount() {
        return amount;
    }

    public boolean isCvmPerformed() {
        return cvmPerformed;
    }
}
