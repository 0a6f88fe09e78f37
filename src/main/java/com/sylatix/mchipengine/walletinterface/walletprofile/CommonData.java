/*
 * Card data shared by contactless and remote payment: PAN, product and account type, card country,
 * and whether a transaction id is required.
 */
package com.sylatix.mchipengine.walletinterface.walletprofile;

import com.sylatix.mchipengine.walletinterface.walletcommonenumeration.AccountType;
import com.sylatix.mchipengine.walletinterface.walletcommonenumeration.ProductType;

public interface CommonData {

    byte[] getPan();

    ProductType getProductType();

    AccountType getAccountType();

    byte[] getCardCountryCode();

    boolean isTransactionIdRequired();
}
