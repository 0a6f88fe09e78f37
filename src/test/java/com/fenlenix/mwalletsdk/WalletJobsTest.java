/*
 * Runs the SDK's public jobs through MWallet against a WalletServer: setUp starts a new WalletHost
 * and tearDown stops it, so each test gets its own MWallet instance and server. Most tests first
 * call host.createWallet, then start a job with a Reply and assert on the value or the mapped
 * error code. Some tests change the server's stored JSON directly between jobs and then check that
 * the SDK follows it, for example card status or a removed wallet. The HCE and payment tests flip
 * Robolectric's NFC and keyguard shadows to reach each refusal in turn.
 */
package com.fenlenix.mwalletsdk;

import static com.fenlenix.mwalletsdk.WalletHost.CARD;
import static com.fenlenix.mwalletsdk.WalletHost.localCard;
import static com.fenlenix.mwalletsdk.WalletHost.run;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.KeyguardManager;
import android.nfc.NfcAdapter;
import android.nfc.NfcManager;

import com.fenlenix.mwalletsdk.WalletHost.Reply;
import com.fenlenix.mwalletsdk.errors.IWalletError.WalletErrorCode;
import com.fenlenix.mwalletsdk.hce.HCEService;
import com.fenlenix.mwalletsdk.model.DigitizationContext;
import com.fenlenix.mwalletsdk.listeners.WalletIntegrityProcessListener.IntegrityResult;
import com.fenlenix.mwalletsdk.model.card.CardTransaction;
import com.fenlenix.mwalletsdk.model.card.DigitizedCardType;
import com.fenlenix.mwalletsdk.model.card.WalletCard;
import com.fenlenix.mwalletsdk.model.card.WalletCardStatus;
import com.fenlenix.mwalletsdk.model.pagination.PaginationParams;
import com.fenlenix.mwalletsdk.model.wallet.Wallet;
import com.fenlenix.mwalletsdk.model.wallet.WalletCreateRequest;
import com.fenlenix.mwalletsdk.notifications.Notification;
import com.fenlenix.mwalletsdk.payment.PaymentSettings;

import java.util.Collections;
import java.util.List;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** The wallet SDK's jobs through MWallet, against the stand-in wallet server. */
@RunWith(RobolectricTestRunner.class)
public class WalletJobsTest {
    /**
     * JUnit builds a new test instance for every test method, so each test gets its own host.
     */
    private final WalletHost host = new WalletHost();

    @Before
    public void setUp() throws Exception {
        host.start();
    }

    @After
    public void tearDown() throws Exception {
        host.stop();
    }

    /**
     * Reads the card under the server lock, since the SDK may be writing wallet data on another
     * thread; optJSONObject returns null once the card is removed.
     */
    private JSONObject serverCard(String walletId) throws Exception {
        synchronized (host.server) {
            return host.server.getWallet(walletId).getJSONObject("instruments").optJSONObject(CARD);
        }
    }

    @Test
    public void createsTheWalletAfterTheSessionIsSetAndGetsItBack() throws Exception {
        String walletId = host.createWallet();

        Reply got = new Reply();
        MWallet.getWalletService().getWallet(got);
        Wallet wallet = (Wallet) got.get();
        assertEquals(walletId, wallet.getMotifWalletId());
        assertEquals("user-0001", wallet.getMotifUserId());
        // The token the SDK derives from the wallet's encrypted key must equal the one the server
        // stored when the wallet was created.
        String token = MWallet.getInstance().getSdkContext().getDeviceTokenProvider().getDeviceToken(wallet.getEncryptedEnforcingKey());
        assertEquals(host.server.getWallet(walletId).getString("deviceToken"), token);

        Reply again = new Reply();
        // A second create on a device that already has a wallet is refused before any new wallet
        // exists.
        MWallet.getWalletService().createWallet(new WalletCreateRequest("tc-1"), again);
        assertEquals(WalletErrorCode.WALLET_ALREADY_PRESENT, again.error());
    }

    @Test
    public void withoutSessionOrWithAnUnknownOneTheErrorReachesTheListener() {
        // host.start never sets a session, so this first create has none.
        Reply noSession = new Reply();
        MWallet.getWalletService().createWallet(new WalletCreateRequest("tc-1"), noSession);
        assertEquals(WalletErrorCode.INVALID_SESSION, noSession.error());

        MWallet.getWalletService().setSessionId("sid-unknown");
        Reply unknown = new Reply();
        MWallet.getWalletService().createWallet(new WalletCreateRequest("tc-1"), unknown);
        assertEquals(WalletErrorCode.INVALID_SESSION, unknown.error());
        // Neither failed create left a wallet on the server.
        assertTrue(host.server.wallets().isEmpty());
    }

