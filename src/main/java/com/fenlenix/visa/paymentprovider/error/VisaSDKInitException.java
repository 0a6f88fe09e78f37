/*
 * Unchecked exception for a failed Visa SDK initialization, with a fixed default message or a
 * caller-supplied one.
 */
package com.fenlenix.visa.paymentprovider.error;

public class VisaSDKInitException extends RuntimeException {

    public VisaSDKInitException(Exception e) {
        super("Visa sdk init fail", e);
    }

    public VisaSDKInitException() {
        super("Visa sdk init fail");
    }

    public VisaSDKInitException(String message) {
        super(message);
    }

}
