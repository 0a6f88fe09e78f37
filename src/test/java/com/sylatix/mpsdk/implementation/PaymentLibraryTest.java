/*
 * Runs the payment library end to end against an in-process remote-management server. setUp starts
 * the server, sends its pushes into the library's notification handler, and builds the library
 * with an HTTP wire that can replay the last response and with proxy callbacks that log each call
 * to a queue. Provisioning, replenishing and deleting finish asynchronously, so tests block on
 * that queue with await. Each test must call provision first, because it registers the device,
 * sets the cardId the active-card provider reads, and activates the card. tap then plays a fixed
 * APDU sequence and returns only the last response.
 */
package com.sylatix.mpsdk.implementation;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import com.sylatix.mchipengine.walletinterface.walletcallbacks.WalletConsentManager;
import com.sylatix.mpsdk.componentinterface.Card;
import com.sylatix.mpsdk.componentinterface.CardManager;
import com.sylatix.mpsdk.componentinterface.DsrpTransactionContext;
import com.sylatix.mpsdk.componentinterface.DsrpTransactionOutcome;
import com.sylatix.mpsdk.componentinterface.RemoteCryptogramType;
import com.sylatix.mpsdk.componentinterface.RolloverInProgressException;
import com.sylatix.mpsdk.componentinterface.crypto.WalletIdentificationDataProvider;
import com.sylatix.mpsdk.componentinterface.crypto.keys.RgkEncryptedData;
import com.sylatix.mpsdk.componentinterface.crypto.keys.RgkEncryptedMobileKeys;
import com.sylatix.mpsdk.componentinterface.database.state.CardState;
import com.sylatix.mpsdk.componentinterface.http.HttpManager;
import com.sylatix.mpsdk.componentinterface.http.HttpResponse;
import com.sylatix.mpsdk.componentinterface.remotemanagement.RemoteManagementException;
import com.sylatix.mpsdk.httpmanager.MpSdkHttpManager;
import com.sylatix.mpsdk.interfaces.CardManagerEventListener;
import com.sylatix.mpsdk.interfaces.CdCvmStatusProvider;
import com.sylatix.mpsdk.interfaces.KeyRolloverEventListener;
import com.sylatix.mpsdk.interfaces.Mcbp;
import com.sylatix.mpsdk.interfaces.McbpV1ToMcbpV2ProfileMappingDefaults;
import com.sylatix.mpsdk.interfaces.TransactionEventListener;
import com.sylatix.mpsdk.mcbp.androidcrypto.McbpCryptoEngineFactory;
import com.sylatix.mpsdk.utils.bytes.ByteArray;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.ByteArrayInputStream;
import java.lang.reflect.Proxy;
import java.security.cert.CertificateFactory;
import java.util.Collections;
import java.util.Date;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import host.rm.RemoteManagementServer;

/** The payment library built as plugin A builds it, against the remote-management stand-in. */
@RunWith(RobolectricTestRunner.class)
public class PaymentLibraryTest {

    /**
     * DEVICE is both the device id given to the server and the bytes the recorder returns for the
     * payment-app instance and provider ids, so the server's record and the library's identity
     * name the same device.
     */
    private static final String DEVICE = "PAI-0001";
    private static final String SELECT_PPSE = "00A404000E325041592E5359532E444446303100";
    private static final String SELECT_AID = "00A4040007" + RemoteManagementServer.AID + "00";
    private static final String GPO = "80A80000058303E0F8C800";
    private static final String READ_RECORD = "00B2010C00";
    /**
     * tap sends this command last, so its response is the one tap returns and the tests inspect.
     */
    private static final String GENERATE_AC = "80AE80002A" + "000000001000" + "000000000000" + "0250" + "0000000000"
            + "0978" + "240517" + "00" + "12345678" + "22" + "3F0000" + "0000000000000000" + "00" + "00";

