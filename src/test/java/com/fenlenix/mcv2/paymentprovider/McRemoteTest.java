/*
 * Tests the provider's remote checkout, address and pairing jobs. Each test starts McHost with
 * CDCVM always, except one that restarts with the default configuration. A test sets up a wallet
 * (and, for checkouts, an active card), has the wallet server start a checkout or pairing, and
 * calls the provider's remote service with an Answer that stores each callback's value under its
 * name. Answer.get waits until the wanted name or "error" is stored. The checkout tests then read
 * the checkout the server holds to check the payment data produced from the card.
 */
package com.fenlenix.mcv2.paymentprovider;

import static com.fenlenix.mcv2.paymentprovider.McHost.CARD;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.fenlenix.mcv2.paymentprovider.remote.MasterpassService;
import com.fenlenix.mcv2.paymentprovider.remote.listeners.AddressesResultListener;
import com.fenlenix.mcv2.paymentprovider.remote.listeners.CheckoutResultListener;
import com.fenlenix.mcv2.paymentprovider.remote.listeners.CustomerAddressResultListener;
import com.fenlenix.mcv2.paymentprovider.remote.listeners.PairingResultListener;
import com.fenlenix.mcv2.paymentprovider.remote.listeners.RemotePaymentListener;
import com.fenlenix.mcv2.paymentprovider.remote.models.Address;
import com.fenlenix.mcv2.paymentprovider.remote.models.BillingAddress;
import com.fenlenix.mcv2.paymentprovider.remote.models.CheckoutInformation;
import com.fenlenix.mcv2.paymentprovider.remote.models.Connections;
import com.fenlenix.mcv2.paymentprovider.remote.models.CustomerInformation;
import com.fenlenix.mcv2.paymentprovider.remote.models.PairingInformation;
import com.fenlenix.mcv2.paymentprovider.remote.models.RemoteStatus;
import com.fenlenix.mcv2.paymentprovider.remote.models.ShippingAddress;
import com.fenlenix.mwalletsdk.MWallet;
import com.fenlenix.mwalletsdk.WalletHost;
import com.fenlenix.mwalletsdk.configuration.WalletCdCvmModel;
import com.fenlenix.mwalletsdk.errors.IWalletError;
import com.sylatix.mpsdk.utils.bytes.ByteArray;

import java.util.Arrays;
import java.util.Base64;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Plugin A's remote checkout, address and pairing jobs through its Masterpass service. */
@RunWith(RobolectricTestRunner.class)
public class McRemoteTest {
    private final McHost host = new McHost();

    /** Remote payments carry a cryptogram only for a wallet that verifies its user on the device (CDCVM always). */
    @Before
    public void setUp() throws Exception {
        // Later tests rely on this: the DSRP data is asserted only under this model, and the
        // default-model test expects none.
        host.start(WalletCdCvmModel.ALWAYS);
    }

    @After
    public void tearDown() throws Exception {
        host.stop();
    }

    /** One listener for every Masterpass job: each callback's value by its name ("error" for errors). */
    static class Answer implements CheckoutResultListener, AddressesResultListener, CustomerAddressResultListener,
            PairingResultListener, RemotePaymentListener {
        /**
         * Callbacks can arrive on other threads while get polls; ConcurrentHashMap also rejects
         * null values, which set works around.
         */
        private final Map<String, Object> values = new ConcurrentHashMap<>();

        @SuppressWarnings("unchecked")
        <T> T get(String name) {
            // Stops waiting as soon as an error is stored, so a failing job does not wait for a
            // value that will never come.
            WalletHost.until(() -> values.containsKey(name) || values.containsKey("error"));
            if (!values.containsKey(name)) {
                // The message lists every stored value, including the error.
                throw new AssertionError(name + " expected, got " + values);
            }
            // Unchecked: a wrong type argument fails with ClassCastException at the caller.
            return (T) values.get(name);
        }

        private void set(String name, Object value) {
            // Null becomes the string "null" because the map rejects null values, so a callback
            // with null still counts as arrived.
            values.put(name, value == null ? "null" : value);
        }

        @Override public void onCheckoutAvailable(CheckoutInformation info) { set("checkout", info); }
        @Override public void onCheckoutAborted(CheckoutInformation info) { set("aborted", info); }
        /**
         * Index 0 is the shipping list and index 1 the billing list; the address test reads them
         * that way.
         */
        @Override public void onAddressesAvailable(List<ShippingAddress> shipping, List<BillingAddress> billing) {
            set("addresses", Arrays.asList(shipping, billing));
        }
        @Override public void onCustomerAddressAvailable(CustomerInformation info) { set("customer", info); }
        @Override public void onPairingInfoAvailable(PairingInformation info) { set("pairing", info); }
        @Override public void onConfirmedPairing(PairingInformation info) { set("confirmed", info); }
        @Override public void onAbortedPairing(PairingInformation info) { set("abortedPairing", info); }
        @Override public void onActivePairingsAvailable(Connections connections) { set("connections", connections); }
        @Override public void onPaymentReady() { set("ready", true); }
        @Override public void onPaymentCompleted() { set("completed", true); }
        /**
         * An aborted payment and any job's error share the "error" key, so either one ends every
         * pending get.
         */
        @Override public void onPaymentAborted(IWalletError error) { set("error", error); }
        @Override public void onError(IWalletError error) { set("error", error); }
    }

