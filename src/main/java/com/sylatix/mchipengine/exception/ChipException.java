/*
 * Base checked exception of the chip data errors, holding only a message.
 */
package com.sylatix.mchipengine.exception;

public class ChipException extends Exception {

    public ChipException(String message) {
        super(message);
    }
}
