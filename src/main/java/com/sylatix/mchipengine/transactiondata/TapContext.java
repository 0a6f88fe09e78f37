package com.sylatix.mchipengine.transactiondata;

import com.sylatix.mchipengine.tlv.AmountAuthorised;
import com.sylatix.mchipengine.tlv.TransactionCurrencyCode;

/**
 * The first tap of a two-tap transaction, which the second tap must match.
 */
public final class TapContext {

    public final AmountAuthorised amount;
    public final TransactionCurrencyCode country;
    public final boolean mChipEnabled;

    public TapContext(AmountAuthorised amount, TransactionCurrencyCode country, boolean mChipEnabled) {
        this.amount = amount;
        this.country = country;
        this.mChipEnabled = mChipEnabled;
    }
}
