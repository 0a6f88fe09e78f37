/*
 * Checked exception for rejected input, carrying only a message.
 */
package com.sylatix.mpsdk.componentinterface.database.exception;

public class InvalidInput extends Exception {
    public InvalidInput(String message) {
        super(message);
    }
}
