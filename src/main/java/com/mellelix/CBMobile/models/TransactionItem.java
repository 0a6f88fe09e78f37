/*
 * Flattens an SDK CardTransaction into display strings and reformats its transaction date for list
 * and detail views.
 */
package com.mellelix.CBMobile.models;

import com.fenlenix.mwalletsdk.model.card.CardTransaction;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

public class TransactionItem {

    public String merchant, description, amountWithCurrency, transDate, settDate;

    public static TransactionItem fromCardTransaction(CardTransaction cardTransaction) {
        TransactionItem transItem = new TransactionItem();
        transItem.merchant = cardTransaction.getMerchantInfo();
        transItem.description = cardTransaction.getDescription();
        // Joins amount and currency with a space, so 12.50 and USD give "12.50 USD". A null part
        // appears as the text null.
        transItem.amountWithCurrency = cardTransaction.getAmount()   +" "+cardTransaction.getCurrency();
        transItem.transDate = cardTransaction.getTransactionDate();
        transItem.settDate = cardTransaction.getSettlementDate();
        return transItem;
    }

    public String getMerchant(){
        return merchant;
    }

    /**
     * Parses transDate with the yyyy/MM/dd HH:mm pattern and outputs the abbreviated month and
     * day, with month names in the default locale. It throws ParseException if the text does not
     * begin with that pattern, and NullPointerException if transDate is null.
     */
    public String getTransDate() throws ParseException {
        SimpleDateFormat input = new SimpleDateFormat("yyyy/MM/dd HH:mm");
        Date date = input.parse(transDate);
        SimpleDateFormat output = new SimpleDateFormat("MMM dd");
        return output.format(date);
    }

    /**
     * Same parsing as getTransDate, but the output is day-month-year in the dd-MMM yyyy form for
     * the detail view.
     */
    public String getTransDetailDate() throws ParseException {
        SimpleDateFormat input = new SimpleDateFormat("yyyy/MM/dd HH:mm");
        Date date = input.parse(transDate);
        SimpleDateFormat output = new SimpleDateFormat("dd-MMM yyyy");
        return output.format(date);
    }

    public String getAmountWithCurrency(){
        return amountWithCurrency;
    }

    public String getDescription() {
        return description;
    }
}
