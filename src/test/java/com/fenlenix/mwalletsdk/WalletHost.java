/*
 * Sets up a fresh wallet environment for each test and gives the tests small helpers to drive SDK
 * jobs. start launches a WalletServer, puts its URL in a system property, marks the Robolectric
 * device as having NFC, and initializes MWallet with a fixed configuration and one
 * RecordingPlugin. stop undoes all of this, and both clear MWallet's static instance by
 * reflection, so start must come before any SDK call. Jobs report through Reply, whose get runs
 * the main looper via until and waits until a listener callback has stored a value. createWallet
 * chains the session, the wallet and any on-file enrolments, waiting for each result before the
 * next step.
 */
package com.fenlenix.mwalletsdk;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.pm.PackageManager;
import android.os.Looper;

import com.fenlenix.de.motifconnector.config.DEServerConfig;
import com.fenlenix.de.motifconnector.nativekit.impl.DEDefaultMotifClient;
import com.fenlenix.mwalletsdk.configuration.MWalletConfiguration;
import com.fenlenix.mwalletsdk.configuration.WalletCdCvmModel;
import com.fenlenix.mwalletsdk.database.DatabaseHandler;
import com.fenlenix.mwalletsdk.database.dao.CardDao;
import com.fenlenix.mwalletsdk.database.tables.CardTable;
import com.fenlenix.mwalletsdk.errors.IWalletError;
import com.fenlenix.mwalletsdk.listeners.CardListResultListener;
import com.fenlenix.mwalletsdk.listeners.CardOperationListener;
import com.fenlenix.mwalletsdk.listeners.CardTransactionsListener;
import com.fenlenix.mwalletsdk.listeners.CreateWalletListener;
import com.fenlenix.mwalletsdk.listeners.DeleteWalletListener;
import com.fenlenix.mwalletsdk.listeners.StartPaymentListener;
import com.fenlenix.mwalletsdk.listeners.WalletIntegrityProcessListener;
import com.fenlenix.mwalletsdk.listeners.WalletListener;
import com.fenlenix.mwalletsdk.model.CardOperation;
import com.fenlenix.mwalletsdk.model.card.CardTransaction;
import com.fenlenix.mwalletsdk.model.card.WalletCard;
import com.fenlenix.mwalletsdk.model.card.WalletCardStatus;
import com.fenlenix.mwalletsdk.model.wallet.Wallet;
import com.fenlenix.mwalletsdk.model.wallet.WalletCreateRequest;
import com.fenlenix.mwalletsdk.notifications.Notification;
import com.fenlenix.mwalletsdk.notifications.NotificationManager;
import com.fenlenix.mwalletsdk.payment.PaymentManager;
import com.fenlenix.mwalletsdk.plugin.CardManager;
import com.fenlenix.mwalletsdk.plugin.PaymentProviderPlugin;
import com.fenlenix.mwalletsdk.plugin.WalletEventHandler;
import com.fenlenix.mwalletsdk.remote.RemotePaymentService;
import com.fenlenix.mwalletsdk.context.MWalletSdkContext;
import com.fenlenix.mwalletsdk.sync.SyncDataManager;
import com.fenlenix.mwalletsdk.sync.impl.AbstractSyncDataManager;

import host.wallet.WalletServer;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNfcAdapter;

/**
 * Test host: the stand-in wallet server, a device with NFC (switched off), and MWallet set up
 * as the app does it (WalletConfigHelper), with one small payment plugin for the scheme of the
 * data file's first card.
 */
public class WalletHost {
    /**
     * Session id that createWallet gives the wallet service before any server call; tests that
     * expect a session error use a different id or none.
     */
    public static final String SESSION = "sid-0001-a";
    /**
     * Instrument id the tests enrol and look up; WalletJobsTest reads the server's copy of the
     * card under this key in the wallet's "instruments" object.
     */
    public static final String CARD = "card-1001";

    /**
     * Null until start runs; stop dereferences it, so calling stop without start throws
     * NullPointerException.
     */
    public WalletServer server;
    public Application app;
    /**
     * One plugin per host, registered in start, so its recorded lists collect everything from the
     * whole test.
     */
    public final RecordingPlugin plugin = new RecordingPlugin();

