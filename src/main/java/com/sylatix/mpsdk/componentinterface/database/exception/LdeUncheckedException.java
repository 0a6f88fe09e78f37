package com.sylatix.mpsdk.componentinterface.database.exception;

/**
 * The local database could not do what was asked.
 */
public class LdeUncheckedException extends RuntimeException {
    public LdeUncheckedException(String message) {
        super(message);
    }
}
