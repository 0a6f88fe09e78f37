/*
 * Mutable bean of one transaction log's values, with a no-argument constructor and a getter and
 * setter for each field. The full constructor turns the two byte arrays into hex strings. The
 * setters store strings as given, with no hex conversion or check.
 */
package com.sylatix.mpsdk.implementation;

import com.sylatix.mpsdk.utils.bytes.ByteArray;

/**
 * The stored form of a transaction log (JSON): the card, the unpredictable number and the
 * transaction id as hex, the date, amount, currency and cryptogram format.
 */
public class TransactionLogJson {
    private String tokenUniqueReference;
    private String unpredictableNumber;
    private long date;
    private long amount;
    private int currencyCode;
    /**
     * Kept as one signed byte, so a format value above 127 reads back negative from
     * getCryptogramFormat.
     */
    private byte cryptogramFormat;
    private String transactionId;

    public TransactionLogJson() {
    }

    public TransactionLogJson(String tokenUniqueReference, byte[] unpredictableNumber, long date, long amount,
            int currencyCode, byte cryptogramFormat, byte[] transactionId) {
        this.tokenUniqueReference = tokenUniqueReference;
        // A null unpredictable number stays null.
        this.unpredictableNumber = unpredictableNumber == null ? null : ByteArray.of(unpredictableNumber).toHexString();
        this.date = date;
        this.amount = amount;
        this.currencyCode = currencyCode;
        this.cryptogramFormat = cryptogramFormat;
        // Unlike the unpredictable number, a null transaction id becomes the empty string, so
        // getTransactionId then returns "" and never null for this constructor.
        this.transactionId = transactionId == null ? "" : ByteArray.of(transactionId).toHexString();
    }

    public String getTokenUniqueReference() {
        return tokenUniqueReference;
    }

    public void setTokenUniqueReference(String tokenUniqueReference) {
        this.tokenUniqueReference = tokenUniqueReference;
    }

    public String getUnpredictableNumber() {
        return unpredictableNumber;
    }

    public void setUnpredictableNumber(String unpredictableNumber) {
        this.unpredictableNumber = unpredictableNumber;
    }

    public long getDate() {
        return date;
    }

    public void setDate(long date) {
        this.date = date;
    }

    public long getAmount() {
        return amount;
    }

    public void setAmount(long amount) {
        this.amount = amount;
    }

    public int getCurrencyCode() {
        return currencyCode;
    }

    public void setCurrencyCode(int currencyCode) {
        this.currencyCode = currencyCode;
    }

    public byte getCryptogramFormat() {
        return cryptogramFormat;
    }

    public void setCryptogramFormat(byte cryptogramFormat) {
        this.cryptogramFormat = cryptogramFormat;
    }

    public String getTransactionId() {
        return transactionId;
    }

    public void setTransactionId(String transactionId) {
        this.transactionId = transactionId;
    }
}
