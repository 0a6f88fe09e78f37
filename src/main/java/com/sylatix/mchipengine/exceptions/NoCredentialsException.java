/*
 * Subclass of InvalidContextException with the same NO_VALID_CREDENTIALS code and no added state.
 */
package com.sylatix.mchipengine.exceptions;

public class NoCredentialsException extends InvalidContextException {

    public NoCredentialsException() {
        super();
    }
}
