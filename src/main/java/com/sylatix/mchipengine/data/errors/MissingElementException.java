/*
 * Signals a missing element; inherits InvalidElementException's fixed message and adds no state.
 */
package com.sylatix.mchipengine.data.errors;

import com.sylatix.mchipengine.data.exceptions.InvalidElementException;

public class MissingElementException extends InvalidElementException {

    public MissingElementException() {
        super();
    }
}
