/*
 * Turns one card JSON object into a WalletCard through three chained fromJSON overloads. The first
 * reads and maps the status, the second reads the issuer instrument id, and the third reads the
 * remaining fields and builds the card with WalletCardImpl's builder. Missing required keys make
 * it return null instead of throwing. parse exposes this as a JSONParser, so
 * CardUtils.fromJSONArray can use it and skip the null results.
 */
package com.fenlenix.mwalletsdk.model.card;

import android.util.Log;

import com.fenlenix.de.motifconnector.nativekit.JSONUtils;
import com.fenlenix.mwalletsdk.model.JSONParser;
import com.fenlenix.mwalletsdk.model.card.impl.WalletCardImpl;

import org.json.JSONException;
import org.json.JSONObject;

public class BaseCardParser implements JSONParser<WalletCard> {
    public static WalletCard fromJSON(JSONObject json) {
        // The null guard is needed because fromMotifStatus switches on the string, and in Java a
        // switch on null throws NullPointerException. A status that fromMotifStatus doesn't map,
        // for example "PENDING", also ends up as a null status.
        String motifStatusStr = JSONUtils.getOptString(json, Constants.CARD_STATUS_KEY);
        WalletCardStatus status = (motifStatusStr != null) ? WalletCardStatus.fromMotifStatus(motifStatusStr) : null;

        return fromJSON(json, status);
    }

    private static WalletCard fromJSON(JSONObject json, WalletCardStatus cardStatus) {
        String issuerInstrumentId = JSONUtils.getOptString(json, Constants.INSTRUMENTS_ISSUER_ID_KEY);

        return fromJSON(json, issuerInstrumentId, cardStatus);
    }

    private static WalletCard fromJSON(JSONObject json, String issuerInstrumentId, WalletCardStatus cardStatus) {
        try {
            // Data
            String instrumentId = json.getString(Constants.INSTRUMENTS_ID_KEY);
            String originalScheme = json.getString(Constants.ORIGINAL_SCHEME_KEY);
            String maskedPan = json.getString(Constants.CARD_PAN_KEY);
            String expiryDate = JSONUtils.getOptString(json, Constants.EXPIRY_DATE_KEY);
            String cardTypeStr = JSONUtils.getOptString(json, Constants.CARD_TYPE_KEY);
            // An absent or unrecognised card type becomes Unknown, never null.
            WalletCardType cardType = WalletCardType.fromMotifCardType(cardTypeStr);
            JSONObject metadata = JSONUtils.getOptJSONObject(json, Constants.CARD_METADATA_KEY);
            String imageURI = JSONUtils.getOptString(metadata, Constants.CARD_METADATA_IMAGE_KEY);
            String cardHolder = JSONUtils.getOptString(json, Constants.CARD_HOLDER_KEY);

            // Handle missing expiry
            if (expiryDate == null) {
                // validUntil is the fallback when expiryDate is absent; if both are absent the
                // card fails to parse.
                expiryDate = json.getString(Constants.VALIDITY_KEY);
            }

            // Handle digitisation type
            DigitizedCardType digitizationType = DigitizedCardType.fromString(json.optString(Constants.DIGITIZED_TYPE_KEY, null));

            // Token Unique Reference
            String tokenUniqueReference = JSONUtils.getOptString(json, Constants.TOKEN_UNIQUE_REFERENCE_KEY);

            return new WalletCardImpl.WalletCardBuilder(instrumentId)
                    .setIssuerInstrumentId(issuerInstrumentId)
                    .setCardStatus(cardStatus)
                    .setOriginalScheme(originalScheme)
                    .setDigitizedCardType(digitizationType)
                    .setTokenReference(tokenUniqueReference)
                    .setMaskedPan(maskedPan)
                    .setCardType(cardType)
                    .setExpiryDate(expiryDate)
                    .setImageUri(imageURI)
                    .setMetadata(metadata)
                    .setEligibleForHCE(digitizationType != DigitizedCardType.ONFILE)
                    .setCardHolder(cardHolder)
                    .build();
        } catch (JSONException e) {
            // The error is logged and the caller gets null.
            Log.e("BaseCardParser", "fromJSON exception: " + e.getMessage(), e);
            return null;
        }
    }

    // ------------------------------------------------------------------------
    // <JSONParser>
    // ------------------------------------------------------------------------

    @Override
    public WalletCard parse(JSONObject data) {
        return fromJSON(data);
    }

    // ------------------------------------------------------------------------
    // <Constants>
    // ------------------------------------------------------------------------

    // region Constants

    /**
     * A helper class to keep all constant Strings in one place
     */
    private static class Constants {

        /**
         * These are the key names of the incoming JSON. CardUtils.toJSON writes different names,
         * for example maskedPan where this reads suffix, and originalScheme where this reads
         * scheme.
         */
        private static final String ORIGINAL_SCHEME_KEY = "scheme";
        private static final String CARD_HOLDER_KEY = "cardHolder";

        private static final String INSTRUMENTS_ID_KEY = "instrumentId";
        private static final String INSTRUMENTS_ISSUER_ID_KEY = "instrumentIssuerId";

        private static final String CARD_PAN_KEY = "suffix";
        private static final String EXPIRY_DATE_KEY = "expiryDate";
        private static final String CARD_TYPE_KEY = "cardType";
        private static final String CARD_METADATA_KEY = "metadata";
        private static final String CARD_METADATA_IMAGE_KEY = "cardImage";
        private static final String CARD_STATUS_KEY = "status";
        private static final String DIGITIZED_TYPE_KEY = "type";

        private static final String VALIDITY_KEY = "validUntil";

        private static final String TOKEN_UNIQUE_REFERENCE_KEY = "tokenUniqueReference";
    }

    // endregion Constants
}
