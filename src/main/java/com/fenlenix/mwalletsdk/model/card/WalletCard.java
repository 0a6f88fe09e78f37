package com.fenlenix.mwalletsdk.model.card;

import com.fenlenix.mwalletsdk.model.ExtensibleObject;

import org.json.JSONObject;

/**
 * Representation of a wallet Card.
 * <p>
 * This class represents a linked funding source in the wallet.
 */
public interface WalletCard extends ExtensibleObject {

    /**
     * Gets the {@link WalletCard} instrument identifier.
     *
     * @return String with the instrument identifier
     */
    String getInstrumentId();

    /**
     * Gets the {@link WalletCard} instrument issuer identifier.
     *
     * @return String with the instrument issuer identifier
     */
    String getIssuerInstrumentId();

    /**
     * Gets the {@link WalletCard} card scheme type.
     *
     * @return {@link String} with the {@link WalletCard} scheme type
     */
    String getOriginalScheme();

    /**
     * Defines whether the {@link WalletCard} is default for payments
     *
     * @return true if default
     * false otherwise
     */
    boolean isDefaultForPayment();

    /**
     * Gets an Image URI for the {@link WalletCard}
     *
     * @return link String with the image URI
     */
    String getImageURI();

    /**
     * Sets the Image URI for the {@link WalletCard}
     *
     * @param imageURI the imageURI of the Wallet Card
     */
    void setImageURI(String imageURI);

    /**
     * Gets the Terms and Conditions URL for the {@link WalletCard}
     *
     * @return String with Terms and Conditions URL
     */
    String getTermsAndConditionsURL();

    /**
     * Gets the token reference of the digitized card
     *
     * @return String with the token reference
     */
    String getTokenReference();

    /**
     * Gets the card status
     *
     * @return the {@link WalletCardStatus} of the card
     */
    WalletCardStatus getCardStatus();

    /**
     * Gets the masked PAN of the {@link WalletCard}
     *
     * @return String with the masked PAN
     */
    String getMaskedPan();

    /**
     * Gets the masked Digitized PAN of the {@link WalletCard}
     *
     * @return String with the masked Digitized PAN
     */
    String getDigitizedMaskedPan();

    /**
     * Gets the expiry date of the {@link WalletCard}.
     *
     * @return String with the expiry date
     */
    String getExpiryDate();

    /**
     * Returns whether or not this card is eligible for and HCE digitisation.
     *
     * @return true - If this card is eligible for HCE digitisation
     */
    boolean isEligibleForHCE();

    /**
     * Gets the type of the {@link WalletCard}.
     *
     * @return instance of the {@link WalletCardType} enum with the type
     */
    WalletCardType getCardType();

    /**
     * Gets the digitization type of this {@link WalletCard}
     *
     * @return {@link DigitizedCardType} with the Digitization Type
     */
    DigitizedCardType getDigitizationType();

    /**
     * Gets the name of the card holder
     *
     * @return String with the name
     */
    String getCardHolder();

    /**
     * Provides access to the original metadata of the card.
     *
     * @return the original metadata
     */
    JSONObject getMetadata();
}
