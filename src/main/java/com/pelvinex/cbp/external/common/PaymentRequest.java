/*
 * Transaction-type holder nested in PaymentDataRequest, written by setter only.
 */
package com.pelvinex.cbp.external.common;

public class PaymentRequest {

    private String transactionType;

    public void setTransactionType(String transactionType) {
        this.transactionType = transactionType;
    }
}
