/*
 * Checked exception with a fixed message for an absent private key CRT component.
 */
package com.sylatix.mchipengine.exceptionmanagement;

public class MchipCrtComponentMissingException extends Exception {

    public MchipCrtComponentMissingException() {
        super("ICC private key CRT component missing");
    }
}
