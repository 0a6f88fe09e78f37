/*
 * Outgoing payment-data request built only through setters, with no getters. Here atc is a String,
 * while PaywaveData keeps it as an int.
 */
package com.pelvinex.cbp.external.common;

public class PaymentDataRequest {

    private String encryptionMetaData;
    private String clientPaymentDataID;
    private PaymentRequest paymentRequest;
    private String atc;

    public void setEncryptionMetaData(String encryptionMetaData) {
        this.encryptionMetaData = encryptionMetaData;
    }

    public void setClientPaymentDataID(String clientPaymentDataID) {
        this.clientPaymentDataID = clientPaymentDataID;
    }

    public void setPaymentRequest(PaymentRequest paymentRequest) {
        this.paymentRequest = paymentRequest;
    }

    public void setAtc(String atc) {
        this.atc = atc;
    }
}
