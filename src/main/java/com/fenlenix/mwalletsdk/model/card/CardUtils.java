package com.fenlenix.mwalletsdk.model.card;

import com.fenlenix.de.utility.logging.impl.DELoggerFactory;
import com.fenlenix.mwalletsdk.model.JSONParser;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.slf4j.Logger;

/**
 * A helper class used for serializing and de-serializing cards from and to JSON format.
 *
 * By default, parsing is delegated to the {@link BaseCardParser}.
 *
 * The general parsing flow is divided in two parts:
 *  1. {@link #fromJSONArray(JSONArray)} - This handles the array and parses each element
 *  2. {@link #fromJSON(JSONObject)} - This handles each individual {@link WalletCard}
 */
public class CardUtils {

    private static final Logger LOGGER = DELoggerFactory.getLogger(CardUtils.class);

    // region Constants

    /**
     * A helper class to keep all constant Strings in one place
     */
    private static class Constants {

        private static final String IS_DEFAULT_FOR_PAYMENT_KEY = "isDefaultForPayment";
        private static final String ISSUER_INSTRUMENTS_ID_KEY = "issuerInstrumentId";
        private static final String INSTRUMENTS_ID_KEY = "instrumentId";
        private static final String IMAGE_URI_KEY = "imageURI";
        private static final String TERMS_AND_CONDITIONS_URL_KEY = "termsAndConditionsURL";
        private static final String ORIGINAL_SCHEME_KEY = "originalScheme";
        private static final String MASKED_PAN_KEY = "maskedPan";
        private static final String DIGITIZED_MASKED_PAN_KEY = "digitizedMaskedPan";
        private static final String EXPIRY_DATE_KEY = "expiryDate";
        private static final String ELIGIBLE_FOR_HCE_KEY = "eligibleForHCE";
        private static final String CARD_HOLDER_KEY = "cardHolder";
        private static final String CARD_TYPE_KEY = "cardType";
        private static final String CARD_STATUS_KEY = "cardStatus";
        private static final String TOKEN_REFERENCE_KEY = "tokenReference";
        private static final String DIGITIZED_TYPE_KEY = "type";
    }

    // endregion Constants

    // region Public helpers

    // region Parsers

    public static List<WalletCard> fromJSONArray(JSONArray jsonArray) {
        // A new BaseCardParser is used per call. Unreadable cards are dropped, so the list can be
        // shorter than the array.
        return fromJSONArray(jsonArray, new BaseCardParser());
    }

    /**
     * A helper method for parsing {@link WalletCard} instances from {@link JSONArray}.
     * Elements that cannot be read or parsed are skipped.
     *
     * @param json       - We will extract {@link WalletCard} objects from here
     * @param cardParser - We will use this to parse each individual {@link WalletCard}
     * @param <T>        - The type of the {@link WalletCard} that we want to parse
     **/
    public static <T extends WalletCard> List<T> fromJSONArray(JSONArray json, JSONParser<T> cardParser) {
        // A null array throws NullPointerException. An empty array gives an empty list. Surviving
        // cards keep their array order.
        List<T> result = new ArrayList<>();
        for (int i = 0; i < json.length(); i++) {
            try {
                // getJSONObject throws for a non-object element. That element is skipped and the
                // loop continues.
                T card = cardParser.parse(json.getJSONObject(i));
                if (card != null) {
                    result.add(card);
                }
            } catch (JSONException e) {
                LOGGER.error(e.getMessage());
            }
        }

        return result;
    }

    public static WalletCard fromJSON(JSONObject json) {
        return BaseCardParser.fromJSON(json);
    }

    /**
     * There is no null check here. A null parser throws, and a null json is passed to the parser
     * as is.
     */
    public static <T extends WalletCard> T fromJSON(JSONObject json, JSONParser<T> parser) {
        return parser.parse(json);
    }

    // endregion Parsers

    public static Map<String, WalletCard> createIndexingMap(List<WalletCard> cards ) {
        // Keyed by instrument id, and a later card with the same id replaces the earlier one. A
        // null list gives an empty map, and a null element throws.
        Map<String, WalletCard> result = new HashMap<>();

        if (cards != null) {
            for (WalletCard card : cards) {
                result.put(card.getInstrumentId(), card);
            }
        }

        return result;
    }

    /**
     * Writes model key names such as "maskedPan" and "originalScheme", not the server names
     * BaseCardParser reads.
     */
    public static JSONObject toJSON(final WalletCard card) {
        if (card == null) {
            return null;
        }

        try {
            JSONObject result = new JSONObject();

            // A null value makes put drop the key, so absent fields are left out rather than
            // written as null.
            result.put(Constants.INSTRUMENTS_ID_KEY, card.getInstrumentId());
            result.put(Constants.ISSUER_INSTRUMENTS_ID_KEY, card.getIssuerInstrumentId());
            result.put(Constants.ORIGINAL_SCHEME_KEY, card.getOriginalScheme());
            result.put(Constants.IS_DEFAULT_FOR_PAYMENT_KEY, card.isDefaultForPayment());
            result.put(Constants.IMAGE_URI_KEY, card.getImageURI());
            result.put(Constants.TERMS_AND_CONDITIONS_URL_KEY, card.getTermsAndConditionsURL());
            // Enums are written through toString as their own string codes, for example
            // DigitizationPending becomes "DigitizationPending". Null enums are skipped, since
            // calling toString on them would throw.
            if (card.getCardStatus() != null) {
                result.put(Constants.CARD_STATUS_KEY, card.getCardStatus().toString());
            }
            result.put(Constants.TOKEN_REFERENCE_KEY, card.getTokenReference());
            result.put(Constants.MASKED_PAN_KEY, card.getMaskedPan());
            result.put(Constants.DIGITIZED_MASKED_PAN_KEY, card.getDigitizedMaskedPan());
            result.put(Constants.EXPIRY_DATE_KEY, card.getExpiryDate());
            result.put(Constants.ELIGIBLE_FOR_HCE_KEY, card.isEligibleForHCE());
            if (card.getCardType() != null) {
                result.put(Constants.CARD_TYPE_KEY, card.getCardType().toString());
            }
            if (card.getDigitizationType() != null) {
                // Writes the code, for example "CARD_HCE", under the same "type" key and values
                // that BaseCardParser reads.
                result.put(Constants.DIGITIZED_TYPE_KEY, card.getDigitizationType().toString());
            }

            result.put(Constants.CARD_HOLDER_KEY, card.getCardHolder());

            return result;
        } catch (Exception e) {
            LOGGER.error(e.getMessage());
        }

        return null;
    }

    // endregion Public helpers
}
