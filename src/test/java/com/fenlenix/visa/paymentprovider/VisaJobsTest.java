/*
 * Drives plugin B's card, payment and replenishment jobs through the wallet SDK's services and
 * checks the three places state lands: the wallet server's JSON, the local card and SDK B's token
 * store. Each test first calls start, which boots a fresh server, enables NFC in the shadows,
 * clears the two singletons and re-initialises the wallet with the one shared provider;
 * startWithWallet then creates the wallet and optionally digitises CARD. Payments are played by
 * feeding command APDUs to the HCE service, and pushes by handing notification maps to the
 * notification service. Event broadcasts are captured in two parallel lists, and tearDown resets
 * SDK B and clears the singletons so the next test starts from nothing.
 */
package com.fenlenix.visa.paymentprovider;

import static com.fenlenix.mwalletsdk.WalletHost.localCard;
import static com.fenlenix.mwalletsdk.WalletHost.run;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.NotificationManager;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.database.sqlite.SQLiteDatabase;
import android.nfc.NfcManager;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.fenlenix.de.motifconnector.config.DEServerConfig;
import com.fenlenix.de.motifconnector.nativekit.impl.DEDefaultMotifClient;
import com.fenlenix.mwalletsdk.MWallet;
import com.fenlenix.mwalletsdk.WalletHost;
import com.fenlenix.mwalletsdk.WalletHost.Reply;
import com.fenlenix.mwalletsdk.configuration.MWalletConfiguration;
import com.fenlenix.mwalletsdk.configuration.WalletCdCvmModel;
import com.fenlenix.mwalletsdk.database.tables.WalletTable;
import com.fenlenix.mwalletsdk.errors.IWalletError;
import com.fenlenix.mwalletsdk.errors.IWalletError.WalletErrorCode;
import com.fenlenix.mwalletsdk.events.MWalletEventManager;
import com.fenlenix.mwalletsdk.hce.HCEService;
import com.fenlenix.mwalletsdk.listeners.WalletIntegrityProcessListener.IntegrityResult;
import com.fenlenix.mwalletsdk.model.card.WalletCard;
import com.fenlenix.mwalletsdk.model.card.WalletCardStatus;
import com.fenlenix.mwalletsdk.model.wallet.Wallet;
import com.fenlenix.mwalletsdk.model.wallet.WalletCreateRequest;
import com.fenlenix.mwalletsdk.notifications.Notification;
import com.fenlenix.mwalletsdk.payment.PaymentSettings;
import com.fenlenix.visa.paymentprovider.internal.VisaDeviceEnrollManager;
import com.fenlenix.visa.paymentprovider.internal.VisaSDK;
import com.fenlenix.visa.paymentprovider.services.VisaReplenishmentCheckServiceStarter;
import com.pelvinex.cbp.sdk.facade.VisaPaymentSDK;
import com.pelvinex.cbp.sdk.facade.VisaPaymentSDKImpl;
import com.pelvinex.cbp.sdk.facade.activeaccountmanagement.ReplenishmentCheckService;
import com.pelvinex.cbp.sdk.facade.data.NotificationAction;
import com.pelvinex.cbp.sdk.facade.data.TokenKey;

import host.wallet.WalletServer;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.apache.commons.codec.binary.Hex;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNfcAdapter;

/** Plugin B's jobs through MWallet, against the stand-in wallet server and SDK B. */
@RunWith(RobolectricTestRunner.class)
public class VisaJobsTest {
    /**
     * Instrument id used for enrolment, pushes, payments and every server-card lookup; the refusal
     * test deliberately uses WalletHost.CARD instead.
     */
    private static final String CARD = "card-1002";
    /**
     * First command sent to the terminal; a working reply ends in the 9000 success status word.
     */
    private static final String PPSE = "00A404000E325041592E5359532E444446303100";
    private static final String SELECT_AID = "00A4040007A000000003101000";
    /** GPO with the PDOL data: TTQ (byte 2 0x40 asks for a cardholder verification), 15.00, country 0380, euro. */
    private static final String GPO = "80A80000238321" + "32004000" + "000000001500" + "000000000000" + "0380"
            + "0000000000" + "0978" + "261216" + "00" + "12345678" + "00";
    /**
     * The same GPO with the TTQ's second byte changed from 00 to 40; the matched text begins
     * before the TTQ so that only this occurrence in the command can be rewritten.
     */
    private static final String GPO_CVM = GPO.replace("8321320040", "8321324040");

