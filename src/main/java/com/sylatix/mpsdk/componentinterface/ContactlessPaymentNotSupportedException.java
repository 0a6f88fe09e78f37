/*
 * Checked exception that carries only a message, with no cause or code.
 */
package com.sylatix.mpsdk.componentinterface;

public class ContactlessPaymentNotSupportedException extends Exception {
    public ContactlessPaymentNotSupportedException(String message) {
        super(message);
    }
}
