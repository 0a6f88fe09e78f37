/*
 * Raised when a TLV element cannot be built, such as without a tag.
 */
package com.sylatix.mchipengine.exception;

public class ElementBuildException extends ChipException {

    public ElementBuildException(String message) {
        super(message);
    }
}
