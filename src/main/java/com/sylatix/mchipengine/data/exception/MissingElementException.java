/*
 * Missing-element error built on DataElementException, catchable as that or
 * InvalidElementException.
 */
package com.sylatix.mchipengine.data.exception;

import com.sylatix.mchipengine.data.errors.DataElementException;

public class MissingElementException extends DataElementException {

    public MissingElementException() {
        super();
    }
}
