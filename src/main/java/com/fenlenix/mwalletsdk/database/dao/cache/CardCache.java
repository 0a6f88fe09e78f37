/*
 * Keeps at most one default payment card as a JSON string in a private SharedPreferences file, so
 * the card can be read without the database. Setting a card serializes its fields and extra
 * properties to JSON, and reading parses that JSON back through WalletCardImpl's builder. An empty
 * string under DEFAULT_CARD_NAME means no card is stored, and both the presence check and the
 * clear methods rely on that. Every public method reads or writes this same preferences entry.
 */
package com.fenlenix.mwalletsdk.database.dao.cache;

import android.content.Context;
import android.content.SharedPreferences;

import com.fenlenix.mwalletsdk.model.ExtProperty;
import com.fenlenix.mwalletsdk.model.card.DigitizedCardType;
import com.fenlenix.mwalletsdk.model.card.WalletCard;
import com.fenlenix.mwalletsdk.model.card.WalletCardStatus;
import com.fenlenix.mwalletsdk.model.card.WalletCardType;
import com.fenlenix.mwalletsdk.model.card.impl.WalletCardImpl;

import java.util.Collection;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CardCache {

    // ================================================================================================================
    // CLASS CONSTANTS
    // ================================================================================================================

    // Cache
    private static final String DEFAULT_CARD_PREF_NAME = "DEFAULT_CARD_PREF_NAME";
    /**
     * The single key holding the serialized default card. There is only one slot, so setting a
     * card replaces the previous one.
     */
    private static final String DEFAULT_CARD_NAME = "DEFAULT_CARD_NAME";

    // Cache model
    private static final String INSTRUMENT_ID = "instrumentId";
    private static final String ISSUER_INSTRUMENT_ID = "issuerInstrumentId";
    private static final String ORIGINAL_SCHEME = "originalScheme";
    private static final String DIGITIZED_CARD_TYPE = "digitizedCardType";
    private static final String IS_DEFAULT_FOR_PAYMENT = "isDefaultForPayment";
    private static final String IMAGE_URI = "imageUri";
    private static final String TERMS_AND_CONDITIONS_URL = "termsAndConditionsURL";
    private static final String MASKED_PAN = "maskedPan";
    private static final String DIGITIZED_MASKED_PAN = "digitizedMaskedPan";
    private static final String CARD_STATUS = "cardStatus";
    private static final String TOKEN_REFERENCE = "tokenReference";
    private static final String EXPIRY_DATE = "expiryDate";
    private static final String ELIGIBLE_FOR_HCE = "eligibleForHCE";
    private static final String CARD_TYPE = "cardType";
    private static final String CARD_HOLDER = "cardHolder";
    private static final String METADATA = "metadata";
    /**
     * Holds a JSON array with one object per extra property, each with a pName and a pValue entry.
     */
    private static final String CARD_PROPERTIES = "properties";

    // Cache properties
    private static final String PROPERTY_NAME = "pName";
    private static final String PROPERTY_VALUE = "pValue";

    // ================================================================================================================
    // MEMBERS
    // ================================================================================================================

    private SharedPreferences preferences;

    // ================================================================================================================
    // CLASS METHODS
    // ================================================================================================================

    public CardCache(Context context) {
        // One preferences object, opened in private mode, is reused by every method.
        this.preferences = context.getSharedPreferences(DEFAULT_CARD_PREF_NAME, Context.MODE_PRIVATE);
    }

    public WalletCard getDefaultPaymentCard() {
        String defaultCard = preferences.getString(DEFAULT_CARD_NAME, "");
        // Returns null when nothing is stored, when the stored JSON cannot be parsed, or when a
        // required field is missing.
        return deserializeWalletCard(defaultCard);
    }

    public void setDefaultPaymentCard(WalletCard walletCard) {
        // A null card serializes to an empty string, so passing null clears the slot the same way
        // clearDefaultPaymentCard does.
        String serializedCard = serializeWalletCard(walletCard);
        editPreferences(DEFAULT_CARD_NAME, serializedCard);
    }

    public String getDefaultCardInstrumentId() {
        String defaultCard = preferences.getString(DEFAULT_CARD_NAME, "");
        return getCardInstrumentIdFromJSON(defaultCard);
    }

    public boolean isDefaultPaymentCardPresent() {
        String defaultCard = preferences.getString(DEFAULT_CARD_NAME, "");
        // Only checks that the stored string is non-empty and does not parse it, so a string that
        // fails to deserialize still counts as present.
        return !"".equals(defaultCard);
    }

    public void clearDefaultPaymentCard() {
        editPreferences(DEFAULT_CARD_NAME, "");
    }

    private void editPreferences(String key, String value) {
        SharedPreferences.Editor editor = preferences.edit();
        editor.putString(key, value);
        // apply updates the in-memory preferences at once and writes to disk in the background, so
        // a later read in this class sees the new value.
        editor.apply();
    }

    private String serializeWalletCard(WalletCard walletCard) {
        if (walletCard == null) {
            return "";
        }
        // If any JSON put throws, the method returns an empty string, so storing the result leaves
        // the slot cleared.
        JSONObject toStore = new JSONObject();
        try {
            toStore.put(INSTRUMENT_ID, walletCard.getInstrumentId());
            toStore.put(ISSUER_INSTRUMENT_ID, walletCard.getIssuerInstrumentId());
            toStore.put(ORIGINAL_SCHEME, walletCard.getOriginalScheme());
            toStore.put(DIGITIZED_CARD_TYPE, walletCard.getDigitizationType());
            toStore.put(IS_DEFAULT_FOR_PAYMENT, walletCard.isDefaultForPayment());
            toStore.put(IMAGE_URI, walletCard.getImageURI());
            toStore.put(TERMS_AND_CONDITIONS_URL, walletCard.getTermsAndConditionsURL());
            toStore.put(MASKED_PAN, walletCard.getMaskedPan());
            toStore.put(DIGITIZED_MASKED_PAN, walletCard.getDigitizedMaskedPan());
            toStore.put(CARD_STATUS, walletCard.getCardStatus());
            toStore.put(TOKEN_REFERENCE, walletCard.getTokenReference());
            toStore.put(EXPIRY_DATE, walletCard.getExpiryDate());
            toStore.put(ELIGIBLE_FOR_HCE, walletCard.isEligibleForHCE());
            toStore.put(CARD_TYPE, walletCard.getCardType());
            toStore.put(CARD_HOLDER, walletCard.getCardHolder());
            toStore.put(METADATA, walletCard.getMetadata());

            Collection<ExtProperty> extraProperties = walletCard.getExtraProperties();
            JSONArray propertyArray = new JSONArray();
            // Each property is written as {pName, pValue} without its declared type. On read, the
            // type is rebuilt from the parsed value's runtime class.
            for (ExtProperty extraProperty : extraProperties) {
                JSONObject joProperty = new JSONObject();
                joProperty.put(PROPERTY_NAME, extraProperty.getName());
                joProperty.put(PROPERTY_VALUE, extraProperty.getValue());
                propertyArray.put(joProperty);
            }
            toStore.put(CARD_PROPERTIES, propertyArray);

        } catch (JSONException e) {
            e.printStackTrace();
            return "";
        }
        return toStore.toString();
    }

    private WalletCard deserializeWalletCard(String cardToDeserialize) {
        // Callers pass the stored preference, whose default is an empty string, so a missing entry
        // takes this branch instead of reaching the JSON parser.
        if (cardToDeserialize.isEmpty()) {
            return null;
        }
        try {
            JSONObject jsonObject = new JSONObject(cardToDeserialize);
            // Status and digitization type are read back as strings and converted with fromString.
            // Card type uses optString, so its absence does not throw.
            WalletCardStatus cardStatus = WalletCardStatus.fromString(jsonObject.getString(CARD_STATUS));
            DigitizedCardType digitizedCardType = DigitizedCardType.fromString(jsonObject.getString(DIGITIZED_CARD_TYPE));
            WalletCardType cardType = WalletCardType.fromMotifCardType(jsonObject.optString(CARD_TYPE));

            // Fields read with getString or getBoolean are required: a missing one throws
            // JSONException and the method returns null. Fields read with opt methods fall back to
            // null, or to false for eligibleForHCE. Metadata is kept only if it parses as a JSON
            // object.
            WalletCardImpl.WalletCardBuilder cardBuilder = new WalletCardImpl.WalletCardBuilder(
                    jsonObject.getString(INSTRUMENT_ID))
                    .setIssuerInstrumentId(jsonObject.getString(ISSUER_INSTRUMENT_ID))
                    .setOriginalScheme(jsonObject.getString(ORIGINAL_SCHEME))
                    .setDigitizedCardType(digitizedCardType)
                    .setDefaultForPayment(jsonObject.getBoolean(IS_DEFAULT_FOR_PAYMENT))
                    .setImageUri(jsonObject.optString(IMAGE_URI, null))
                    .setTermsAndConditionsURL(jsonObject.optString(TERMS_AND_CONDITIONS_URL, null))
                    .setMaskedPan(jsonObject.getString(MASKED_PAN))
                    .setDigitizedMaskedPan(jsonObject.optString(DIGITIZED_MASKED_PAN, null))
                    .setCardStatus(cardStatus)
                    .setTokenReference(jsonObject.optString(TOKEN_REFERENCE, null))
                    .setExpiryDate(jsonObject.optString(EXPIRY_DATE, null))
                    .setEligibleForHCE(jsonObject.optBoolean(ELIGIBLE_FOR_HCE, false))
                    .setCardType(cardType)
                    .setCardHolder(jsonObject.optString(CARD_HOLDER, null))
                    .setMetadata(jsonObject.optJSONObject(METADATA));

            WalletCard walletCard = cardBuilder.build();

            // Extra properties are added to the built card rather than through the builder. A
            // stored card without the properties array comes back with none.
            JSONArray cardProperties = jsonObject.optJSONArray(CARD_PROPERTIES);

            if (cardProperties == null) {
                return walletCard;
            }

            for (int i = 0; i < cardProperties.length(); i++) {
                JSONObject joProperty = cardProperties.getJSONObject(i);
                Object value = joProperty.get(PROPERTY_VALUE);
                // The property type comes from the parsed value, so it is whatever class the JSON
                // parser produced for that value, not necessarily the class it had when it was
                // stored.
                walletCard.setExtraProperty(new ExtProperty(joProperty.getString(PROPERTY_NAME), value.getClass(), value));
            }

            return walletCard;
        } catch (JSONException e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Parses only far enough to get instrumentId. Returns an empty string when nothing is stored,
     * the JSON is invalid, or that field is missing, since getString throws in that case.
     */
    private String getCardInstrumentIdFromJSON(String cardString) {
        if (cardString.isEmpty()) {
            return "";
        }
        String instrumentId = "";
        try {
            JSONObject jsonObject = new JSONObject(cardString);
            if (jsonObject.getString(INSTRUMENT_ID) != null) {
                instrumentId = jsonObject.getString(INSTRUMENT_ID);
            }

        } catch (JSONException e) {
            e.printStackTrace();
            return "";
        }
        return instrumentId;
    }

    /**
     * Clears the slot only when the stored card's instrument id equals the given id. A null
     * argument never matches, because equals is called on the stored value.
     */
    public void clearDefaultPaymentCardById(String instrumentId) {
        String defaultCardInstrumentId = getDefaultCardInstrumentId();
        if (defaultCardInstrumentId.equals(instrumentId)) {
            clearDefaultPaymentCard();
        }
    }
}