    @Test
    public void startsTheWalletAndSyncsItsCardsFromTheServer() throws Exception {
        Reply none = new Reply();
        MWallet.getWalletService().startWallet(none);
        // Before any wallet exists the start ends in WALLET_NOT_CREATED rather than an error
        // callback.
        assertEquals(IntegrityResult.WALLET_NOT_CREATED, none.get());

        String walletId = host.createWallet(CARD);
        // The server-side card is changed before the start, so the sync must carry the SUSPENDED
        // status, shown locally as Blocked, and the new expiry into the local card.
        serverCard(walletId).put("status", "SUSPENDED").put("expiryDate", "12/30");
        Reply started = new Reply();
        MWallet.getWalletService().startWallet(started);
        assertEquals(IntegrityResult.WALLET_OK, started.get());
        WalletCard local = localCard();
        assertEquals(WalletCardStatus.Blocked, local.getCardStatus());
        assertEquals("12/30", local.getExpiryDate());
        assertEquals("5412", local.getMaskedPan());

        // a stored card of a scheme that no plugin serves stays on the server
        assertEquals(Reply.DONE, run(r -> MWallet.getCardService().enrollCard("card-1002", "VISA", r, DigitizationContext.ONFILE)));
        assertEquals(IntegrityResult.WALLET_OK, run(r -> MWallet.getWalletService().startWallet(r)));
        synchronized (host.server) {
            assertTrue(host.server.getWallet(walletId).getJSONObject("instruments").has("card-1002"));
        }
    }

    @Test
    public void aWalletDeletedOnTheServerIsDeletedLocally() {
        String walletId = host.createWallet(CARD);
        // Removing the wallet from the server's map makes the next start report deletion and drops
        // the local wallet too.
        host.server.wallets().remove(walletId);

        Reply started = new Reply();
        MWallet.getWalletService().startWallet(started);
        assertEquals(IntegrityResult.WALLET_DELETED_FROM_SERVER, started.get());
        Reply got = new Reply();
        MWallet.getWalletService().getWallet(got);
        assertEquals(WalletErrorCode.WALLET_NOT_INITIALIZED, got.error());
    }

    @Test
    public void listsTheEligibleCardsFromTheServer() {
        host.createWallet(CARD);
        Reply eligible = new Reply();
        MWallet.getCardService().getEligibleCards(eligible);
        // The server offers one eligible card, and it is not the card already enrolled.
        List<WalletCard> cards = eligible.list();
        assertEquals(1, cards.size());
        assertEquals("card-1002", cards.get(0).getInstrumentId());
        assertEquals("04/27", cards.get(0).getExpiryDate());
    }

    @Test
    public void aWrongDeviceTokenEndsInTheErrorCallback() throws Exception {
        String walletId = host.createWallet();
        // Overwriting the stored token makes every later request fail the device token check.
        host.server.getWallet(walletId).put("deviceToken", "another-device");
        Reply eligible = new Reply();
        MWallet.getCardService().getEligibleCards(eligible);
        assertEquals(WalletErrorCode.INVALID_DEVICE_TOKEN, eligible.error());
    }

    @Test
    public void enrolsBlocksUnblocksAndDeletesAnOnFileCard() throws Exception {
        String walletId = host.createWallet(CARD);
        WalletCard card = localCard();
        assertEquals(CARD, card.getInstrumentId());
        // A card enrolled through createWallet is on file and starts Active.
        assertEquals(DigitizedCardType.ONFILE, card.getDigitizationType());
        assertEquals(WalletCardStatus.Active, card.getCardStatus());

        assertEquals(Reply.DONE, run(r -> MWallet.getCardService().blockCard(CARD, r)));
        // Each status change is checked on both sides: the server's SUSPENDED or ACTIVE string and
        // the matching local status.
        assertEquals("SUSPENDED", serverCard(walletId).getString("status"));
        assertEquals(WalletCardStatus.Blocked, localCard().getCardStatus());

        assertEquals(Reply.DONE, run(r -> MWallet.getCardService().unblockCard(CARD, r)));
        assertEquals("ACTIVE", serverCard(walletId).getString("status"));
        assertEquals(WalletCardStatus.Active, localCard().getCardStatus());

        assertEquals(Reply.DONE, run(r -> MWallet.getCardService().unEnrollCard(CARD, r)));
        // After unenrolment the card is gone from both sides, so a later block fails with
        // CARD_NOT_PRESENT.
        assertNull(serverCard(walletId));
        assertNull(localCard());
        Reply gone = new Reply();
        MWallet.getCardService().blockCard(CARD, gone);
        assertEquals(WalletErrorCode.CARD_NOT_PRESENT, gone.error());
    }

    @Test
    public void setsTheDefaultCardAndReadsItBack() {
        host.createWallet(CARD);
        assertEquals(Reply.DONE, run(r -> MWallet.getCardService().setCardAsDefault(CARD, r)));
        // The SDK passes the default card to the plugin exactly once, and getDefaultCardForPayment
        // then returns it synchronously.
        assertEquals(Collections.singletonList(CARD), host.plugin.defaultCards);
        assertEquals(CARD, MWallet.getCardService().getDefaultCardForPayment().getInstrumentId());
    }

