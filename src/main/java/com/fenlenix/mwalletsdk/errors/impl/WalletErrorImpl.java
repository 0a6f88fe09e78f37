/*
 * The single concrete IWalletError, built by WalletErrorBuilder.buildError. It extends Exception
 * so a value can also be thrown, and it passes the message to the superclass so getMessage matches
 * getErrorMessage.
 */
package com.fenlenix.mwalletsdk.errors.impl;

import com.fenlenix.mwalletsdk.errors.IWalletError;

public class WalletErrorImpl extends Exception implements IWalletError {

    /**
     * Assigned only in the constructor, and no setters exist, so an instance keeps its code and
     * message once built.
     */
    private WalletErrorCode errorCode;
    private String errorMessage;

    public WalletErrorImpl(WalletErrorCode errorCode, String errorMessage) {
        super(errorMessage);
        this.errorCode = errorCode;
        this.errorMessage = errorMessage;
    }

    @Override
    public WalletErrorCode getErrorCode() {
        return errorCode;
    }

    @Override
    public String getErrorMessage() {
        return errorMessage;
    }

    @Override
    public String toString() {
        return "WalletErrorImpl{" +
                "errorCode=" + errorCode +
                ", errorMessage='" + errorMessage + '\'' +
                '}';
    }
}
