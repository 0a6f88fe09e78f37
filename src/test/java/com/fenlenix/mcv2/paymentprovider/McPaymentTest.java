/*
 * Runs contactless payments against an active card: setUp starts McHost and registers a local
 * broadcast receiver for payment events, and tearDown unregisters it before stopping the host.
 * Tests start a payment through the payment service, then replay a fixed APDU sequence into an HCE
 * service built by Robolectric, stop the payment, or let it time out. Outcomes are read from the
 * collected broadcast intents, and replenishment from the plugin's credential count after
 * delivering pushes.
 */
package com.fenlenix.mcv2.paymentprovider;

import static com.fenlenix.mcv2.paymentprovider.McHost.CARD;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.nfc.cardemulation.HostApduService;
import android.os.Looper;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.fenlenix.mwalletsdk.MWallet;
import com.fenlenix.mwalletsdk.WalletHost;
import com.fenlenix.mwalletsdk.WalletHost.Reply;
import com.fenlenix.mwalletsdk.errors.IWalletError;
import com.fenlenix.mwalletsdk.events.MWalletEventManager;
import com.fenlenix.mwalletsdk.hce.HCEService;
import com.fenlenix.mwalletsdk.model.card.WalletCard;
import com.fenlenix.mwalletsdk.payment.PaymentSettings;
import com.sylatix.mpsdk.utils.bytes.ByteArray;

import host.rm.RemoteManagementServer;

import java.time.Duration;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** Contactless payments with plugin A's card: the terminal's APDUs through the wallet SDK's HCE service. */
@RunWith(RobolectricTestRunner.class)
public class McPaymentTest {
    /**
     * Sent in this order by tap; the remote-management server's AID is spliced into the second
     * command.
     */
    private static final String[] TAP = {
            "00A404000E325041592E5359532E444446303100", "00A4040007" + RemoteManagementServer.AID + "00",
            "80A80000058303E0F8C800", "00B2010C00",
            "80AE80002A" + "000000001000" + "000000000000" + "0250" + "0000000000" + "0978" + "240517" + "00"
                    + "12345678" + "22" + "3F0000" + "0000000000000000" + "00" + "00"};

    private final McHost host = new McHost();
    /**
     * The receiver adds while event() streams over the list; a copy-on-write list lets that
     * iteration run while entries are added.
     */
    private final List<Intent> events = new CopyOnWriteArrayList<>();
    private final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            events.add(intent);
        }
    };

    @Before
    public void setUp() throws Exception {
        host.start();
        LocalBroadcastManager.getInstance(host.app).registerReceiver(receiver, new IntentFilter(MWalletEventManager.ACTION_PAYMENT_MWALLET));
    }

    @After
    public void tearDown() throws Exception {
        LocalBroadcastManager.getInstance(host.app).unregisterReceiver(receiver);
        host.stop();
    }

    private static Object startPay(int timeout) {
        Reply reply = new Reply();
        MWallet.getPaymentService().startPay(CARD, new PaymentSettings(timeout), reply);
        return reply.get();
    }

    public static String tap(HCEService service) {
        String response = "";
        for (String apdu : TAP) {
            // Only the last command's response is kept, converted to hex.
            response = ByteArray.of(service.processCommandApdu(ByteArray.of(apdu).getBytes(), null)).toHexString();
        }
        // Deactivating with link loss ends the exchange as if the terminal had left the field.
        service.onDeactivated(HostApduService.DEACTIVATION_LINK_LOSS);
        return response;
    }

    private Intent event(String type) {
        // Earlier intents are never removed here, so repeated calls return the same first match
        // until the list is cleared.
        WalletHost.until(() -> events.stream().anyMatch(e -> type.equals(e.getStringExtra(MWalletEventManager.PARAM_EVENT))));
        return events.stream().filter(e -> type.equals(e.getStringExtra(MWalletEventManager.PARAM_EVENT))).findFirst().get();
    }

    @Test
    public void theTerminalGetsACryptogramAndTheCardIsReplenishedAfterwards() {
        host.activeCard();
        int before = McHost.paymentsLeft(CARD);
        // startPay answers with the WalletCard once the payment is armed; an error answer fails
        // the assert with its text.
        Object started = startPay(60000);
        assertTrue(String.valueOf(started), started instanceof WalletCard);

        String response = tap(Robolectric.setupService(HCEService.class));
        // The last response must end with 9000 and carry both tag strings checked here.
        assertTrue(response, response.contains("9F2608") && response.contains("9F2701") && response.endsWith("9000"));
        assertEquals(1000f, event(MWalletEventManager.PARAM_EVENT_PAYMENT_SUCCESS).getFloatExtra("amount", 0), 0);
        assertEquals(CARD, event(MWalletEventManager.PARAM_EVENT_PAYMENT_SUCCESS).getStringExtra(MWalletEventManager.PARAM_INSTRUMENT_ID));

        // the library asks for new credentials; the remote-management server's session push lets it
        WalletHost.until(() -> host.deliverPushes() >= 0 && McHost.paymentsLeft(CARD) == before - 1 + RemoteManagementServer.CREDENTIALS_PER_REPLENISH);
    }

    @Test
    public void stoppingOrATimeoutEndsThePaymentAsCancelled() {
        host.activeCard();
        assertTrue(startPay(60000) instanceof WalletCard);
        MWallet.getPaymentService().stopPayment();
        assertEquals("CANCELLED_BY_USER", event(MWalletEventManager.PARAM_EVENT_PAYMENT_FAILED)
                .getStringExtra(MWalletEventManager.PARAM_EVENT_PAYMENT_FAILED_STATUS));

        // Cleared so the next event() call cannot return the cancel event from the first payment.
        events.clear();
        assertTrue(startPay(1000) instanceof WalletCard);
        // Idling the main looper for 2 s advances Robolectric's clock past the 1000 given to
        // startPay, so the timeout fires.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertEquals("CANCELLED_BY_TIMEOUT", event(MWalletEventManager.PARAM_EVENT_PAYMENT_FAILED)
                .getStringExtra(MWalletEventManager.PARAM_EVENT_PAYMENT_FAILED_STATUS));
    }

    @Test
    public void aCardWithNoCredentialsLeftCannotPay() {
        host.createWallet();
        McHost.setPushToken(McHost.PUSH_TOKEN);
        McHost.enroll(CARD);
        // provision returns once the card is Active, before any replenish push is delivered.
        host.provision(CARD); // stored, not replenished yet
        assertEquals(0, McHost.paymentsLeft(CARD));
        // With zero credentials, starting a payment answers with an error instead of the card.
        assertTrue(startPay(60000) instanceof IWalletError);
    }
}
