/*
 * Gathers everything a remote checkout response carries: the Checkout record, billing and shipping
 * address lists, the merchant and the payment card instruments. fromJSON hands each section to its
 * model's own parser. Cards are decoded via CardUtils with a pluggable JSONParser, BaseCardParser
 * by default. toJSON reassembles the object the same way, and the lookup helpers search the parsed
 * address lists by id.
 */
package com.fenlenix.mcv2.paymentprovider.remote.models;

import com.fenlenix.mwalletsdk.model.JSONParser;
import com.fenlenix.mwalletsdk.model.card.BaseCardParser;
import com.fenlenix.mwalletsdk.model.card.CardUtils;
import com.fenlenix.mwalletsdk.model.card.WalletCard;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CheckoutInformation {

    //region Getters and setters
    private Checkout checkout;
    private List<BillingAddress> billing;
    private List<ShippingAddress> shipping;
    private Merchant merchant;
    private List<WalletCard> instruments;

    public Checkout getCheckout() {
        return checkout;
    }

    public void setCheckout(Checkout checkout) {
        this.checkout = checkout;
    }

    public List<BillingAddress> getBilling() {
        return billing;
    }

    public void setBilling(List<BillingAddress> billing) {
        this.billing = billing;
    }

    public Merchant getMerchant() {
        return merchant;
    }

    public void setMerchant(Merchant merchant) {
        this.merchant = merchant;
    }

    public List<ShippingAddress> getShipping() {
        return shipping;
    }

    public void setShipping(List<ShippingAddress> shipping) {
        this.shipping = shipping;
    }

    public List<WalletCard> getInstruments() {
        return instruments;
    }

    public void setInstruments(List<WalletCard> instruments) {
        this.instruments = instruments;
    }
    //endregion

    private static class Constants {
        //region JSON keys
        private static final String CHECKOUT_KEY = "checkout";
        private static final String BILLING_KEY = "billing";
        private static final String SHIPPING_KEY = "shipping";
        private static final String MERCHANT_KEY = "merchant";
        private static final String INSTRUMENTS_KEY = "instruments";
        //endregion


    }

    /**
     * <p>
     * Retrieves the billing address from the CheckoutInformation's billing address list with the corresponding
     * ID, if it exists. Otherwise, returns null.
     * </p>
     *
     * @return the billing address with the provided id
     */
    public BillingAddress getBillingAddressById(String billingId) {
        // Returns null when the list was never populated or when no id is given.
        if (getBilling() == null || billingId == null) {
            return null;
        }

        for (BillingAddress address : getBilling()) {
            // A linear scan returns the first match, so with duplicate ids the earliest entry
            // wins; entries with a null id are skipped.
            if (address.getBillingId() != null && address.getBillingId().equals(billingId)) {
                return address;
            }
        }

        return null;
    }

    /**
     * <p>
     * Retrieves the shipping address from the CheckoutInformation's shipping address list with the corresponding
     * ID, if it exists. Otherwise, returns null.
     * </p>
     *
     * @return the shipping address with the provided id
     */
    public ShippingAddress getShippingAddressById(String shippingId) {
        if (getShipping() == null || shippingId == null) {
            return null;
        }

        for (ShippingAddress address : getShipping()) {
            // Uses the same first-match rule as the billing lookup.
            if (address.getShippingId() != null && address.getShippingId().equals(shippingId)) {
                return address;
            }
        }

        return null;
    }

    /**
     * Convenience overload that decodes instruments with a fresh BaseCardParser.
     */
    public static CheckoutInformation fromJSON(JSONObject obj) throws JSONException {
        return fromJSON(obj, new BaseCardParser());
    }

    /**
     * Every section is optional at this level: a missing or wrongly typed key yields null for that
     * field. Required keys inside each section still throw JSONException from the nested parser.
     */
    public static CheckoutInformation fromJSON(JSONObject obj, JSONParser<WalletCard> cardParser) throws JSONException {
        if (obj == null) {
            return null;
        }

        CheckoutInformation checkoutInformation = new CheckoutInformation();
        // Checkout.fromJSON returns null when the checkout key is missing, so getCheckout() can be
        // null after parsing.
        checkoutInformation.checkout = Checkout.fromJSON(obj.optJSONObject(Constants.CHECKOUT_KEY));
        checkoutInformation.billing = BillingAddress.getBillingAddressListFromJSON(obj.optJSONArray(Constants.BILLING_KEY));
        checkoutInformation.shipping = ShippingAddress.getShippingAddressListFromJSON(obj.optJSONArray(Constants.SHIPPING_KEY));
        checkoutInformation.merchant = Merchant.fromJSON(obj.optJSONObject(Constants.MERCHANT_KEY));
        checkoutInformation.instruments = parseCardArray(obj.optJSONArray(Constants.INSTRUMENTS_KEY), cardParser);

        return checkoutInformation;
    }

    /**
     * Empty billing or shipping lists are omitted just like null ones, so a round trip turns an
     * empty list into null. Writing billing = [] drops the key, and fromJSON then sets billing to
     * null. Instruments, by contrast, is written even when empty.
     */
    public JSONObject toJSON() throws JSONException {
        JSONObject obj = new JSONObject();
        if (checkout != null) {
            obj.put(Constants.CHECKOUT_KEY, checkout.toJSON());
        }
        if (billing != null && !billing.isEmpty()) {
            JSONArray arr = new JSONArray();
            for (BillingAddress br : billing) {
                arr.put(br.toJSON());
            }
            obj.put(Constants.BILLING_KEY, arr);
        }

        if (shipping != null && !shipping.isEmpty()) {
            JSONArray arr = new JSONArray();
            for (ShippingAddress sr : shipping) {
                arr.put(sr.toJSON());
            }
            obj.put(Constants.SHIPPING_KEY, arr);
        }
        if (merchant != null) {
            obj.put(Constants.MERCHANT_KEY, merchant.toJSON());
        }
        if (instruments != null) {
            obj.put(Constants.INSTRUMENTS_KEY, cardArrayToJSON(instruments));
        }
        return obj;
    }

    /**
     * Returns null when the key was absent; otherwise CardUtils decodes every entry with the given
     * parser.
     */
    private static List<WalletCard> parseCardArray(JSONArray incomingCards, JSONParser<WalletCard> cardParser) {
        if (incomingCards == null) {
            return null;
        }

        List<WalletCard> cards = CardUtils.fromJSONArray(incomingCards, cardParser);
        return cards;
    }

    /**
     * Each card is encoded by CardUtils.toJSON in list order.
     */
    private static JSONArray cardArrayToJSON(List<WalletCard> cards) {
        if (cards == null) {
            return null;
        }

        JSONArray cardArray = new JSONArray();
        for (WalletCard card : cards) {
            cardArray.put(CardUtils.toJSON(card));
        }

        return cardArray;
    }
}
