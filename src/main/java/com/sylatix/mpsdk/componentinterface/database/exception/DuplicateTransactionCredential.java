package com.sylatix.mpsdk.componentinterface.database.exception;

/**
 * A credential with the same card and ATC is stored already.
 */
public class DuplicateTransactionCredential extends RuntimeException {
    public DuplicateTransactionCredential(String cardId, int atc, String message) {
        super(message + ": " + cardId + "/" + atc);
    }
}
