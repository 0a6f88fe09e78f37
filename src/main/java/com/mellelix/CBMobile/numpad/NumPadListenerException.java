/*
 * Unchecked exception that carries only a message and no cause.
 */
package com.mellelix.CBMobile.numpad;

public class  NumPadListenerException extends RuntimeException {
    public NumPadListenerException(String message) {
        super(message);
    }
}