    @Test
    public void getsACardsTransactionsForADateRange() {
        host.createWallet(CARD);
        Reply transactions = new Reply();
        // The date range is passed through PaginationParams; the server returns two transactions,
        // in the order the assertions read them.
        MWallet.getCardService().getCardTransactions(CARD,
                PaginationParams.empty().setDateFrom("2026/11/01").setDateTo("2026/11/30"), transactions);
        List<CardTransaction> list = transactions.list();
        assertEquals(2, list.size());
        assertEquals("Rail Tickets", list.get(0).getMerchantInfo());
        assertEquals("18.90", list.get(1).getAmount());
    }

    @Test
    public void registersThePushToken() {
        String walletId = host.createWallet();
        // This call takes no listener, so the test polls the server's stored wallet until the
        // token appears or the 15-second timeout ends it.
        MWallet.getWalletService().setWalletPushToken("push-token-1");
        WalletHost.until(() -> "push-token-1".equals(host.server.getWallet(walletId).optString("pushToken")));
    }

    @Test
    public void processesAWalletPush() throws Exception {
        // The push is a map with one "custom" entry holding a JSON string: a content type plus an
        // hcewallet object with the event type and instrument data.
        String custom = new JSONObject().put("notificationContent", "HCE_WALLET").put("hcewallet", new JSONObject()
                .put("walletId", "W1").put("eventType", "TOKEN_UPDATED")
                .put("instrument", new JSONObject().put("instrumentId", CARD).put("scheme", "MASTERCARD")
                        .put("suffix", "5412").put("expiryDate", "11/28").put("status", "SUSPENDED"))).toString();
        Notification push = Notification.createNotification("sender", Collections.singletonMap("custom", custom));

        // The SDK parses the push and forwards it to the plugin, which records it and returns
        // true; the SUSPENDED instrument status arrives as Blocked.
        assertTrue(MWallet.getNotificationService().processNotifications(push));
        Notification received = host.plugin.notifications.get(0);
        assertEquals("TOKEN_UPDATED", received.getEventType());
        assertEquals(WalletCardStatus.Blocked, received.getInstrument().getCardStatus());
    }

    @Test
    public void theReaderIsRefusedWithoutAPayableCardOrASecureDevice() {
        // The service gets raw command bytes directly; the test checks only which two-byte reply
        // comes back.
        HCEService service = Robolectric.setupService(HCEService.class);
        byte[] selectPpse = {0x00, (byte) 0xA4, 0x04, 0x00, 0x0E};
        host.createWallet(CARD);
        assertEquals(Reply.DONE, run(r -> MWallet.getCardService().setCardAsDefault(CARD, r)));
        // Even with the on-file card set as default, the reader gets the first refusal reply.
        assertArrayEquals(new byte[] {0x6A, (byte) 0x82}, service.processCommandApdu(selectPpse, null));

        shadowOf(host.app.getSystemService(KeyguardManager.class)).setIsDeviceSecure(false);
        // With the lock screen marked insecure, the reply changes to the second refusal.
        assertArrayEquals(new byte[] {0x69, (byte) 0x85}, service.processCommandApdu(selectPpse, null));
    }

    @Test
    public void startingAPaymentNeedsTheCardNfcSwitchedOnAndASecureDevice() {
        host.createWallet(CARD);
        // Each step below fixes one failing condition, so the next assertion shows the following
        // check: unknown card, then NFC off, then an insecure device.
        assertEquals(WalletErrorCode.CARD_NOT_PRESENT, pay("card-9999"));
        NfcAdapter adapter = host.app.getSystemService(NfcManager.class).getDefaultAdapter();
        shadowOf(adapter).setEnabled(false);
        assertEquals(WalletErrorCode.NFC_NOT_ENABLED, pay(CARD));

        shadowOf(adapter).setEnabled(true);
        shadowOf(host.app.getSystemService(KeyguardManager.class)).setIsDeviceSecure(false);
        assertEquals(WalletErrorCode.DEVICE_LOCKED_OR_NOT_SECURE, pay(CARD));

        shadowOf(host.app.getSystemService(KeyguardManager.class)).setIsDeviceSecure(true);
        assertEquals(WalletErrorCode.GENERAL_ERROR, pay(CARD)); // the card's scheme plugin here has no payment manager
    }

    /**
     * The PaymentSettings value is 60000; returns the error code, or null if the payment started.
     */
    private static WalletErrorCode pay(String card) {
        Reply reply = new Reply();
        MWallet.getPaymentService().startPay(card, new PaymentSettings(60000), reply);
        return reply.error();
    }

    @Test
    public void deletesTheWallet() {
        host.createWallet(CARD);
        // Deleting removes the server's wallet, the local wallet and the local cards.
        assertEquals(Reply.DONE, run(r -> MWallet.getWalletService().deleteWallet(r)));
        assertTrue(host.server.wallets().isEmpty());
        Reply got = new Reply();
        MWallet.getWalletService().getWallet(got);
        assertEquals(WalletErrorCode.WALLET_NOT_INITIALIZED, got.error());
        assertNull(localCard());
    }
}
