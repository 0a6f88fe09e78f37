/*
 * Runs the provider's card jobs through MWallet, with a fresh McHost started before each test and
 * stopped after it, so the wallet server, remote-management server and MWallet instance are new
 * per test while McHost keeps one provider object for the process. State is built in a fixed
 * order: createWallet, then setPushToken, then enroll, then push delivery to provision and
 * replenish, which activeCard bundles. Assertions compare the SDK's local card and wallet records
 * with the JSON the wallet server holds and with the card the payment library holds.
 */
package com.fenlenix.mcv2.paymentprovider;

import static com.fenlenix.mcv2.paymentprovider.McHost.CARD;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.fenlenix.mcv2.paymentprovider.data.WalletExtDictionary;
import com.fenlenix.mcv2.paymentprovider.internal.MpSdk;
import com.fenlenix.mwalletsdk.MWallet;
import com.fenlenix.mwalletsdk.WalletHost;
import com.fenlenix.mwalletsdk.WalletHost.Reply;
import com.fenlenix.mwalletsdk.errors.IWalletError.WalletErrorCode;
import com.fenlenix.mwalletsdk.model.card.WalletCard;
import com.fenlenix.mwalletsdk.model.card.WalletCardStatus;
import com.fenlenix.mwalletsdk.model.wallet.Wallet;
import com.sylatix.mpsdk.componentinterface.Card;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Plugin A's card jobs through MWallet, against the stand-in wallet and remote-management servers. */
@RunWith(RobolectricTestRunner.class)
public class McJobsTest {
    private final McHost host = new McHost();

    @Before
    public void setUp() throws Exception {
        // No CDCVM model is passed, so MWallet is initialised with WalletHost's configuration as
        // it stands.
        host.start();
    }

    @After
    public void tearDown() throws Exception {
        // Stopping clears MWallet's instance, which lets the next test's start initialise MWallet
        // again.
        host.stop();
    }

    /**
     * Returns the wallet record's "mc" object, or null if it has none; walletId is only set by
     * createWallet, so call that first.
     */
    private JSONObject device() {
        // The read is made while holding the server object's lock, so it cannot interleave with
        // other code that locks on the same object.
        synchronized (host.server) {
            return host.server.getWallet(host.walletId).optJSONObject("mc");
        }
    }

    private static Wallet wallet() {
        // Returns what the wallet service answered through the Reply; an error answer makes the
        // cast throw ClassCastException.
        Reply got = new Reply();
        MWallet.getWalletService().getWallet(got);
        return (Wallet) got.get();
    }

    private static Card sdkCard(WalletCard card) throws Exception {
        // The local card's token reference is the key the payment library stores the same card
        // under.
        return MpSdk.getInstance().getMcbp().getCardManager().getCardById(card.getTokenReference());
    }

    @Test
    public void theProviderStartsAndTheNewWalletKeepsItsPaymentAppIds() throws Exception {
        // No wallet exists yet, so this shows that initialising MWallet alone sets up the library
        // and the remote service.
        assertNotNull(MpSdk.getInstance().getMcbp());
        assertNotNull(McHost.provider().getMasterpassService());
        host.createWallet();
        Wallet wallet = wallet();
        // The wallet's payment app instance id must equal the one the server stored under "mc".
        assertEquals(device().getString("paymentAppInstanceId"),
                wallet.getExtraProperty(WalletExtDictionary.PAYMENT_APP_INSTANCE_ID_KEY).getValue());
        assertEquals("MOTIF-WALLET", wallet.getExtraProperty(WalletExtDictionary.PAYMENT_APP_PROVIDER_ID_KEY).getValue());
    }

    @Test
    public void thePushTokenReachesThePluginAndTheDeviceRegistersWithIt() throws Exception {
        host.createWallet();
        // setPushToken returns the error code on failure or "alreadyEnrolled,newValue" on success;
        // before any enrolment it answers with an error.
        assertEquals(WalletErrorCode.NOT_AVAILABLE_AT_THE_MOMENT, McHost.setPushToken("rns-1")); // not registered yet
        // Enrolling registers the device using the token given earlier, so afterwards the server
        // holds "rns-1" and a mobile keyset id.
        assertEquals(Reply.DONE, McHost.enroll(CARD));
        assertEquals("rns-1", device().getString("pushToken"));
        assertTrue(device().has("mobileKeysetId"));
        assertEquals("rns-1", wallet().getExtraProperty(WalletExtDictionary.GCM_ID_KEY).getValue());

        // Device already enrolled and the token changed gives "true,true"; sending "rns-2" again
        // gives "true,false" and leaves the server unchanged.
        assertEquals("true,true", McHost.setPushToken("rns-2"));
        assertEquals("rns-2", device().getString("pushToken"));
        assertEquals("true,false", McHost.setPushToken("rns-2"));
    }

