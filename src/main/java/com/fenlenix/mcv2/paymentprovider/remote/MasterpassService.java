/*
 * Declares the remote-payment operations offered on top of RemotePaymentService: pairings, saved
 * shipping and billing addresses, checkouts and their confirmation. Every method returns void and
 * takes a listener of a matching type, so each result or failure comes back through that listener
 * rather than as a return value.
 */
package com.fenlenix.mcv2.paymentprovider.remote;

import com.fenlenix.mcv2.paymentprovider.remote.listeners.AddressesResultListener;
import com.fenlenix.mcv2.paymentprovider.remote.listeners.CheckoutListResultListener;
import com.fenlenix.mcv2.paymentprovider.remote.listeners.CheckoutResultListener;
import com.fenlenix.mcv2.paymentprovider.remote.listeners.CustomerAddressResultListener;
import com.fenlenix.mcv2.paymentprovider.remote.listeners.PairingResultListener;
import com.fenlenix.mcv2.paymentprovider.remote.listeners.RemotePaymentListener;
import com.fenlenix.mcv2.paymentprovider.remote.models.BillingAddress;
import com.fenlenix.mcv2.paymentprovider.remote.models.CheckoutInformation;
import com.fenlenix.mcv2.paymentprovider.remote.models.RemoteStatus;
import com.fenlenix.mcv2.paymentprovider.remote.models.ShippingAddress;
import com.fenlenix.mwalletsdk.remote.RemotePaymentService;

import java.util.Date;
import java.util.List;

@SuppressWarnings({"unused", "WeakerAccess", "UnusedReturnValue"})
public interface MasterpassService extends RemotePaymentService {

    // Fetches active pairings with no date bounds; the overload below takes a start and an end
    // date as well.
    void getActivePairings(PairingResultListener pairListener);

    void getActivePairings(Date startDate, Date endDate, PairingResultListener pairListener);

    void deleteActivePairing(String pairingId, PairingResultListener pairListener);

    void getAddresses(AddressesResultListener addrListener);

    // New shipping and billing addresses go in separate lists, and the result arrives through the
    // same AddressesResultListener type that every other address call uses.
    void addAddresses(List<ShippingAddress> newShippings, List<BillingAddress> newBillings,
                      AddressesResultListener addrListener);

    void updateAddresses(List<ShippingAddress> updatedShippings, List<BillingAddress> updatedBillings,
                         AddressesResultListener addrListener);

    // Addresses to delete are named only by id, with shipping ids and billing ids kept in separate
    // lists.
    void deleteAddresses(List<String> addressesIds, List<String> billingIds,
                         AddressesResultListener addrListener);

    void getPairingInformation(String pairingId, PairingResultListener pairListener);

    void getCheckoutInformation(String checkoutId, CheckoutResultListener checkoutListener);

    void abortCheckout(String checkoutId, CheckoutResultListener checkoutListener);

    void getCheckouts(RemoteStatus status, int maxCheckout, CheckoutListResultListener checkoutListener);

    void getCustomerAddress(CustomerAddressResultListener customerAddrListener);

    // Both pairing settlements, abort and confirm, take a pairing id together with an instrument
    // id.
    void abortPairing(String pairingId, String instrumentId, PairingResultListener pairListener);

    void confirmPairing(String pairingId, String instrumentId, PairingResultListener pairListener);

    // confirmCheckoutWithPairing and confirmCheckout share one parameter shape: the card id, the
    // checkout information, the chosen shipping and billing address ids, and a
    // RemotePaymentListener that receives the payment outcome.
    void confirmCheckoutWithPairing(String cardId,
                                    CheckoutInformation checkoutWithPairingInfo,
                                    String shippingAddressId,
                                    String billingAddressId,
                                    RemotePaymentListener payListener);

    void confirmCheckout(String cardId,
                                    CheckoutInformation checkoutInfo,
                                    String shippingAddressId,
                                    String billingAddressId,
                                    RemotePaymentListener payListener);

}
