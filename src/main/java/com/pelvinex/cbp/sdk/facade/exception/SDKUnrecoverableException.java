/*
 * An unchecked exception that carries only a message and no SDK error type.
 */
package com.pelvinex.cbp.sdk.facade.exception;

public class SDKUnrecoverableException extends RuntimeException {

    public SDKUnrecoverableException(String message) {
        super(message);
    }
}
