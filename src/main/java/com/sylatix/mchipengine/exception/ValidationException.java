/*
 * A ParseException2 subtype, so handlers of ParseException2 also catch it.
 */
package com.sylatix.mchipengine.exception;

public final class ValidationException extends ParseException2 {

    public ValidationException(String message) {
        super(message);
    }
}
