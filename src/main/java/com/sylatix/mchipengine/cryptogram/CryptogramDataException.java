/*
 * Checked cryptogram failure about its data, catchable as any CryptogramException.
 */
package com.sylatix.mchipengine.cryptogram;

public class CryptogramDataException extends CryptogramException {

    public CryptogramDataException(String message) {
        super(message);
    }
}
