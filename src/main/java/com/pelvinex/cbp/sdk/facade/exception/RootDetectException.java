package com.pelvinex.cbp.sdk.facade.exception;

/**
 * The device was found to give super-user access.
 */
public class RootDetectException extends RuntimeException {

    public RootDetectException() {
        super("Super-user access detected");
    }
}