    /**
     * Order matters here: the property is set and NFC reported before MWallet is initialized, so
     * initialization and every later job see this server's URL and an NFC-capable device.
     */
    public WalletHost start() throws Exception {
        server = WalletServer.start();
        System.setProperty(DEServerConfig.SERVER_URL_PROPERTY, server.getUrl());
        app = RuntimeEnvironment.getApplication();
        // The package manager's feature flag and the NfcAdapter shadow both report NFC, covering
        // checks made through either path.
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_NFC, true);
        ShadowNfcAdapter.setNfcHardwareExists(true);
        clearInstance(); // the Application may have started its own, before the server was there
        // The plugin is registered on the initializer before initialize, so it is among the
        // providers MWallet starts with.
        new MWallet.MWalletInitializer(configuration()).registerProvider(plugin).initialize(app);
        return this;
    }

    /** The configuration as the app builds it (WalletConfigHelper, CBQApplication). */
    public MWalletConfiguration configuration() throws Exception {
        // E2E encryption is off, with 3 retries and an HTTP timeout of 60 * 1000 = 60000.
        DEServerConfig connector = new DEServerConfig.DEServerConfigBuilder("https://wallet.example.invalid/json")
                .setEnableE2EEncryption(false).setRetryCount(3).setHttpTimeout(60 * 1000)
                .setDisableSslCertificate(false).build();
        // The same two identifier strings go to the configuration builder and to the motif client;
        // device unlock is the CDCVM model, with multi-threading on, an authentication expiry of
        // 20000L and a transaction count threshold of 2.
        return new MWalletConfiguration.Builder("fenlenix", "Default")
                .setMotifClient(new DEDefaultMotifClient(connector, RuntimeEnvironment.getApplication(), "fenlenix", "Default"))
                .setWalletCdCvmModel(WalletCdCvmModel.DEVICE_UNLOCK)
                .setMultiThreadEnabled(true)
                .setAuthenticationExpireTime(20000L)
                .setTransactionCountThreshold(2)
                .build();
    }

    /** MWallet keeps its instance for the process; each test starts a new one. */
    public void stop() throws Exception {
        server.stop();
        // Clearing the property keeps a later test that builds its own MWallet from seeing this
        // test's stopped server.
        System.clearProperty(DEServerConfig.SERVER_URL_PROPERTY);
        clearInstance();
    }

    /**
     * Writes null into MWallet's static "instance" field; because the field is static, the target
     * object passed to set is null, and a renamed field makes getDeclaredField throw
     * NoSuchFieldException.
     */
    private static void clearInstance() throws Exception {
        Field instance = MWallet.class.getDeclaredField("instance");
        instance.setAccessible(true);
        instance.set(null, null);
    }

    /** Session, wallet, and (when given) on-file cards enrolled; returns the server's wallet id. */
    public String createWallet(String... cards) {
        // Without a session the wallet create fails with INVALID_SESSION, as WalletJobsTest shows.
        MWallet.getWalletService().setSessionId(SESSION);
        Reply created = new Reply();
        MWallet.getWalletService().createWallet(new WalletCreateRequest("tc-1"), created);
        // get waits up to 15 seconds; any result other than the DONE marker, such as an
        // IWalletError, fails the setup with that result in the message.
        if (created.get() != Reply.DONE) {
            throw new AssertionError("createWallet: " + created.get());
        }
        // Each enrolment waits for its own reply before the next starts, so enrolments never
        // overlap.
        for (String card : cards) {
            Reply enrolled = new Reply();
            // Every card is enrolled on file under the scheme the RecordingPlugin serves.
            MWallet.getCardService().enrollCard(card, "MASTERCARD", enrolled, com.fenlenix.mwalletsdk.model.DigitizationContext.ONFILE);
            if (enrolled.get() != Reply.DONE) {
                throw new AssertionError("enrollCard: " + enrolled.get());
            }
        }
        // Returns the first key of the server's wallet map, which is this test's wallet when only
        // one exists; an empty map makes next throw NoSuchElementException.
        return server.wallets().keySet().iterator().next();
    }

    /** Starts one SDK job and waits for what its listener gets. */
    public static Object run(java.util.function.Consumer<Reply> job) {
        // The job must hand the reply to an SDK call that ends in one of Reply's callbacks,
        // otherwise get times out after 15 seconds.
        Reply reply = new Reply();
        job.accept(reply);
        return reply.get();
    }

    /** The wallet's first enrolled card, or null. */
    public static WalletCard localCard() {
        Reply enrolled = new Reply();
        MWallet.getCardService().getEnrolledCards(enrolled);
        // list casts the stored value, so an error reply here throws ClassCastException instead of
        // returning a list.
        List<WalletCard> cards = enrolled.list();
        return cards.isEmpty() ? null : cards.get(0);
    }

    /** Runs the main looper until the condition holds (SDK results are posted to the main thread). */
    public static void until(java.util.function.BooleanSupplier condition) {
        // The deadline is 15000 ms of wall-clock time; the condition is checked before any idling,
        // so one that already holds returns at once.
        long end = System.currentTimeMillis() + 15000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out");
            }
            // idle runs every task already posted to the main looper; the short sleep then lets
            // background threads, on with multi-threading, post more.
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(5);
            } catch (InterruptedException e) {
                // An interrupt is turned into a test failure instead of being swallowed.
                throw new AssertionError(e);
            }
        }
    }

    /** One listener for every SDK job: holds DONE, the job's value, or the IWalletError. */
    public static class Reply implements CreateWalletListener, DeleteWalletListener, WalletListener,
            WalletIntegrityProcessListener, CardListResultListener, CardOperationListener, CardTransactionsListener,
            StartPaymentListener {
        /**
         * Marks callbacks that carry no value; createWallet compares against it by reference and
         * the tests with assertEquals.
         */
        public static final Object DONE = "DONE";
        /**
         * Volatile because SDK callbacks may store the value on another thread while the test
         * thread polls it; null means nothing has arrived yet, so a callback that passes null
         * leaves get waiting until the timeout.
         */
        private volatile Object value;

        /**
         * Returns the first non-null value seen; a later callback can still overwrite it.
         */
        public Object get() {
            until(() -> value != null);
            return value;
        }

        /**
         * Yields null for DONE or a data value, so assertEquals(code, error()) fails cleanly when
         * a job unexpectedly succeeds.
         */
        public IWalletError.WalletErrorCode error() {
            Object result = get();
            return result instanceof IWalletError ? ((IWalletError) result).getErrorCode() : null;
        }

        @SuppressWarnings("unchecked")
        public <T> List<T> list() {
            return (List<T>) get();
        }

        private void set(Object result) {
            value = result;
        }

        /**
         * Success callbacks without data store DONE, error callbacks store their IWalletError, and
         * data callbacks store the data itself.
         */
        @Override public void onWalletCreateSuccess() { set(DONE); }
        @Override public void onWalletCreateError(IWalletError error) { set(error); }
        @Override public void onWalletDeleteSuccess() { set(DONE); }
        @Override public void onWalletDeleteError(IWalletError error) { set(error); }
        @Override public void onWalletAvailable(Wallet wallet) { set(wallet); }
        @Override public void onError(IWalletError error) { set(error); }
        /**
         * Stores the IntegrityResult enum value, which tests compare directly with constants such
         * as WALLET_OK.
         */
        @Override public void integrityCheckDone(IntegrityResult result) { set(result); }
        @Override public void integrityCheckFail(IWalletError error) { set(error); }
        @Override public void onCardsAvailable(List<WalletCard> cards) { set(cards); }
        @Override public void onOperationFail(CardOperation operation, IWalletError error) { set(error); }
        @Override public void onOperationDone() { set(DONE); }
        @Override public void onTransactionsAvailable(List<CardTransaction> transactions) { set(transactions); }
        @Override public void startPaymentSuccess(WalletCard card) { set(card); }
        @Override public void startPaymentFailed(IWalletError error) { set(error); }
    }

    /**
     * A payment plugin for the scheme "MASTERCARD" as the SDK drives one: it keeps the card set as
     * default, takes wallet pushes, and syncs its cards' status and data into the SDK's card table.
     */
    public static class RecordingPlugin implements PaymentProviderPlugin, CardManager, NotificationManager {
        /**
         * Instrument ids passed to setCardAsDefault, in call order, including repeats.
         */
        public final List<String> defaultCards = new ArrayList<>();
        public final List<Notification> notifications = new ArrayList<>();
        /**
         * Null until the SDK calls initialize; the sync manager's DAO calls dereference it, so
         * they need the plugin initialized first.
         */
        private MWalletSdkContext sdkContext;

        /**
         * The plugin returns itself as card manager and notification manager and null for the
         * database handler, remote payment service, event handler and payment manager.
         */
        @Override public String getPluginId() { return "RECORDING"; }
        @Override public void initialize(MWalletConfiguration configuration, MWalletSdkContext context) { sdkContext = context; }
        @Override public String getSchemeName() { return "MASTERCARD"; }
        @Override public CardManager getCardManager() { return this; }
        @Override public DatabaseHandler getDatabaseHandler() { return null; }
        @Override public RemotePaymentService getRemotePaymentService() { return null; }
        @Override public WalletEventHandler getWalletEventHandler() { return null; }
        @Override public NotificationManager getNotificationManager() { return this; }
        @Override public PaymentManager getPaymentManager() { return null; }

        /**
         * These card calls do nothing and never call their listener.
         */
        @Override public void enrollCard(WalletCard card, CardOperationListener listener) { }
        @Override public void unEnrollCard(WalletCard card, CardOperationListener listener) { }
        @Override public void blockCard(WalletCard card, CardOperationListener listener) { }
        @Override public void unblockCard(WalletCard card, CardOperationListener listener) { }
        @Override public void enrollCard(String instrumentId, String scheme, CardOperationListener listener) { }
        @Override public void setCardAsDefault(WalletCard card) { defaultCards.add(card.getInstrumentId()); }

        @Override
        public boolean processNotifications(Notification notification) {
            // Records the notification and reports it as handled by returning true.
            notifications.add(notification);
            return true;
        }

        @Override
        public SyncDataManager getSyncDataManager() {
            // Builds a new sync manager on each call; it keeps no state of its own and writes
            // straight through the SDK's card DAO.
            return new AbstractSyncDataManager() {
                private CardDao cards() {
                    // The DAO is looked up on every call instead of cached, so it always comes
                    // from the current SDK context.
                    return sdkContext.getDatabaseManager().getCardDao();
                }

                @Override
                protected boolean deleteLocalAndDigitalCard(WalletCard localCard) {
                    // Deletes the local row by instrument id; a DAO exception becomes false
                    // instead of propagating.
                    return run(() -> cards().deleteCardById(localCard.getInstrumentId()));
                }

                @Override
                protected boolean changeLocalCardStatus(WalletCard localCard, WalletCardStatus status) {
                    return run(() -> cards().updateCardStatus(localCard.getInstrumentId(), status));
                }

                @Override
                protected boolean applyCardDataUpdate(WalletCard localCard, WalletCard onlineCard, CardTable.CardValues values) {
                    // An empty set of changed values returns false without touching the database,
                    // because && skips the update.
                    return values.size() > 0 && run(() -> cards().updateCard(localCard.getInstrumentId(), values));
                }
            };
        }

        /**
         * Like Runnable, but its body may throw checked exceptions from the DAO.
         */
        private interface DaoCall {
            void run() throws Exception;
        }

        /**
         * The zero-parameter lambdas above pick this overload, not WalletHost.run, whose Consumer
         * takes an argument; any Exception becomes false and normal completion true.
         */
        private static boolean run(DaoCall call) {
            try {
                call.run();
                return true;
            } catch (Exception e) {
                return false;
            }
        }
    }
}
