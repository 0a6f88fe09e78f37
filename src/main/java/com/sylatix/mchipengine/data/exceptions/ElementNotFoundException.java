/*
 * Element lookup failure at the bottom of the missing-element chain under ChipException.
 */
package com.sylatix.mchipengine.data.exceptions;

import com.sylatix.mchipengine.data.exception.MissingElementException;

public class ElementNotFoundException extends MissingElementException {

    public ElementNotFoundException() {
        super();
    }
}
