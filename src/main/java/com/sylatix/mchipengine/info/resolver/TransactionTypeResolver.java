/*
 * Maps the current transaction's type byte to a RichTransactionType. For contactless, the byte
 * comes from the card data's TransactionType element, and a zero authorised amount together with a
 * special merchant category code returns TRANSIT first. For DSRP, the byte comes from the engine's
 * input data.
 */
package com.sylatix.mchipengine.info.resolver;

import com.sylatix.mchipengine.tlv.MerchantCategoryCode;
import com.sylatix.mchipengine.tlv.TransactionType;
import com.sylatix.mchipengine.data.errors.DataElementException;
import com.sylatix.mchipengine.transaction.context.DsrpTransactionEngine;
import com.sylatix.mchipengine.transaction.context.TransactionContext;
import com.sylatix.mchipengine.walletinterface.walletcommonenumeration.CredentialsScope;
import com.sylatix.mchipengine.walletinterface.walletcommonenumeration.RichTransactionType;

public final class TransactionTypeResolver {
    private TransactionContext context;


    public TransactionTypeResolver(TransactionContext context) {
      this.context = context;
    }

    public final RichTransactionType getTransactionType() throws DataElementException {
        // The byte stays 0, and so maps to PURCHASE, for any scope other than contactless or DSRP.
        byte type = 0;
        if (context.getCredentialsScope() == CredentialsScope.CONTACTLESS) {
            type = ((TransactionType) context.cardData.getElement(TransactionType.class)).getValue().byteValue();
            try {
                // A DataElementException for a missing merchant category code or amount is
                // swallowed, so classification falls back to the type byte.
                MerchantCategoryCode merchantCategoryCode = (MerchantCategoryCode) context.cardData.getElement(MerchantCategoryCode.class);
                if (context.cardData.getAmountAuthorised().getValue().longValue() == 0L && merchantCategoryCode.isSpecialCategory()) {
                    return RichTransactionType.TRANSIT;
                }
            } catch (DataElementException ignored) {
            }
        } else if (context.getCredentialsScope() == CredentialsScope.DSRP) {
            // Assumes that a DSRP-scoped context is a DsrpTransactionEngine; any other class fails
            // the cast.
            type = ((DsrpTransactionEngine) context).inputData.getTransactionType();
        }
        // Example: type byte 9 gives PURCHASE_WITH_CASHBACK, and any value not listed, such as 2,
        // gives UNKNOWN.
        switch (type) {
            case 0:
                return RichTransactionType.PURCHASE;
            case 1:
                return RichTransactionType.CASH;
            case 9:
                return RichTransactionType.PURCHASE_WITH_CASHBACK;
            case 32:
                return RichTransactionType.REFUND;
            default:
                return RichTransactionType.UNKNOWN;
        }
    }
}