    /** One provider per sandbox, as in the app: its database handler registers the wallet's columns once. */
    private static VisaPaymentProvider provider;

    /**
     * Started anew by each call to start, so every test sees an empty server.
     */
    private WalletServer server;
    private Application app;
    /**
     * Filled in step with eventCards by the receiver, so the same index in both lists belongs to
     * one broadcast; the stop-payment test relies on this to find the card of the failure event.
     */
    private final List<String> events = new ArrayList<>();
    private final List<String> eventCards = new ArrayList<>();

    /**
     * Steps run in a fixed order: the server's URL is published as a system property before the
     * wallet is built, NFC feature, hardware and adapter are turned on in the shadows, the shared
     * provider is picked up before the singletons are cleared, and the event receiver is
     * registered only after initialisation.
     */
    private void start(WalletCdCvmModel cdCvmModel) throws Exception {
        server = WalletServer.start();
        System.setProperty(DEServerConfig.SERVER_URL_PROPERTY, server.getUrl());
        app = RuntimeEnvironment.getApplication();
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_NFC, true);
        ShadowNfcAdapter.setNfcHardwareExists(true);
        shadowOf(app.getSystemService(NfcManager.class).getDefaultAdapter()).setEnabled(true);
        if (provider == null) { // the Application may have registered one already
            // Must run before clear(MWallet.class), since it reads the provider from the
            // still-living instance; when no wallet exists yet, a new provider is created instead.
            provider = MWallet.getInstance() != null ? MWallet.getProvider(VisaPaymentProvider.class) : null;
            provider = provider != null ? provider : new VisaPaymentProvider();
        }
        // Dropping the singletons makes initialize below build a new wallet and a new SDK wrapper
        // rather than reuse the previous test's ones.
        clear(MWallet.class);
        clear(VisaSDK.class);
        // End-to-end encryption off, 3 retries and a 60 000 ms HTTP timeout.
        DEServerConfig connector = new DEServerConfig.DEServerConfigBuilder("https://wallet.example.invalid/json")
                .setEnableE2EEncryption(false).setRetryCount(3).setHttpTimeout(60 * 1000).build();
        // The cardholder-verification model comes from the caller: DEVICE_UNLOCK in most tests,
        // ALWAYS in the one that needs the terminal to trigger authentication.
        MWalletConfiguration configuration = new MWalletConfiguration.Builder("fenlenix", "Default")
                .setMotifClient(new DEDefaultMotifClient(connector, app, "fenlenix", "Default"))
                .setWalletCdCvmModel(cdCvmModel).setMultiThreadEnabled(true)
                .setAuthenticationExpireTime(20000L).setTransactionCountThreshold(2)
                .addConfigurationValue("wallet.visa.replenishNotificationId", "7").build();
        new MWallet.MWalletInitializer(configuration).registerProvider(provider).initialize(app);
        // Every payment broadcast appends its instrument id and event name, which the payment
        // tests then wait on.
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                eventCards.add(intent.getStringExtra(MWalletEventManager.PARAM_INSTRUMENT_ID));
                events.add(intent.getStringExtra(MWalletEventManager.PARAM_EVENT));
            }
        }, new IntentFilter(MWalletEventManager.ACTION_PAYMENT_MWALLET));
    }

    /** A started wallet with its user's mail address, and (when given) the card digitised. */
    private String startWithWallet(WalletCdCvmModel cdCvmModel, String card) throws Exception {
        // The session id must be set before createWallet, and the card can only be enrolled once
        // the wallet exists.
        start(cdCvmModel);
        MWallet.getWalletService().setSessionId(WalletHost.SESSION);
        WalletCreateRequest request = new WalletCreateRequest("tc-1");
        request.addParameter("userEmail", "anna@example.org");
        assertEquals(Reply.DONE, run(r -> MWallet.getWalletService().createWallet(request, r)));
        if (card != null) {
            assertEquals(Reply.DONE, run(r -> MWallet.getCardService().enrollCard(card, "VISA", r)));
        }
        // The server was started empty by start, so its only wallet is the one just created.
        return server.wallets().keySet().iterator().next();
    }

    @After
    public void tearDown() throws Exception {
        // SDK B's store is wiped while app still points at this test's application, then the
        // server, URL property and singletons are cleared in turn.
        sdk().reset(app);
        server.stop();
        System.clearProperty(DEServerConfig.SERVER_URL_PROPERTY);
        clear(MWallet.class);
        clear(VisaSDK.class);
    }

    /**
     * Sets the class's static field named instance to null by reflection; a class without that
     * field throws NoSuchFieldException and fails the test.
     */
    private static void clear(Class<?> singleton) throws Exception {
        Field instance = singleton.getDeclaredField("instance");
        instance.setAccessible(true);
        instance.set(null, null);
    }

    @Test
    public void theInitialisedProvidersWalletCreateHookStoresTheMailAndEnrolmentFlag() throws Exception {
        startWithWallet(WalletCdCvmModel.DEVICE_UNLOCK, null);
        Wallet wallet = (Wallet) run(r -> MWallet.getWalletService().getWallet(r));
        assertEquals("anna@example.org", wallet.getExtraProperty("userEmail").getValue());
        // The enrolment flag reads 0 because no device has been registered yet.
        assertEquals(0, wallet.getExtraProperty("IsVisaEnrolled").getValue());

        // a wallet table made before the plugin was added gets both of its columns
        SQLiteDatabase older = SQLiteDatabase.create(null);
        older.execSQL("CREATE TABLE " + WalletTable.TABLE_NAME + " (MotifUserId TEXT PRIMARY KEY)");
        // Upgrading from version 0 to 1 must add both plugin columns to a table that only has the
        // primary key.
        provider.getDatabaseHandler().onUpgrade(older, 0, 1);
        // The query throws if either column is missing, so opening and closing it is the whole
        // check.
        older.query(WalletTable.TABLE_NAME, new String[]{"IsVisaEnrolled", "userEmail"}, null, null, null, null, null).close();
    }

    @Test
    public void deletingTheWalletWipesTheTokenStore() throws Exception {
        startWithWallet(WalletCdCvmModel.DEVICE_UNLOCK, CARD);
        // Deleting the wallet must also reach plugin B, which empties SDK B's store.
        assertEquals(Reply.DONE, run(r -> MWallet.getWalletService().deleteWallet(r)));
        WalletHost.until(() -> sdk().getAllTokenData().isEmpty()); // the plugin's reset runs on its own thread
    }

    @Test
    public void enrolsTheDeviceOnceWithTheServersPerso() throws Exception {
        String walletId = startWithWallet(WalletCdCvmModel.DEVICE_UNLOCK, null);
        // The first registration reports that the device was not yet registered, and the second
        // reports that it was, so enrolment happens once.
        assertEquals(Boolean.FALSE, registerDevice());
        // The device id SDK B keeps must be the one the server recorded for this wallet.
        assertEquals(server.getWallet(walletId).getJSONObject("visaDevice").getString("deviceId"), sdk().getDeviceId());
        assertEquals(Boolean.TRUE, registerDevice());
    }

    /**
     * Blocks until the listener answers and returns either the already-registered flag as a
     * Boolean or the IWalletError; an error then fails the caller's comparison with a Boolean.
     */
    private Object registerDevice() {
        Wallet wallet = (Wallet) run(r -> MWallet.getWalletService().getWallet(r));
        Object[] result = new Object[1];
        VisaDeviceEnrollManager.getInstance().registerDevice(wallet, new VisaDeviceEnrollManager.VisaSDKDeviceEnrollListener() {
            @Override
            public void onEnrollDone(boolean deviceAlreadyRegistered) {
                result[0] = deviceAlreadyRegistered;
            }

            @Override
            public void onEnrollFail(IWalletError error) {
                result[0] = error;
            }
        });
        WalletHost.until(() -> result[0] != null);
        return result[0];
    }

    @Test
    public void digitisesProvisionsAndConfirmsAnEligibleCard() throws Exception {
        String walletId = startWithWallet(WalletCdCvmModel.DEVICE_UNLOCK, CARD);
        WalletCard card = localCard();
        JSONObject token = serverCard(walletId).getJSONObject("visaToken");
        assertEquals(WalletCardStatus.Active, card.getCardStatus());
        assertEquals("ACTIVE", serverCard(walletId).getString("status"));
        assertEquals("ACTIVE", token.getString("status"));
        // The masked PAN is the token from index 12 on; a 16-digit token keeps only its last four
        // digits.
        assertEquals(token.getString("token").substring(12), card.getDigitizedMaskedPan());
        assertEquals("ACTIVE", sdk().getTokenData(tokenKey(card)).getTokenStatus());
        assertTrue(card.isDefaultForPayment());
    }

    @Test
    public void blocksUnblocksAndDeletesTheCardAndItsToken() throws Exception {
        String walletId = startWithWallet(WalletCdCvmModel.DEVICE_UNLOCK, CARD);
        // Read once up front and reused after unenrolment, so SDK B's record stays reachable by
        // the same key after the card is gone.
        TokenKey key = tokenKey(localCard());

        assertEquals(Reply.DONE, run(r -> MWallet.getCardService().blockCard(CARD, r)));
        assertEquals("SUSPENDED", serverCard(walletId).getString("status"));
        assertEquals(WalletCardStatus.Blocked, localCard().getCardStatus());
        assertEquals("SUSPENDED", sdk().getTokenData(key).getTokenStatus());

        assertEquals(Reply.DONE, run(r -> MWallet.getCardService().unblockCard(CARD, r)));
        assertEquals("ACTIVE", serverCard(walletId).getString("status"));
        assertEquals(WalletCardStatus.Active, localCard().getCardStatus());
        assertEquals("ACTIVE", sdk().getTokenData(key).getTokenStatus());

        // Unenrolling removes the card from both the server and the local database, but SDK B
        // keeps the token marked DELETED.
        assertEquals(Reply.DONE, run(r -> MWallet.getCardService().unEnrollCard(CARD, r)));
        assertNull(serverCard(walletId));
        assertNull(localCard());
        assertEquals("DELETED", sdk().getTokenData(key).getTokenStatus());
    }

    @Test
    public void walletSyncAppliesTheServersStatusToTheCardAndItsToken() throws Exception {
        String walletId = startWithWallet(WalletCdCvmModel.DEVICE_UNLOCK, CARD);
        // Changes only the server's copy; the sync started below has to carry the status to the
        // local card and to the token.
        serverCard(walletId).put("status", "SUSPENDED");
        assertEquals(IntegrityResult.WALLET_OK, run(r -> MWallet.getWalletService().startWallet(r)));
        assertEquals(WalletCardStatus.Blocked, localCard().getCardStatus());
        assertEquals("SUSPENDED", sdk().getTokenData(tokenKey(localCard())).getTokenStatus());
    }

    @Test
    public void paysContactlessWithACryptogramAndCompletesOnDeactivation() throws Exception {
        startWithWallet(WalletCdCvmModel.DEVICE_UNLOCK, CARD);
        TokenKey key = tokenKey(localCard());
        // startPay answers with the WalletCard it selected for payment.
        assertTrue(run(r -> MWallet.getPaymentService().startPay(CARD, new PaymentSettings(60000), r)) instanceof WalletCard);
        HCEService terminal = Robolectric.setupService(HCEService.class);

        assertTrue(apdu(terminal, PPSE).endsWith("9000"));
        // The answer to the application select must contain 9F38, the PDOL the following GPO
        // supplies data for.
        assertTrue(apdu(terminal, SELECT_AID).contains("9F38"));
        String gpo = apdu(terminal, GPO);
        // The GPO reply must carry tag 9F26 with length 08, that is 16 hex digits of cryptogram,
        // before the closing 9000.
        assertTrue(gpo, gpo.matches(".*9F2608[0-9A-F]{16}.*9000"));
        WalletHost.until(() -> events.contains(MWalletEventManager.PARAM_EVENT_PAYMENT_STARTED));

        // Deactivation ends the tap, and the success event follows asynchronously, hence the wait.
        terminal.onDeactivated(0);
        WalletHost.until(() -> events.contains(MWalletEventManager.PARAM_EVENT_PAYMENT_SUCCESS));
        // The transaction log records the amount sent in the GPO's PDOL data.
        assertEquals("000000001500", sdk().getTvlLog(key).get(0).getAmount());
        // A token id of -1 shows that no token is selected once the payment is over.
        assertEquals(-1, sdk().getSelectedCard().getTokenId());
        Field timer = HCEService.class.getDeclaredField("deactivatedTimer"); // its thread outlives the task: end it
        timer.setAccessible(true);
        ((java.util.Timer) timer.get(terminal)).cancel();
    }

    @Test
    public void stoppingAPaymentDeselectsTheTokenAndReportsIt() throws Exception {
        startWithWallet(WalletCdCvmModel.DEVICE_UNLOCK, CARD);
        run(r -> MWallet.getPaymentService().startPay(CARD, new PaymentSettings(60000), r));
        // While a payment runs, SDK B's selected card is this card's token.
        assertEquals(tokenKey(localCard()), sdk().getSelectedCard());

        MWallet.getPaymentService().stopPayment();
        WalletHost.until(() -> events.contains(MWalletEventManager.PARAM_EVENT_PAYMENT_FAILED));
        // Looks up the card of the failure broadcast through the shared index of the two event
        // lists.
        assertEquals(CARD, eventCards.get(events.indexOf(MWalletEventManager.PARAM_EVENT_PAYMENT_FAILED)));
        assertEquals(-1, sdk().getSelectedCard().getTokenId());
    }

    @Test
    public void aTerminalAskingForVerificationMakesTheWalletAskForAuthentication() throws Exception {
        // ALWAYS makes the wallet ask for authentication even before the terminal's data is seen.
        startWithWallet(WalletCdCvmModel.ALWAYS, CARD);
        List<Object> asked = new ArrayList<>();
        // Records each request and completes it at once, so the payment can proceed without a
        // user.
        MWallet.getAuthenticationService().setAuthenticationAcquirer(listener -> {
            asked.add(listener);
            listener.onAuthenticationDone();
        });
        HCEService terminal = Robolectric.setupService(HCEService.class);

        // Without authentication the first PPSE gets no response and raises exactly one request;
        // the whole sequence is then sent again.
        assertNull(terminal.processCommandApdu(hex(PPSE), null));
        assertEquals(1, asked.size());
        apdu(terminal, PPSE);
        apdu(terminal, SELECT_AID);
        String gpo = apdu(terminal, GPO_CVM);
        // With verification requested, the reply ends with the 9F6C value the terminal expects
        // just before 9000.
        assertTrue(gpo, gpo.endsWith("9F6C0200809000"));
    }

    @Test
    public void walletPushesUpdateTheCardReplenishItsKeysAndItsData() throws Exception {
        String walletId = startWithWallet(WalletCdCvmModel.DEVICE_UNLOCK, CARD);
        TokenKey key = tokenKey(localCard());
        // Kept to prove that the key-status push makes the server issue new replenishment data.
        String firstApi = serverCard(walletId).getJSONObject("visaToken").getString("api");

        assertTrue(push("VISA_TOKEN_UPDATED", new JSONObject().put("status", "SUSPENDED")));
        assertEquals(WalletCardStatus.Blocked, localCard().getCardStatus());
        assertEquals("SUSPENDED", sdk().getTokenData(key).getTokenStatus());
        assertTrue(push("VISA_TOKEN_UPDATED", new JSONObject().put("status", "ACTIVE")));
        assertEquals("ACTIVE", sdk().getTokenData(key).getTokenStatus());

        // A key-status push starts a replenishment whose outcome is sent to SDK B's service as an
        // intent, read below.
        assertTrue(push("VISA_KEY_STATUS_UPDATED", new JSONObject().put("status", "ACTIVE")));
        Intent result = sdkNotification();
        assertEquals(ReplenishmentCheckService.class.getName(), app.getPackageManager().resolveService(result, 0).serviceInfo.name);
        assertEquals(key, result.getParcelableExtra("TOKEN_KEY"));
        assertEquals(NotificationAction.ACTION_REPLENISH_SUCCESS.getCode(),
                result.getIntExtra("com.pelvinex.cbp.action.VISA_SDK_NOTIFICATION_ACTION", 0));
        JSONObject token = serverCard(walletId).getJSONObject("visaToken");
        // The token's api value must change and its pending marker must be cleared once
        // replenishment has finished.
        assertFalse(firstApi.equals(token.getString("api")));
        assertFalse(token.has("pending"));

        // A metadata push carries the expiry date that replaces the card's current one.
        assertTrue(push("VISA_CARD_METADATA_UPDATED", new JSONObject().put("status", "ACTIVE").put("expiryDate", "09/31")));
        assertEquals("09/31", localCard().getExpiryDate());
    }

    /** A WALLET push for the card, as the app's messaging service hands it to the SDK. */
    private boolean push(String eventType, JSONObject instrument) throws Exception {
        // Fills the instrument fields the wallet reads; expiryDate keeps the caller's value,
        // otherwise it defaults to 04/27 through optString.
        instrument.put("instrumentId", CARD).put("scheme", "VISA").put("suffix", "0077").put("expiryDate", instrument.optString("expiryDate", "04/27"));
        String custom = new JSONObject().put("notificationContent", "HCE_WALLET").put("hcewallet", new JSONObject()
                .put("walletId", "W1").put("eventType", eventType).put("instrument", instrument)).toString();
        // handled is read before the wait below, so the returned flag reflects
        // processNotifications alone.
        boolean handled = MWallet.getNotificationService().processNotifications(
                Notification.createNotification("sender", Collections.singletonMap("custom", custom)));
        WalletHost.until(() -> true);
        return handled;
    }

    /** The result the plugin sends to SDK B's service, waited for (replenishment runs on the network's threads). */
    private Intent sdkNotification() {
        Intent[] found = new Intent[1];
        WalletHost.until(() -> {
            Intent next;
            // Each poll drains every started service and keeps the last matching one, so intents
            // consumed here are not seen by a later call.
            while ((next = shadowOf(app).getNextStartedService()) != null) {
                if ("com.pelvinex.cbp.action.VISA_SDK_NOTIFICATION".equals(next.getAction())) {
                    found[0] = next;
                }
            }
            return found[0] != null;
        });
        return found[0];
    }

    @Test
    public void replenishmentServicesReplenishTheTokensSdkBHandsThemAndStopTheStarter() throws Exception {
        String walletId = startWithWallet(WalletCdCvmModel.DEVICE_UNLOCK, CARD);
        TokenKey key = tokenKey(localCard());
        String firstApi = serverCard(walletId).getJSONObject("visaToken").getString("api");

        // ACTION_REPLENISH is served by the class the manifest names; success is reported to SDK B
        // and the server issues new api data.
        handOver(ReplenishmentCheckService.ACTION_REPLENISH, key);
        assertEquals(NotificationAction.ACTION_REPLENISH_SUCCESS.getCode(),
                sdkNotification().getIntExtra("com.pelvinex.cbp.action.VISA_SDK_NOTIFICATION_ACTION", 0));
        assertFalse(firstApi.equals(serverCard(walletId).getJSONObject("visaToken").getString("api")));
        // After sending its result the task stops the starter service, which is the next stopped
        // service.
        assertEquals(VisaReplenishmentCheckServiceStarter.class.getName(), stoppedService().getComponent().getClassName());

        handOver(ReplenishmentCheckService.ACTION_REPLENISH_ODA, key);
        sdkNotification();
        // ODA expiry is compared in seconds, so the current time is divided by 1000 first.
        assertTrue(sdk().getODAExpirationTime(key) > System.currentTimeMillis() / 1000);
        assertEquals(VisaReplenishmentCheckServiceStarter.class.getName(), stoppedService().getComponent().getClassName());

        // the starter shows its notification on the wallet's channel, under the channel's name
        Robolectric.buildService(VisaReplenishmentCheckServiceStarter.class, new Intent()).create().startCommand(0, 1);
        assertEquals("Wallet Notifications", app.getSystemService(NotificationManager.class).getNotificationChannel("WalletNotifications").getName());
    }

    /** The next service stopped, waited for (the task stops it after sending its result). */
    private Intent stoppedService() {
        Intent[] stopped = new Intent[1];
        // Assigns inside the condition so the intent that ended the wait is the one returned.
        WalletHost.until(() -> (stopped[0] = shadowOf(app).getNextStoppedService()) != null);
        return stopped[0];
    }

    /** The token handed over as SDK B's check sends it, to the service the manifest names for the action. */
    private void handOver(String action, TokenKey key) throws Exception {
        // The intent is limited to the app's own package so that resolveService finds the service
        // the manifest declares for the action.
        Intent intent = new Intent(action).setPackage(app.getPackageName())
                .putParcelableArrayListExtra("TOKENS", new ArrayList<>(Collections.singletonList(key)));
        String service = app.getPackageManager().resolveService(intent, 0).serviceInfo.name;
        // Loads the resolved class by name; asSubclass throws ClassCastException if it is not a
        // Service. It is then started with flags 0 and start id 1.
        Robolectric.buildService(Class.forName(service).asSubclass(Service.class), intent).create().startCommand(0, 1);
    }

    @Test
    public void provisioningRefusedByTheServerLeavesNoCardOrTokenBehind() throws Exception {
        String walletId = startWithWallet(WalletCdCvmModel.DEVICE_UNLOCK, null);
        Reply refused = new Reply();
        // WalletHost.CARD is a card the server declines to provision.
        MWallet.getCardService().enrollCard(WalletHost.CARD, "VISA", refused);
        assertEquals(WalletErrorCode.DIGITIZATION_DECLINED, refused.error());
        assertNull(localCard());
        assertTrue(sdk().getAllTokenData().isEmpty());
        // The server keeps the card record without a token object; only the token must be missing.
        assertFalse(serverCard(walletId, WalletHost.CARD).has("visaToken"));
    }

    @Test
    public void aTokenSuspendedDuringAPaymentLeavesTheTerminalWithNoCard() throws Exception {
        startWithWallet(WalletCdCvmModel.DEVICE_UNLOCK, CARD);
        run(r -> MWallet.getPaymentService().startPay(CARD, new PaymentSettings(60000), r));
        HCEService terminal = Robolectric.setupService(HCEService.class);
        apdu(terminal, PPSE);

        // The suspension lands between the PPSE and the application select of the same tap.
        push("VISA_TOKEN_UPDATED", new JSONObject().put("status", "SUSPENDED"));
        // The select then gets only the 6986 status word, with no data.
        assertEquals("6986", apdu(terminal, SELECT_AID));
    }

    @Test
    public void withTheServerDownTheCardJobsFail() throws Exception {
        startWithWallet(WalletCdCvmModel.DEVICE_UNLOCK, CARD);
        // Stopped after the card is digitised, so only the block call has to reach a server that
        // is down.
        server.stop();
        Reply block = new Reply();
        MWallet.getCardService().blockCard(CARD, block);
        assertEquals(WalletErrorCode.NETWORK_ERROR, block.error());
        // A failed block must leave both the local card and the token unchanged.
        assertEquals(WalletCardStatus.Active, localCard().getCardStatus());
        assertEquals("ACTIVE", sdk().getTokenData(tokenKey(localCard())).getTokenStatus());
    }

    private static String apdu(HCEService terminal, String command) {
        byte[] response = terminal.processCommandApdu(hex(command), null);
        // Upper-case hex, so that tags such as 9F26 match literally; a null response stays null.
        return response == null ? null : Hex.encodeHexString(response, false);
    }

    private static byte[] hex(String hex) {
        try {
            // The checked decoding exception becomes an AssertionError so callers need no throws
            // clause.
            return Hex.decodeHex(hex);
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    private static VisaPaymentSDK sdk() {
        return VisaPaymentSDKImpl.getInstance();
    }

    private static TokenKey tokenKey(WalletCard card) throws Exception {
        // Maps the card's token reference to SDK B's key.
        return VisaSDK.getInstance().getTokenKeyFromTokenID(card.getTokenReference());
    }

    private JSONObject serverCard(String walletId) {
        return serverCard(walletId, CARD);
    }

    private JSONObject serverCard(String walletId, String card) {
        // Reads under the server's lock; optJSONObject yields null when the card is not on the
        // server, as after unenrolment.
        synchronized (server) {
            return server.getWallet(walletId).optJSONObject("instruments").optJSONObject(card);
        }
    }
}