    /**
     * Filled by the recording proxies and the push sender and drained by await; events no test
     * waits for stay queued until await polls past them.
     */
    private final BlockingQueue<String> events = new LinkedBlockingQueue<>();
    private RemoteManagementServer rm;
    private Mcbp mcbp;
    /**
     * The last real HTTP response. While replay is true the wire returns it again without sending
     * anything, which is how a used response is resent.
     */
    private HttpResponse last;
    private boolean replay;
    /**
     * Set by provision and read by the active-card provider, so before provision the provider
     * looks up a null id.
     */
    private String cardId;

    @Before
    public void setUp() throws Exception {
        rm = RemoteManagementServer.start();
        // A push the library refuses becomes a "push refused" event instead of an exception thrown
        // out of the sender.
        rm.setPushSender((device, push) -> {
            try {
                mcbp.getRemoteCommunicationManager().processNotificationData(push);
            } catch (RemoteManagementException e) {
                events.add("push refused");
            }
        });
        // The HTTP manager gets a one-entry host list holding the loopback address and TLSv1.2 as
        // its only protocol.
        final MpSdkHttpManager http = new MpSdkHttpManager(Collections.singletonList("127.0.0.1"), null,
                new String[]{"TLSv1.2"});
        // last is assigned only when replay is false, so a replayed call returns the previous
        // response unchanged.
        HttpManager wire = (method, url, body, headers) -> replay ? last : (last = http.execute(method, url, body, headers));
        // The consent manager always answers true. The active-card provider resolves cardId
        // through activeCard. Every other wallet callback is a recording proxy, so its calls
        // appear in events.
        mcbp = MasterCardMobilePaymentLibraryInitializer.INSTANCE.forApplication(RuntimeEnvironment.getApplication())
                .initialize().getMcbpInitializer()
                .withWalletConsentManager(() -> true)
                .withHttpManager(wire)
                .withCdCvmStatusProvider(recorder(CdCvmStatusProvider.class))
                .withActiveCardProvider((context, cards) -> activeCard(cards))
                .withWalletIdentificationDataProvider(recorder(WalletIdentificationDataProvider.class))
                .withCryptoEngine(new McbpCryptoEngineFactory().getCryptoEngine(RuntimeEnvironment.getApplication()))
                .withKeyRolloverEventListener(recorder(KeyRolloverEventListener.class))
                .withCardManagerEventListener(recorder(CardManagerEventListener.class))
                .withTransactionEventListener(recorder(TransactionEventListener.class))
                .usingOptionalDefaultDataForMcbpV1ProfileMapping(recorder(McbpV1ToMcbpV2ProfileMappingDefaults.class))
                .initialize();
    }

    @After
    public void tearDown() {
        // Pending requests are cancelled before the server they target is stopped.
        mcbp.getRemoteCommunicationManager().cancelPendingRequests();
        rm.stop();
        // The library's command queue worker ends only when interrupted.
        for (Thread thread : Thread.getAllStackTraces().keySet()) {
            // Every live thread is checked by class-name suffix, so each such worker is
            // interrupted, including ones left by earlier tests.
            if (thread.getClass().getName().endsWith("CommandQueueImpl$QueueWorker")) {
                thread.interrupt();
            }
        }
    }

    /** The wallet's parts: each call is recorded; CDCVM is done now, the device is DEVICE. */
    @SuppressWarnings("unchecked")
    private <T> T recorder(Class<T> type) {
        // One dynamic proxy serves every method of the interface. An event is the method name plus
        // the first argument when that is a String. For example, onCardProvisionCompleted called
        // with the card id logs "onCardProvisionCompleted <id>", the exact string await compares.
        return (T) Proxy.newProxyInstance(type.getClassLoader(), new Class[]{type}, (proxy, method, args) -> {
            events.add(method.getName() + (args != null && args.length > 0 && args[0] instanceof String ? " " + args[0] : ""));
            Class<?> r = method.getReturnType();
            if (method.getName().equals("getPaymentAppInstanceId") || method.getName().equals("getPaymentAppProviderId")) {
                return DEVICE.getBytes();
            }
            // Only methods named isCdCvm… other than isCdCvmBlocked answer true; every other
            // boolean method answers false.
            if (r == boolean.class) {
                return method.getName().startsWith("isCdCvm") && !method.getName().equals("isCdCvmBlocked");
            }
            // long methods get the current time, int methods get 0, and anything else, void or
            // object, gets null.
            return r == long.class ? (Object) System.currentTimeMillis() : r == int.class ? (Object) 0 : null;
        });
    }

