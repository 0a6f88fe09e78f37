/*
 * Unchecked engine error carrying only a message, so callers need not declare it.
 */
package com.sylatix.mchipengine.exceptions;

public class EngineRuntimeException extends RuntimeException {

    public EngineRuntimeException(String message) {
        super(message);
    }
}