    private static MasterpassService masterpass() {
        return McHost.provider().getMasterpassService();
    }

    private static CheckoutInformation read(String checkoutId) {
        Answer answer = new Answer();
        // Returns the checkout information or fails with the stored values if the service reports
        // an error.
        masterpass().getCheckoutInformation(checkoutId, answer);
        return answer.get("checkout");
    }

    private static Answer confirm(CheckoutInformation info) {
        MWallet.getAuthenticationService().notifyUserPresentOnDevice(); // the user unlocks to confirm
        Answer paid = new Answer();
        // Returns the Answer without waiting, so each caller chooses which callback to wait for;
        // "s-1" is the server's first shipping id, as the address test shows.
        masterpass().confirmCheckout(CARD, info, "s-1", "b-1", paid);
        return paid;
    }

    @Test
    public void checkoutsAreReadAndConfirmedWithTheCardsCryptogramOneAfterTheOther() throws Exception {
        host.activeCard();
        // startCheckout returns the checkout id; the amount 1250 and code 978 must come back in
        // the information read.
        String first = host.mc.startCheckout(host.walletId, "m-books", 1250, 978);
        CheckoutInformation info = read(first);
        assertEquals(RemoteStatus.UserNotified, info.getCheckout().getStatus());
        assertEquals(1250L, (long) info.getCheckout().getDetails().getAmount());
        assertTrue(info.getMerchant().getIsDSRP());
        assertEquals(CARD, info.getInstruments().get(0).getInstrumentId());

        Answer paid = confirm(info);
        // A confirmed checkout reports ready and then completed.
        assertEquals(true, paid.get("ready"));
        assertEquals(true, paid.get("completed"));
        JSONObject held = host.mc.getCheckout(first);
        assertEquals("AUTHORIZED", held.getString("status"));
        JSONObject dsrp = held.getJSONObject("dsrp");
        String token = McHost.card(CARD).getTokenReference();
        // The DSRP dpan must be the device PAN the remote-management server issued for this token
        // under the wallet's payment app instance id.
        assertEquals(host.rm.cards(host.server.getWallet(host.walletId).getJSONObject("mc").getString("paymentAppInstanceId"))
                .get(token).devicePan, dsrp.getString("dpan"));
        byte[] ucaf = Base64.getDecoder().decode(dsrp.getString("DSRPData")); // the card's UCAF, with the checkout's number
        // copyOfRange's end is exclusive, so bytes 11 to 14, four in all, must equal the decoded
        // unpredictable number.
        assertArrayEquals(Base64.getDecoder().decode(held.getString("unpredictableNumber")), Arrays.copyOfRange(ucaf, 11, 15));

        String second = host.mc.startCheckout(host.walletId, "m-rail", 900, 978);
        // A new checkout confirmed with a new Answer must also complete.
        assertEquals(true, confirm(read(second)).get("completed")); // the first payment left nothing in progress
        assertEquals("AUTHORIZED", host.mc.getCheckout(second).getString("status"));
    }

    @Test
    public void anIccMerchantsCheckoutGetsTheCardsDe55OverItsAmountCurrencyAndUnpredictableNumber() throws Exception {
        host.activeCard();
        // Amount 4780 with code 826; the merchant id decides that the data type is DE55.
        String checkout = host.mc.startCheckout(host.walletId, "m-music", 4780, 826);
        assertEquals(true, confirm(read(checkout)).get("completed"));
        JSONObject held = host.mc.getCheckout(checkout);
        assertEquals("DE55", held.getJSONObject("dsrp").getString("DSRPDataType"));
        String de55 = held.getJSONObject("dsrp").getString("DSRPData");
        String number = ByteArray.of(Base64.getDecoder().decode(held.getString("unpredictableNumber"))).toHexString();
        // Checks the hex string for its opening tag, the checkout's unpredictable number in hex
        // after its prefix, the amount written as twelve digits (000000004780), and 826.
        assertTrue(de55, de55.startsWith("9F2608") && de55.contains("9F3704" + number) && de55.contains("9F0206000000004780")
                && de55.contains("5F2A020826") && de55.contains("9F1A020380"));
    }

    @Test
    public void withTheAppsCardLikeModelTheCheckoutIsConfirmedWithoutACryptogram() throws Exception {
        // Stopping also stops both servers and clears MWallet, so start brings up new servers and
        // initialises MWallet with no CDCVM override.
        host.stop();
        host.start(); // the app's configuration: device unlock
        host.activeCard();
        String checkout = host.mc.startCheckout(host.walletId, "m-books", 1250, 978);
        assertEquals(true, confirm(read(checkout)).get("completed"));
        // Under this model the checkout completes, but the server holds no "dsrp" object.
        assertFalse(host.mc.getCheckout(checkout).has("dsrp"));
    }

