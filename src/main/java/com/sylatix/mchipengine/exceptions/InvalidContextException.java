/*
 * Engine exception that is always created with the NO_VALID_CREDENTIALS error code.
 */
package com.sylatix.mchipengine.exceptions;

public class InvalidContextException extends MChipEngineException {

    public InvalidContextException() {
        super(EngineErrorCode.NO_VALID_CREDENTIALS);
    }
}
