package com.sylatix.mpsdk.componentinterface;

/**
 * Thrown while a key rollover keeps the cards out of reach.
 */
public class RolloverInProgressException extends Exception {
    public RolloverInProgressException(String message) {
        super(message);
    }
}