    /**
     * Returns null while a key rollover is in progress, so the library sees no active card during
     * one.
     */
    private Card activeCard(CardManager cards) {
        try {
            return cards.getCardById(cardId);
        } catch (RolloverInProgressException e) {
            return null;
        }
    }

    /**
     * Each poll waits up to 10 seconds and non-matching events are discarded. It fails only after
     * a 10-second gap with no event at all, so a steady stream of other events can keep it waiting
     * longer.
     */
    private void await(String event) throws InterruptedException {
        for (String e; (e = events.poll(10, TimeUnit.SECONDS)) != null; ) {
            if (e.equals(event)) {
                return;
            }
        }
        throw new AssertionError("No " + event);
    }

    /** Register, push the PROVISION session, get the card; it is activated as the plugin does. */
    private Card provision() throws Exception {
        // The server certificate's encoded public key is what the library encrypts its random
        // generated key for; the result is sent to the server as hex.
        byte[] key = CertificateFactory.getInstance("X.509").generateCertificate(
                new ByteArrayInputStream(rm.certificate())).getPublicKey().getEncoded();
        String rgk = ByteArray.of(mcbp.getMpaManagementHelper().getRegistrationRequestData(key, null)
                .getRandomGeneratedKey().getEncryptedData()).toHexString();
        final RemoteManagementServer.Registration registration = rm.registerDevice(DEVICE, rgk);
        // The server's keys return to the library in RGK-encrypted form, together with the
        // remote-management URL, completing registration before the first push.
        mcbp.getMpaManagementHelper().setRegistrationResponseData(new RgkEncryptedMobileKeys() {
            @Override public String getKeySetId() { return registration.mobileKeysetId; }
            @Override public RgkEncryptedData getEncryptedTransportKey() { return keyOf(registration.transportKey); }
            @Override public RgkEncryptedData getEncryptedMacKey() { return keyOf(registration.macKey); }
            @Override public RgkEncryptedData getEncryptedDek() { return keyOf(registration.dataEncryptionKey); }
        }, registration.remoteManagementUrl);
        mcbp.getRemoteCommunicationManager().processNotificationData(rm.provision(DEVICE, "5413330089010012", "2512"));
        // With one card provisioned, the first key of the device's cards is that card's id.
        cardId = rm.cards(DEVICE).keySet().iterator().next();
        // Waiting for the completion event ensures the card is stored before getCardById reads it.
        await("onCardProvisionCompleted " + cardId);
        Card card = mcbp.getCardManager().getCardById(cardId);
        mcbp.getCardManager().activateCard(card);
        return card;
    }

    private static RgkEncryptedData keyOf(String hex) {
        return new RgkEncryptedData(ByteArray.of(hex).getBytes());
    }

    private String tap() {
        String response = "";
        // Every APDU goes through the processor in order, but only the last response is kept.
        for (String apdu : new String[]{SELECT_PPSE, SELECT_AID, GPO, READ_RECORD, GENERATE_AC}) {
            response = ByteArray.of(mcbp.getApduProcessor().processApdu(ByteArray.of(apdu).getBytes())).toHexString();
        }
        // Called after the sequence, as when the terminal's field is left.
        mcbp.getApduProcessor().processOnDeactivated();
        return response;
    }

    private void replenish(Card card) throws InterruptedException {
        card.replenishCredentials();
        await("onReplenishCompleted " + cardId);
    }

