/*
 * Writes a CardTransaction into a JSONObject under six fixed keys, reading each value from the
 * matching interface getter. There is no reverse parser here.
 */
package com.fenlenix.mwalletsdk.model.card;

import com.fenlenix.de.utility.logging.impl.DELoggerFactory;

import org.json.JSONObject;
import org.slf4j.Logger;

public class CardTransactionUtils {

    private static final Logger LOGGER = DELoggerFactory.getLogger( CardTransactionUtils.class );

    // region Constants

    /**
     * A helper class to keep all constant Strings in one place
     */
    private static class Constants {

        private static final String MERCHANT_INFO_KEY = "merchantInfo";
        private static final String DESCRIPTION_KEY = "description";
        private static final String AMOUNT_KEY = "amount";
        private static final String TRANSACTION_DATE_KEY = "transactionDate";
        private static final String CURRENCY_KEY = "currency";
        private static final String SETTLEMENT_DATE_KEY = "settlementDate";
    }

    // endregion Constants

    // region Public helpers

    public static JSONObject toJSON(final CardTransaction transaction) {
        // A null transaction gives null without logging, so callers can't tell it apart from a
        // failed conversion.
        if (transaction == null) {
            return null;
        }

        try {
            JSONObject result = new JSONObject();

            // With org.json, putting a null value leaves that key out, so a getter that returns
            // null produces no entry instead of a JSON null.
            result.put(Constants.MERCHANT_INFO_KEY, transaction.getMerchantInfo());
            result.put(Constants.DESCRIPTION_KEY, transaction.getDescription());
            result.put(Constants.AMOUNT_KEY, transaction.getAmount());
            result.put(Constants.TRANSACTION_DATE_KEY, transaction.getTransactionDate());
            result.put(Constants.CURRENCY_KEY, transaction.getCurrency());
            result.put(Constants.SETTLEMENT_DATE_KEY, transaction.getSettlementDate());

            return result;
        } catch (Exception e) {
            // Only the exception message is logged, and control falls through to return null.
            LOGGER.error(e.getMessage());
        }

        return null;
    }

    // endregion Public helpers
}
