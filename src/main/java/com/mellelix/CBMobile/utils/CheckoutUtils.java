/*
 * Holds one shared, lazily created instance with the state of a checkout in progress: the Checkout
 * and CheckoutInformation, the billing and shipping address lists, the chosen shipping and billing
 * AddressWrapper, and the selected WalletCard. Callers fill it through the setters and read it
 * back through the getters from anywhere, because getInstance always hands out the same object.
 * clearCheckout resets every field so a new checkout starts empty.
 */
package com.mellelix.CBMobile.utils;

import com.mellelix.CBMobile.models.AddressWrapper;
import com.fenlenix.mcv2.paymentprovider.remote.models.BillingAddress;
import com.fenlenix.mcv2.paymentprovider.remote.models.Checkout;
import com.fenlenix.mcv2.paymentprovider.remote.models.CheckoutInformation;
import com.fenlenix.mcv2.paymentprovider.remote.models.ShippingAddress;
import com.fenlenix.mwalletsdk.model.card.WalletCard;

import java.util.ArrayList;
import java.util.List;

public class CheckoutUtils {

    /**
     * Null until the first getInstance call; after that the same object and its state persist
     * until clearCheckout runs.
     */
    private static CheckoutUtils INSTANCE;
    /**
     * Both lists start empty rather than null, so the getters return an empty list before any
     * setter runs.
     */
    private List<BillingAddress> billingAddresses = new ArrayList<BillingAddress>();
    private List<ShippingAddress> shippingAddresses = new ArrayList<ShippingAddress>();
    private Checkout checkoutData = null;
    private CheckoutInformation checkoutInformation = null;
    private AddressWrapper checkoutShipping = null;
    private AddressWrapper checkoutBilling = null;
    private WalletCard card = null;



    private CheckoutUtils(){
    }

    /**
     * Creates the instance on the first call only; every later call returns that same object.
     */
    public static CheckoutUtils getInstance() {
        if(INSTANCE == null){
            INSTANCE = new CheckoutUtils();
        }
        return INSTANCE;
    }

    /**
     * The lists get new empty instances rather than being cleared, so a list a caller fetched
     * earlier keeps its old contents.
     */
    public void clearCheckout() {
        checkoutInformation = null;
        billingAddresses = new ArrayList<BillingAddress>();
        shippingAddresses = new ArrayList<ShippingAddress>();
        checkoutData = null;
        checkoutShipping = null;
        checkoutBilling = null;
        card = null;
    }

    public CheckoutInformation getCheckoutInformation() {
        return checkoutInformation;
    }

    public void setCheckoutInformation(CheckoutInformation checkoutInformation) {
        this.checkoutInformation = checkoutInformation;
    }

    public Checkout getCheckoutData() {
        return checkoutData;
    }

    public void setCheckoutData(Checkout checkoutData) {
        this.checkoutData = checkoutData;
    }

    /**
     * Returns the stored list itself, so a caller that adds to it changes the shared state.
     */
    public List<BillingAddress> getBillingAddresses() {
        return billingAddresses;
    }

    /**
     * Stores the given reference as is, and it may be null, unlike the initial empty list.
     */
    public void setBillingAddresses(List<BillingAddress> billingAddresses) {
        this.billingAddresses = billingAddresses;
    }

    public List<ShippingAddress> getShippingAddresses() {
        return shippingAddresses;
    }

    public void setShippingAddresses(List<ShippingAddress> shippingAddresses) {
        this.shippingAddresses = shippingAddresses;
    }

    public AddressWrapper getCheckoutShipping() {
        return checkoutShipping;
    }

    public void setCheckoutShipping(AddressWrapper checkoutShipping) {
        this.checkoutShipping = checkoutShipping;
    }

    public AddressWrapper getCheckoutBilling() {
        return checkoutBilling;
    }

    public void setCheckoutBilling(AddressWrapper checkoutBilling) {
        this.checkoutBilling = checkoutBilling;
    }

    public WalletCard getCard() {
        return card;
    }

    public void setCard(WalletCard card) {
        this.card = card;
    }

}
