/*
 * Holds a wallet card's display and token data, built through the nested WalletCardBuilder and
 * then read through the WalletCard getters. The builder collects values with chainable setters and
 * can be seeded from an existing card by initWithCardData. build creates the card from the
 * builder's instrumentId, and setAllFields then writes every other field straight into the card's
 * private fields. The card offers no setters for its plain fields: its extra-property map changes
 * through setExtraProperty and removeExtraProperty, and setImageURI does nothing. The built card
 * holds the builder's own property map rather than a copy.
 */
package com.fenlenix.mwalletsdk.model.card.impl;

import com.fenlenix.mwalletsdk.model.ExtProperty;
import com.fenlenix.mwalletsdk.model.card.DigitizedCardType;
import com.fenlenix.mwalletsdk.model.card.WalletCard;
import com.fenlenix.mwalletsdk.model.card.WalletCardStatus;
import com.fenlenix.mwalletsdk.model.card.WalletCardType;

import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class WalletCardImpl implements WalletCard {
    private String instrumentId;
    private String issuerInstrumentId;
    private String originalScheme;
    private DigitizedCardType digitizedCardType;
    private boolean isDefaultForPayment;
    private String imageUri;
    private String termsAndConditionsURL;
    private String maskedPan;
    private String digitizedMaskedPan;
    private WalletCardStatus cardStatus;
    private String tokenReference;
    private String expiryDate;
    private boolean eligibleForHCE;
    private WalletCardType cardType;
    private String cardHolder;
    /**
     * getMetadata returns this same object, so a caller that changes it changes the card's
     * metadata.
     */
    private JSONObject metadata;

    /**
     * Keyed by ExtProperty.getName(); storing a property whose name is already present replaces
     * the old one.
     */
    private Map<String, ExtProperty> properties;

    /**
     * Starts a card with only the instrumentId and an empty property map; every other field stays
     * null or false until the builder's setAllFields fills it.
     */
    public WalletCardImpl(String instrumentId) {
        this.instrumentId = instrumentId;
        this.properties = new HashMap<>();
    }

    @Override
    public String getInstrumentId() {
        return instrumentId;
    }

    @Override
    public String getIssuerInstrumentId() {
        return issuerInstrumentId;
    }

    @Override
    public String getOriginalScheme() {
        return originalScheme;
    }

    @Override
    public DigitizedCardType getDigitizationType() {
        return digitizedCardType;
    }

    @Override
    public boolean isDefaultForPayment() {
        return isDefaultForPayment;
    }

    @Override
    public String getImageURI() {
        return imageUri;
    }

    @Override
    public void setImageURI(String uri) {
        // No-op: the image URI is only set through the builder
    }

    @Override
    public String getTermsAndConditionsURL() {
        return termsAndConditionsURL;
    }

    @Override
    public WalletCardStatus getCardStatus() {
        return cardStatus;
    }

    @Override
    public String getTokenReference() {
        return tokenReference;
    }

    @Override
    public String getMaskedPan() {
        return maskedPan;
    }

    @Override
    public String getDigitizedMaskedPan() {
        return digitizedMaskedPan;
    }

    @Override
    public String getExpiryDate() {
        return expiryDate;
    }

    @Override
    public boolean isEligibleForHCE() {
        return eligibleForHCE;
    }

    @Override
    public WalletCardType getCardType() {
        return cardType;
    }

    @Override
    public String getCardHolder() {
        return cardHolder;
    }

    @Override
    public JSONObject getMetadata() {
        return metadata;
    }

    /**
     * The map holds raw ExtProperty values, so the return is an unchecked cast with no type check
     * here; asking for the wrong T only fails later, where the caller uses the value. An unknown
     * name gives null.
     */
    @Override
    public <T> ExtProperty<T> getExtraProperty(String name) {
        return properties.get(name);
    }

    /**
     * Stored under the property's own name, so property must not be null, since getName is called
     * on it.
     */
    @Override
    public void setExtraProperty(ExtProperty property) {
        properties.put(property.getName(), property);
    }

    @Override
    public boolean removeExtraProperty(String name) {
        return properties.remove(name) != null;//attempt to remove the property and check for success
    }

    /**
     * Returns the map's live values view, so later setExtraProperty or removeExtraProperty calls
     * show through it, and removing from the view removes from the card.
     */
    @Override
    public Collection<ExtProperty> getExtraProperties() {
        return properties.values();
    }

    @Override
    public String toString() {
        // Appends every field in declaration order; metadata goes through JSONObject's toString
        // and properties through the map's toString.
        final StringBuffer sb = new StringBuffer("WalletCardImpl{");
        sb.append("instrumentId='").append(instrumentId).append('\'');
        sb.append(", issuerInstrumentId='").append(issuerInstrumentId).append('\'');
        sb.append(", originalScheme='").append(originalScheme).append('\'');
        sb.append(", digitizedCardType=").append(digitizedCardType);
        sb.append(", isDefaultForPayment=").append(isDefaultForPayment);
        sb.append(", imageUri='").append(imageUri).append('\'');
        sb.append(", termsAndConditionsURL='").append(termsAndConditionsURL).append('\'');
        sb.append(", maskedPan='").append(maskedPan).append('\'');
        sb.append(", digitizedMaskedPan='").append(digitizedMaskedPan).append('\'');
        sb.append(", cardStatus=").append(cardStatus);
        sb.append(", tokenReference='").append(tokenReference).append('\'');
        sb.append(", expiryDate='").append(expiryDate).append('\'');
        sb.append(", eligibleForHCE=").append(eligibleForHCE);
        sb.append(", cardType=").append(cardType);
        sb.append(", cardHolder='").append(cardHolder).append('\'');
        sb.append(", metadata='").append(metadata).append('\'');
        sb.append(", properties=").append(properties);
        sb.append('}');
        return sb.toString();
    }

    /**
     * Fields mirror WalletCardImpl's and each setter returns the builder so calls can be chained.
     * A fresh builder starts with null or false values and an empty property map.
     */
    public static class WalletCardBuilder {

        private String instrumentId;
        private String issuerInstrumentId;
        private String originalScheme;
        private DigitizedCardType digitizedCardType;
        private boolean isDefaultForPayment;
        private String imageUri;
        private String termsAndConditionsURL;
        private String maskedPan;
        private String digitizedMaskedPan;
        private WalletCardStatus cardStatus;
        private String tokenReference;
        private String expiryDate;
        private boolean eligibleForHCE;
        private WalletCardType cardType;
        private String cardHolder;
        private JSONObject metadata;
        private Map<String, ExtProperty> properties;

        public WalletCardBuilder(String instrumentId) {
            this.instrumentId = instrumentId;
            this.properties = new HashMap<>();
        }

        public WalletCardBuilder setIssuerInstrumentId(String issuerInstrumentId) {
            this.issuerInstrumentId = issuerInstrumentId;
            return this;
        }

        public WalletCardBuilder setOriginalScheme(String originalScheme) {
            this.originalScheme = originalScheme;
            return this;
        }

        public WalletCardBuilder setDigitizedCardType(DigitizedCardType digitizedCardType) {
            this.digitizedCardType = digitizedCardType;
            return this;
        }

        public WalletCardBuilder setDefaultForPayment(boolean isDefaultForPayment) {
            this.isDefaultForPayment = isDefaultForPayment;
            return this;
        }

        public WalletCardBuilder setImageUri(String imageUri) {
            this.imageUri = imageUri;
            return this;
        }

        public WalletCardBuilder setTermsAndConditionsURL(String termsAndConditionsURL) {
            this.termsAndConditionsURL = termsAndConditionsURL;
            return this;
        }

        public WalletCardBuilder setMaskedPan(String maskedPan) {
            this.maskedPan = maskedPan;
            return this;
        }

        public WalletCardBuilder setDigitizedMaskedPan(String digitizedMaskedPan) {
            this.digitizedMaskedPan = digitizedMaskedPan;
            return this;
        }

        public WalletCardBuilder setCardStatus(WalletCardStatus cardStatus) {
            this.cardStatus = cardStatus;
            return this;
        }

        public WalletCardBuilder setTokenReference(String tokenReference) {
            this.tokenReference = tokenReference;
            return this;
        }

        public WalletCardBuilder setExpiryDate(String expiryDate) {
            this.expiryDate = expiryDate;
            return this;
        }

        public WalletCardBuilder setEligibleForHCE(boolean eligibleForHCE) {
            this.eligibleForHCE = eligibleForHCE;
            return this;
        }

        public WalletCardBuilder setCardType(WalletCardType cardType) {
            this.cardType = cardType;
            return this;
        }

        public WalletCardBuilder setCardHolder(String cardHolder) {
            this.cardHolder = cardHolder;
            return this;
        }

        /**
         * Puts into the builder's current map, which after build is also the built card's map, so
         * a later add here appears on that card too.
         */
        public WalletCardBuilder addProperty(ExtProperty property) {
            this.properties.put(property.getName(), property);
            return this;
        }

        /**
         * Takes the map by reference rather than copying it, so later changes the caller makes to
         * it reach the builder and any card built from it; a null here is stored as is.
         */
        public WalletCardBuilder setProperties(Map<String, ExtProperty> properties) {
            this.properties = properties;
            return this;
        }

        /**
         * A null string leaves the current metadata untouched. Text that fails to parse is only
         * printed as a stack trace, the metadata keeps its earlier value and the builder is still
         * returned: with {"a":1} metadata becomes that object, with the text not json it stays as
         * it was.
         */
        public WalletCardBuilder setMetadata(String jsonString){
            if(jsonString == null){
                return this;
            }
            else {
                try {
                    this.metadata = new JSONObject(jsonString);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
            return this;
        }

        /**
         * Unlike the string overload, a null here clears the metadata, and the object is kept by
         * reference.
         */
        public WalletCardBuilder setMetadata(JSONObject metadata) {
            this.metadata = metadata;
            return this;
        }

        // The instrumentId given to the builder's constructor is kept
        public WalletCardBuilder initWithCardData(WalletCard card) {
            // Every other field comes from the card's getters; metadata is whatever object
            // getMetadata returns, kept by reference, but properties go through createMap so the
            // builder gets its own map while the property objects themselves are shared.
            this.issuerInstrumentId = card.getIssuerInstrumentId();
            this.originalScheme = card.getOriginalScheme();
            this.digitizedCardType = card.getDigitizationType();
            this.isDefaultForPayment = card.isDefaultForPayment();
            this.imageUri = card.getImageURI();
            this.termsAndConditionsURL = card.getTermsAndConditionsURL();
            this.maskedPan = card.getMaskedPan();
            this.digitizedMaskedPan = card.getDigitizedMaskedPan();
            this.cardStatus = card.getCardStatus();
            this.tokenReference = card.getTokenReference();
            this.expiryDate = card.getExpiryDate();
            this.eligibleForHCE = card.isEligibleForHCE();
            this.cardType = card.getCardType();
            this.cardHolder = card.getCardHolder();
            this.metadata = card.getMetadata();
            this.properties = createMap(card.getExtraProperties());
            return this;
        }

        /**
         * A null collection gives an empty map, and two properties with the same name leave the
         * later one, e.g. names a, b, a give two entries holding the second a.
         */
        private Map<String, ExtProperty> createMap(Collection<ExtProperty> propertyCollection) {
            Map<String, ExtProperty> result = new HashMap<>();
            if (propertyCollection != null) {
                for (ExtProperty property : propertyCollection) {
                    result.put(property.getName(), property);
                }
            }
            return result;
        }

        /**
         * Calling build twice gives two cards that share one property map, since setAllFields
         * hands each card the same map.
         */
        public WalletCard build() {
            WalletCardImpl card = new WalletCardImpl(instrumentId);
            setAllFields(card);
            return card;
        }

        /**
         * The nested class may write the card's private fields directly; being protected, this can
         * be overridden by a builder subclass to set fields differently.
         */
        protected void setAllFields(WalletCardImpl card) {
            card.issuerInstrumentId = issuerInstrumentId;
            card.originalScheme = originalScheme;
            card.digitizedCardType = digitizedCardType;
            card.isDefaultForPayment = isDefaultForPayment;
            card.imageUri = imageUri;
            card.termsAndConditionsURL = termsAndConditionsURL;
            card.maskedPan = maskedPan;
            card.digitizedMaskedPan = digitizedMaskedPan;
            card.cardStatus = cardStatus;
            card.tokenReference = tokenReference;
            card.expiryDate = expiryDate;
            card.eligibleForHCE = eligibleForHCE;
            card.cardType = cardType;
            card.cardHolder = cardHolder;
            card.metadata = metadata;
            card.properties = properties;
        }
    }
}
