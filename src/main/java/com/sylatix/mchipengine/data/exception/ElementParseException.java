/*
 * Parse failure for data elements, passing its message to ParseException2.
 */
package com.sylatix.mchipengine.data.exception;

import com.sylatix.mchipengine.exception.ParseException2;

public class ElementParseException extends ParseException2 {

    public ElementParseException(String message) {
        super(message);
    }
}
