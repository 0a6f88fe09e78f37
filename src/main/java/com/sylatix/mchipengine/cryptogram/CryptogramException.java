/*
 * Base checked exception for cryptogram failures, carrying only a message.
 */
package com.sylatix.mchipengine.cryptogram;

public class CryptogramException extends Exception {

    public CryptogramException(String message) {
        super(message);
    }
}
