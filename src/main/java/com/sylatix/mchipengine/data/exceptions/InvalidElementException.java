/*
 * Checked chip error for an unusable element, always carrying the message "element not available".
 */
package com.sylatix.mchipengine.data.exceptions;

import com.sylatix.mchipengine.exception.ChipException;

public class InvalidElementException extends ChipException {

    public InvalidElementException() {
        super("element not available");
    }
}
