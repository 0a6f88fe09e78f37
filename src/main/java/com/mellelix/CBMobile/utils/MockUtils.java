/*
 * Builds sample payment models with hard-coded values: shipping and billing address lists, wallet
 * cards, a merchant, a checkout with its details, and a CheckoutInformation that combines all of
 * them. Each method creates new objects on every call, so a caller can change a result without
 * affecting later calls. Every list builder returns a mutable ArrayList holding exactly one entry.
 * buildMockCheckoutInformation reaches the other builders by calling them directly, and
 * buildMockCheckout in turn calls buildMockCheckputDetails.
 */
package com.mellelix.CBMobile.utils;

import com.fenlenix.mcv2.paymentprovider.remote.models.Address;
import com.fenlenix.mcv2.paymentprovider.remote.models.BillingAddress;
import com.fenlenix.mcv2.paymentprovider.remote.models.Checkout;
import com.fenlenix.mcv2.paymentprovider.remote.models.CheckoutDetails;
import com.fenlenix.mcv2.paymentprovider.remote.models.CheckoutInformation;
import com.fenlenix.mcv2.paymentprovider.remote.models.Merchant;
import com.fenlenix.mcv2.paymentprovider.remote.models.RemoteStatus;
import com.fenlenix.mcv2.paymentprovider.remote.models.ShippingAddress;
import com.fenlenix.mwalletsdk.model.card.DigitizedCardType;
import com.fenlenix.mwalletsdk.model.card.WalletCard;
import com.fenlenix.mwalletsdk.model.card.WalletCardStatus;
import com.fenlenix.mwalletsdk.model.card.WalletCardType;
import com.fenlenix.mwalletsdk.model.card.impl.WalletCardImpl;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class MockUtils {

    /**
     * Returns one shipping entry whose name, alias, phone number and shipping id are set before
     * its Address is attached.
     */
    public static List<ShippingAddress> buildMockShippingAddresses() {
        List<ShippingAddress> sa = new ArrayList<>();

        ShippingAddress shippingAddress = new ShippingAddress();
        shippingAddress.setName("UP_HOMER");
        shippingAddress.setAlias("2222222222");
        shippingAddress.setPhoneNr("3331234567");
        shippingAddress.setShippingId("A0Hr7yPffawLkyDmDxnOClZJS47EzwVe");

        // The Address is filled in full first and then linked through setAddress, so the returned
        // entry has a complete address.
        Address address = new Address();
        address.setAddressId("test-123");
        address.setCity("UP_Springfield");
        address.setCountry("USA");
        address.setZip("00001");
        address.setLine1("UP via fasulla 123");

        shippingAddress.setAddress(address);

        sa.add(shippingAddress);

        return sa;
    }

    /**
     * Returns one billing entry; unlike the shipping entry, it sets only an alias and a billing id
     * besides the address.
     */
    public static List<BillingAddress> buildMockBillingAddresses() {
        List<BillingAddress> ba = new ArrayList<>();

        BillingAddress billingAddress = new BillingAddress();
        billingAddress.setAlias("444444444");
        billingAddress.setBillingId("FA9zRIl2OTogCmgpcOfkzG20DCq5FiCg");

        Address address = new Address();
        address.setAddressId("test-1235");
        address.setCity("UP_Tokyo");
        address.setCountry("IT");
        address.setZip("000002");
        address.setLine1("UP_street lab01");

        billingAddress.setAddress(address);

        ba.add(billingAddress);

        return ba;
    }

    /**
     * Calls the five builders in turn, so two results of this method share no nested objects. The
     * merchant name from buildMockMerchant is the same as the merchantName in the checkout
     * details.
     */
    public static CheckoutInformation buildMockCheckoutInformation() {
        CheckoutInformation ci = new CheckoutInformation();
        ci.setCheckout(buildMockCheckout());
        ci.setShipping(buildMockShippingAddresses());
        ci.setBilling(buildMockBillingAddresses());
        ci.setMerchant(buildMockMerchant());
        ci.setInstruments(buildMockWalletCards());

        return ci;
    }

    /**
     * Holds one active HCE credit card with a fixed originalScheme and a null token reference.
     */
    public static List<WalletCard> buildMockWalletCards() {
        List<WalletCard> walletCards = new ArrayList<>();

        /*Card#1*/
        WalletCard card1 = new WalletCardImpl.WalletCardBuilder("instrument1")
                .setIssuerInstrumentId("issuerInstrumentsID1")
                .setCardStatus(WalletCardStatus.Active)
                .setOriginalScheme("originalScheme2")
                .setDigitizedCardType(DigitizedCardType.HCE)
                .setTokenReference(null)
                .setMaskedPan("maskedPan")
                .setCardType(WalletCardType.Credit)
                .setExpiryDate("05/2018")
                .setImageUri("card.uri1")
                .setEligibleForHCE(true)
                .setCardHolder("cardHolder.me")
                .build();

        // Only this one card goes into the list, so the instruments list has size one.
        walletCards.add(card1);

        return walletCards;
    }

    /**
     * Sets the same fields as the card in buildMockWalletCards, except that originalScheme comes
     * from the argument, so callers can get a card for any scheme.
     */
    public static WalletCard buildMockWalletCardByScheme(String schmeType) {
        WalletCard card = new WalletCardImpl.WalletCardBuilder("instrument1")
                .setIssuerInstrumentId("issuerInstrumentsID1")
                .setCardStatus(WalletCardStatus.Active)
                .setOriginalScheme(schmeType)
                .setDigitizedCardType(DigitizedCardType.HCE)
                .setTokenReference(null)
                .setMaskedPan("maskedPan")
                .setCardType(WalletCardType.Credit)
                .setExpiryDate("05/2018")
                .setImageUri("card.uri1")
                .setEligibleForHCE(true)
                .setCardHolder("cardHolder.me")
                .build();

        return card;
    }

    public static Merchant buildMockMerchant() {
        Merchant m = new Merchant();
        m.setName("merchant1");
        m.setMerchantType("MERCHANT");
        m.setIsDSRP(false);

        return m;
    }

    /**
     * Builds a checkout with status Authorized and nested details. Both timestamps come from
     * separate new Date() calls at the moment of the call, so they can differ by a few
     * milliseconds.
     */
    public static Checkout buildMockCheckout() {
        Checkout c = new Checkout();
        c.setCheckoutId("checkout1");
        c.setStatus(RemoteStatus.Authorized);
        c.setDetails(buildMockCheckputDetails());
        c.setCreateTimestamp(new Date());
        c.setUpdateTimestamp(new Date());

        return c;
    }

    /**
     * Sets an order number, a wallet id and a merchant name; the name matches the one in
     * buildMockMerchant.
     */
    public static CheckoutDetails buildMockCheckputDetails() {
        CheckoutDetails co = new CheckoutDetails();
        co.setOrderNumber("order1");
        co.setWalletId("walletId1");
        co.setMerchantName("merchant1");

        return co;
    }

}
