/*
 * Length or structure error found in TLV or DOL bytes, a kind of ElementParseException.
 */
package com.sylatix.mchipengine.data.exceptions;

import com.sylatix.mchipengine.data.exception.ElementParseException;

public class InvalidLengthException extends ElementParseException {

    public InvalidLengthException(String message) {
        super(message);
    }
}
