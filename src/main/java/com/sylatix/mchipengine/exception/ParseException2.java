/*
 * Parse failure exception carrying a message; ValidationException extends it.
 */
package com.sylatix.mchipengine.exception;

public class ParseException2 extends ChipException {
    public ParseException2(String message) {
        super(message);
    }
}
