package com.sylatix.mchipengine.walletinterface.walletexceptions;

/**
 * Checked exception carrying a message only, raised for an invalid profile.
 */
public class InvalidProfileException extends Exception {

    public InvalidProfileException(String message) {
        super(message);
    }
}