    @Test
    public void provisionedCardIsReplenishedThenPaysByTapAndRemotely() throws Exception {
        Card card = provision();
        assertTrue(rm.cards(DEVICE).get(cardId).provisioned);
        // A freshly provisioned card holds no credentials, so the first tap yields the response
        // the test treats as a decline.
        assertEquals(0, card.getNumberOfAvailableCredentials());
        String declined = tap();
        assertTrue(declined, declined.contains("9F270100"));
        // The card asks for credentials itself once it is below the policy's minimum.
        await("onReplenishCompleted " + cardId);
        // Exactly one batch has arrived at this point.
        assertEquals(RemoteManagementServer.CREDENTIALS_PER_REPLENISH, card.getNumberOfAvailableCredentials());
        String response = tap();
        // The response is checked for its opening byte, the value that differs from the decline, a
        // cryptogram tag and the 9000 status word.
        assertTrue(response, response.startsWith("77") && response.contains("9F2701809F36020001")
                && response.contains("9F2608") && response.endsWith("9000"));
        await("onContactlessPaymentCompleted");

        // A remote payment of 1250 in currency 978 and country 250 with a DE55 cryptogram; the PAN
        // returned must be the server's device PAN.
        DsrpTransactionOutcome outcome = card.processDsrpTransaction(new DsrpTransactionContext() {
            @Override public long getTransactionAmount() { return 1250; }
            @Override public int getCurrencyCode() { return 978; }
            @Override public int getCountryCode() { return 250; }
            @Override public byte getTransactionType() { return 0; }
            @Override public RemoteCryptogramType getCryptogramType() { return RemoteCryptogramType.DE55; }
            @Override public int getOptionalUnpredictableNumber() { return 0x12345678; }
            @Override public Date getTransactionDate() { return new Date(); }
        });
        assertEquals(DsrpTransactionOutcome.Result.OK, outcome.getResult());
        assertEquals(rm.cards(DEVICE).get(cardId).devicePan, outcome.getDsrpOutputData().getPan());
        assertTrue(ByteArray.of(outcome.getDsrpOutputData().getTransactionCryptogramData()).toHexString().startsWith("9F2608"));

        // Two used; the card may also have asked for more itself once below the policy's minimum.
        replenish(card);
        // Worked with a batch of N: the tap and the remote payment each used one, leaving N − 2,
        // and replenish adds N, giving 2N − 2. Any automatic replenish only adds more, hence the
        // >=.
        assertTrue(card.getNumberOfAvailableCredentials() >= 2 * RemoteManagementServer.CREDENTIALS_PER_REPLENISH - 2);
    }

    @Test
    public void suspendActivateAndDeleteChangeTheCardsState() throws Exception {
        Card card = provision();
        CardManager cards = mcbp.getCardManager();
        cards.suspendCard(card);
        assertEquals(CardState.SUSPENDED, card.getCardState());
        // A suspended card answers the final command with the bare status 6985 and no data.
        assertEquals("6985", tap());
        cards.activateCard(card);
        assertEquals(CardState.ACTIVATED, card.getCardState());
        cards.deleteCard(card);
        // Deletion is asynchronous; after its event the card is gone locally and the server
        // records it as DELETED.
        await("onDeleteCardCompleted " + cardId);
        assertNull(cards.getCardById(cardId));
        assertEquals("DELETED", rm.cards(DEVICE).get(cardId).state);
    }

    @Test
    public void tamperedPushAndReplayedResponseAreRefused() throws Exception {
        Card card = provision();
        replenish(card);
        // The first replenish left one batch and a stored response. Replaying that response must
        // fail the next replenish and leave the count unchanged.
        replay = true;
        card.replenishCredentials();
        await("onReplenishFailed " + cardId);
        assertEquals(RemoteManagementServer.CREDENTIALS_PER_REPLENISH, card.getNumberOfAvailableCredentials());

        String push = rm.openSession(DEVICE, null, null);
        // The prefix "encryptedData":" is 17 characters long, so +30 points 13 characters into the
        // value.
        int at = push.indexOf("\"encryptedData\":\"") + 30;
        // That one character is flipped between A and B so it always changes while the rest of the
        // push stays intact; processNotificationData must then throw.
        String tampered = push.substring(0, at) + (push.charAt(at) == 'A' ? 'B' : 'A') + push.substring(at + 1);
        assertThrows(RemoteManagementException.class,
                () -> mcbp.getRemoteCommunicationManager().processNotificationData(tampered));
    }
}
