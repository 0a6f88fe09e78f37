package com.sylatix.mpsdk.componentinterface;

/**
 * Card-level data for the wallet: account and product type, cardholder validation and timeouts.
 */
public interface WalletData {
    CardAccountType getAccountType();

    CardProductType getProductType();

    CardholderValidator getCardholderValidator();

    int getCvmResetTimeout();

    int getDualTapResetTimeout();
}
