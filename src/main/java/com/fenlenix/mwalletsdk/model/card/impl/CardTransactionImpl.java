/*
 * Turns a JSON array of transaction objects into a list of CardTransaction values, each a mutable
 * holder of six string fields. fromJSONArray walks the array in order and hands each element to
 * fromJSONObject, which fills a fresh instance through its public setters; those setters also let
 * other code build or change an instance directly.
 */
package com.fenlenix.mwalletsdk.model.card.impl;

import com.fenlenix.mwalletsdk.model.card.CardTransaction;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CardTransactionImpl implements CardTransaction {

    private String merchantInfo;
    private String description;
    private String amount;
    private String transactionDate;
    private String currency;
    private String settlementDate;

    @Override
    public String getMerchantInfo() {
        return this.merchantInfo;
    }

    public void setMerchantInfo(String merchantInfo) {
        this.merchantInfo = merchantInfo;
    }

    @Override
    public String getDescription() {
        return this.description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    @Override
    public String getAmount() {
        return this.amount;
    }

    public void setAmount(String amount) {
        this.amount = amount;
    }

    @Override
    public String getTransactionDate() {
        return this.transactionDate;
    }

    public void setTransactionDate(String transactionDate) {
        this.transactionDate = transactionDate;
    }

    @Override
    public String getCurrency() {
        return currency;
    }

    public void setCurrency(String currency) {
        this.currency = currency;
    }

    @Override
    public String getSettlementDate() {
        return this.settlementDate;
    }

    public void setSettlementDate(String settlementDate) {
        this.settlementDate = settlementDate;
    }

    /**
     * A null array gives an immutable empty list; otherwise the result is a new ArrayList in array
     * order, e.g. two objects give a list of two. If any element is not a JSON object,
     * getJSONObject throws and no list is returned at all, so an array holding an object and then
     * the string "x" fails at index 1.
     */
    public static List<CardTransaction> fromJSONArray(JSONArray cardTransactions) throws JSONException {

        if (cardTransactions == null) {
            return Collections.emptyList();
        }
        List<CardTransaction> transactions = new ArrayList<>();
        for (int i = 0; i < cardTransactions.length(); i++) {
            JSONObject jsonObject = cardTransactions.getJSONObject(i);
            transactions.add(fromJSONObject(jsonObject));
        }
        return transactions;
    }

    /**
     * Each field is read with optString, so a missing key does not throw and yields optString's
     * default instead of null; amount and both dates stay raw strings with no parsing or format
     * check.
     */
    private static CardTransaction fromJSONObject(JSONObject jsonObject) {
        CardTransactionImpl transaction = new CardTransactionImpl();
        transaction.setMerchantInfo(jsonObject.optString("merchantInfo"));
        transaction.setDescription(jsonObject.optString("description"));
        transaction.setAmount(jsonObject.optString("amount"));
        transaction.setTransactionDate(jsonObject.optString("transactionDate"));
        transaction.setCurrency(jsonObject.optString("currency"));
        transaction.setSettlementDate(jsonObject.optString("settlementDate"));
        return transaction;
    }
}