    @Test
    public void anAbortedCheckoutCanNoLongerBeConfirmed() throws Exception {
        host.activeCard();
        String checkout = host.mc.startCheckout(host.walletId, "m-rail", 900, 978);
        CheckoutInformation info = read(checkout);
        Answer aborted = new Answer();
        // Aborting answers with the checkout information, its status now Aborted.
        masterpass().abortCheckout(checkout, aborted);
        assertEquals(RemoteStatus.Aborted, aborted.<CheckoutInformation>get("aborted").getCheckout().getStatus());

        Answer refused = confirm(info);
        // The information read before the abort is confirmed anyway and must end with the error
        // code asserted here.
        assertEquals(IWalletError.WalletErrorCode.MOTIF_ERROR, refused.<IWalletError>get("error").getErrorCode());
    }

    @Test
    public void addressesAreAddedUpdatedAndDeletedAndTheCustomerAddressRead() throws Exception {
        host.createWallet();
        Answer got = new Answer();
        masterpass().getAddresses(got);
        // The first shipping address the server lists has id "s-1".
        List<ShippingAddress> shipping = got.<List<List<ShippingAddress>>>get("addresses").get(0);
        assertEquals("s-1", shipping.get(0).getShippingId());

        ShippingAddress office = new ShippingAddress();
        office.setAlias("Office");
        office.setName("Anna Bianchi");
        office.setDefault(false);
        // The address carries only a country.
        office.setAddress(Address.fromJSON(new JSONObject(Collections.singletonMap("country", "IT"))));
        Answer added = new Answer();
        // Billing is null, and the answer holds the full shipping list, now two long.
        masterpass().addAddresses(Collections.singletonList(office), null, added);
        List<ShippingAddress> two = added.<List<List<ShippingAddress>>>get("addresses").get(0);
        assertEquals(2, two.size());

        // The existing address is modified in place and sent back as an update; index 0 is still
        // "s-1".
        ShippingAddress home = two.get(0);
        home.getAddress().setCity("Torino");
        Answer updated = new Answer();
        masterpass().updateAddresses(Collections.singletonList(home), null, updated);
        assertEquals("Torino", updated.<List<List<ShippingAddress>>>get("addresses").get(0).get(0).getAddress().getCity());

        Answer deleted = new Answer();
        // After deleting "s-1" the Office address is first, and the billing list still holds one
        // entry because billing was null.
        masterpass().deleteAddresses(Collections.singletonList("s-1"), null, deleted);
        List<List<?>> left = deleted.get("addresses");
        assertEquals("Office", ((ShippingAddress) left.get(0).get(0)).getAlias());
        assertEquals(1, left.get(1).size());

        Answer customer = new Answer();
        // The customer's contact and address come from the server's wallet data, not from the
        // addresses changed above.
        masterpass().getCustomerAddress(customer);
        CustomerInformation info = customer.get("customer");
        assertEquals("Anna", info.getContact().getFirstName());
        assertEquals("Milano", info.getAddress().getCity());
    }

    @Test
    public void aPairingIsConfirmedListedAndDeletedAnotherAborted() throws Exception {
        host.createWallet();
        // startPairing returns a pairing id that the service reads as UserNotified.
        String pairing = host.mc.startPairing(host.walletId, "m-rail");
        Answer read = new Answer();
        masterpass().getPairingInformation(pairing, read);
        assertEquals(RemoteStatus.UserNotified, read.<PairingInformation>get("pairing").getPairing().getStatus());

        Answer confirmed = new Answer();
        // Confirming with a connection id turns the pairing Authorized and lists it among active
        // pairings.
        masterpass().confirmPairing(pairing, "CO-1", confirmed);
        assertEquals(RemoteStatus.Authorized, confirmed.<PairingInformation>get("confirmed").getPairing().getStatus());
        Answer listed = new Answer();
        masterpass().getActivePairings(listed);
        Connections connections = listed.get("connections");
        // The merchant id "m-rail" is listed under the merchant name the server gives it.
        assertEquals("Rail Tickets", connections.getConnection().get(0).getMerchantName());

        Answer deleted = new Answer();
        masterpass().deleteActivePairing(connections.getConnection().get(0).getConnectionId(), deleted);
        // Deleting answers with the remaining connections, none in this case.
        assertTrue(deleted.<Connections>get("connections").getConnection().isEmpty());

        Answer aborted = new Answer();
        // A second pairing is started and aborted at once, without being read first.
        masterpass().abortPairing(host.mc.startPairing(host.walletId, "m-books"), "CO-2", aborted);
        assertEquals(RemoteStatus.Aborted, aborted.<PairingInformation>get("abortedPairing").getPairing().getStatus());
        // get returns once the wanted key is present, even if an error was stored too, so the map
        // is checked directly for "error".
        assertFalse(aborted.values.containsKey("error"));
    }
}
