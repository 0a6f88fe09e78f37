package com.sylatix.mchipengine.exception;

/**
 * Extends ChipException directly, not ParseException2, so a handler for ParseException2 does not
 * catch it.
 */
public final class EmptyException extends ChipException {

    /**
     * Instantiates a new empty exception.
     */
    public EmptyException() {
        // The no-argument form carries an empty message.
        super("");
    }

    /**
     * Instantiates a new empty exception.
     *
     * @param message the message
     */
    public EmptyException(final String message) {
        super(message);
    }
}
