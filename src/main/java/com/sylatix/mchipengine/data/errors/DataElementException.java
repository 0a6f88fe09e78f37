/*
 * Element error carrying the fixed message inherited from InvalidElementException.
 */
package com.sylatix.mchipengine.data.errors;

public class DataElementException extends MissingElementException {

    public DataElementException() {
        super();
    }
}