    @Test
    public void anEligibleCardIsDigitisedAndBecomesActiveWithCredentials() throws Exception {
        host.createWallet();
        McHost.setPushToken(McHost.PUSH_TOKEN);
        assertEquals(Reply.DONE, McHost.enroll(CARD));
        WalletCard pending = McHost.card(CARD);
        // Right after enrolment the card is stored locally as pending, with its token reference
        // already set.
        assertEquals(WalletCardStatus.DigitizationPending, pending.getCardStatus());
        assertNotNull(pending.getTokenReference());

        host.provision(CARD);
        // Provisioning makes the card Active but brings no credentials yet; those come with later
        // pushes.
        assertEquals(0, McHost.paymentsLeft(CARD));
        // deliverPushes() >= 0 is always true, so that term only delivers whatever pushes arrived
        // since the last poll before the credential count is checked.
        WalletHost.until(() -> host.deliverPushes() >= 0 && McHost.paymentsLeft(CARD) > 0); // announced active, replenished
        assertEquals(McHost.paymentsLeft(CARD), sdkCard(pending).getNumberOfAvailableCredentials());
    }

    @Test
    public void digitisingIsRefusedForACardOfAnotherSchemeOrWithTheServerDown() throws Exception {
        host.createWallet();
        McHost.setPushToken(McHost.PUSH_TOKEN);
        // A card the provider refuses comes back as an error, and nothing is stored for it.
        assertTrue(McHost.enroll("card-1002") instanceof com.fenlenix.mwalletsdk.errors.IWalletError);
        assertNull(McHost.card("card-1002"));

        // With the wallet server stopped, even the card that enrols elsewhere fails and is not
        // stored.
        host.server.stop();
        assertTrue(McHost.enroll(CARD) instanceof com.fenlenix.mwalletsdk.errors.IWalletError);
        assertNull(McHost.card(CARD));
    }

    @Test
    public void blocksUnblocksAndDeletesTheCard() throws Exception {
        WalletCard card = host.activeCard();
        Card digital = sdkCard(card);
        // This JSONObject is read again after each job without being fetched anew.
        JSONObject serverCard = host.server.getWallet(host.walletId).getJSONObject("instruments").getJSONObject(CARD);

        // run hands the job a fresh Reply and returns its answer; blocking must change the local
        // status, the server's status and the library's card state.
        assertEquals(Reply.DONE, run(r -> MWallet.getCardService().blockCard(CARD, r)));
        assertEquals(WalletCardStatus.Blocked, McHost.card(CARD).getCardStatus());
        assertEquals("SUSPENDED", serverCard.getString("status"));
        assertEquals(com.sylatix.mpsdk.componentinterface.database.state.CardState.SUSPENDED, sdkCard(card).getCardState());

        assertEquals(Reply.DONE, run(r -> MWallet.getCardService().unblockCard(CARD, r)));
        assertEquals(WalletCardStatus.Active, McHost.card(CARD).getCardStatus());
        assertEquals("ACTIVE", serverCard.getString("status"));

        // Un-enrolling removes the card locally and from the server; digital still holds the
        // library card fetched earlier.
        assertEquals(Reply.DONE, run(r -> MWallet.getCardService().unEnrollCard(CARD, r)));
        assertNull(McHost.card(CARD));
        assertTrue(!host.server.getWallet(host.walletId).getJSONObject("instruments").has(CARD));
        assertNotNull(digital);
        // The delete reaches the remote-management server only after its session push is
        // delivered, so pushes are delivered on every poll until it reports the token's card
        // DELETED.
        WalletHost.until(() -> host.deliverPushes() >= 0 // a session for the device's delete request
                && "DELETED".equals(host.rm.cards(device().optString("paymentAppInstanceId")).get(card.getTokenReference()).state));
    }

    @Test
    public void walletPushesUpdateAndDeleteTheCard() throws Exception {
        WalletCard card = host.activeCard();
        host.mc.issuerUpdate(host.walletId, CARD, "SUSPENDED");
        // The issuer update produces exactly one push, and delivering it blocks the card locally.
        assertEquals(1, host.deliverPushes());
        assertEquals(WalletCardStatus.Blocked, McHost.card(CARD).getCardStatus());

        host.mc.issuerUpdate(host.walletId, CARD, "DELETED");
        // A DELETED update delivered the same way removes the local card.
        host.deliverPushes();
        assertNull(McHost.card(CARD));
        assertNotNull(card);
    }

    /**
     * Lets each card-service call be written as a lambda that receives the Reply.
     */
    private static Object run(java.util.function.Consumer<Reply> job) {
        Reply reply = new Reply();
        job.accept(reply);
        return reply.get();
    }
}
