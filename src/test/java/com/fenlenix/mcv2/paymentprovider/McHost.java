package com.fenlenix.mcv2.paymentprovider;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.pm.PackageManager;

import com.fenlenix.de.motifconnector.config.DEServerConfig;
import com.fenlenix.mwalletsdk.MWallet;
import com.fenlenix.mwalletsdk.WalletHost;
import com.fenlenix.mwalletsdk.WalletHost.Reply;
import com.fenlenix.mwalletsdk.configuration.MWalletConfiguration;
import com.fenlenix.mwalletsdk.configuration.WalletCdCvmModel;
import com.fenlenix.mwalletsdk.model.DigitizationContext;
import com.fenlenix.mwalletsdk.model.card.WalletCard;
import com.fenlenix.mwalletsdk.notifications.Notification;
import com.fenlenix.mcv2.paymentprovider.device.DeviceEnrollManager;
import com.fenlenix.mwalletsdk.errors.IWalletError;

import host.rm.RemoteManagementServer;
import host.wallet.McOperations;
import host.wallet.WalletServer;

import java.lang.reflect.Field;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNfcAdapter;

/**
 * Test host for plugin A: the stand-in wallet and remote-management servers, and MWallet set up as
 * the app does it (CBQApplication) with MastercardPaymentProvider registered; pushes the servers
 * send are delivered as the host would (the notification service).
 */
public class McHost {
    public static final String CARD = WalletHost.CARD;
    public static final String PUSH_TOKEN = "rns-token-1";

    /** The wallet SDK keeps the plugin's table columns for the process, so one provider serves every test. */
    private static MastercardPaymentProvider provider;

    public WalletServer server;
    public McOperations mc;
    public RemoteManagementServer rm;
    public Application app;
    public String walletId;

    public McHost start() throws Exception {
        return start(null);
    }

    /** With the app's configuration (WalletHost's), its CDCVM model replaced when one is given. */
    public McHost start(WalletCdCvmModel cdCvmModel) throws Exception {
        server = WalletServer.start();
        mc = McOperations.of(server);
        rm = RemoteManagementServer.start();
        mc.useRemoteManagement(rm);
        System.setProperty(DEServerConfig.SERVER_URL_PROPERTY, server.getUrl());
        app = RuntimeEnvironment.getApplication();
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_NFC, true);
        ShadowNfcAdapter.setNfcHardwareExists(true);
        shadowOf(app.getSystemService(android.nfc.NfcManager.class).getDefaultAdapter()).setEnabled(true);
        shadowOf(app).grantPermissions(Manifest.permission.READ_PHONE_STATE);
        if (provider == null) { // the Application may have registered one already
            provider = instance().get(null) != null ? MWallet.getProvider(MastercardPaymentProvider.class) : null;
            provider = provider != null ? provider : new MastercardPaymentProvider();
        }
        clearInstance();
        MWalletConfiguration configuration = new WalletHost().configuration();
        if (cdCvmModel != null) {
            configuration.setWalletCdCvmModel(cdCvmModel);
        }
        new MWallet.MWalletInitializer(configuration).registerProvider(provider).initialize(app);
        return this;
    }

    public void stop() throws Exception {
        server.stop();
        rm.stop();
        System.clearProperty(DEServerConfig.SERVER_URL_PROPERTY);
        clearInstance();
    }

    private static Field instance() throws Exception {
        Field instance = MWallet.class.getDeclaredField("instance");
        instance.setAccessible(true);
        return instance;
    }

    private static void clearInstance() throws Exception {
        instance().set(null, null);
    }

    public static MastercardPaymentProvider provider() {
        return MWallet.getProvider(MastercardPaymentProvider.class);
    }

    /** Session and wallet made; returns the server's wallet id. */
    public String createWallet() {
        WalletHost wallet = new WalletHost();
        wallet.server = server;
        walletId = wallet.createWallet();
        return walletId;
    }

    /** The push token handed to the plugin; an answer of the device enrolment listener. */
    public static Object setPushToken(String token) {
        Object[] answer = new Object[1];
        provider().setWalletPushToken(token, new DeviceEnrollManager.DeviceEnrollListener() {
            @Override
            public void onEnrollDone(boolean alreadyEnrolled, boolean newValue) {
                answer[0] = alreadyEnrolled + "," + newValue;
            }

            @Override
            public void onEnrollFail(IWalletError error) {
                answer[0] = error.getErrorCode();
            }
        });
        WalletHost.until(() -> answer[0] != null);
        return answer[0];
    }

    /** Asks for the card to be digitised; the listener's answer. */
    public static Object enroll(String card) {
        Reply reply = new Reply();
        MWallet.getCardService().enrollCard(card, "MASTERCARD", reply, DigitizationContext.HCE);
        return reply.get();
    }

    /** Wallet, push token, the card digitised and, once the pushes are delivered, provisioned and replenished. */
    public WalletCard activeCard() {
        createWallet();
        setPushToken(PUSH_TOKEN);
        if (enroll(CARD) != Reply.DONE) {
            throw new AssertionError("enroll failed");
        }
        WalletHost.until(() -> deliverPushes() >= 0 && paymentsLeft(CARD) > 0); // provisioned, announced active, replenished
        return card(CARD);
    }

    /** Delivers the session push of the card's digitisation and waits until the device has stored the card. */
    public void provision(String card) {
        WalletHost.until(() -> deliverPushes() > 0);
        WalletHost.until(() -> card(card).getCardStatus() == com.fenlenix.mwalletsdk.model.card.WalletCardStatus.Active);
    }

    /** Delivers the pushes the servers sent, as the host's push service would; returns how many. */
    public int deliverPushes() {
        int delivered = 0;
        List<JSONObject> pushes;
        try {
            pushes = mc.takePushes();
        } catch (Exception e) {
            throw new AssertionError(e);
        }
        for (JSONObject push : pushes) {
            Map<String, String> data = new HashMap<>();
            JSONObject extras = push.optJSONObject("data");
            for (Iterator<String> keys = extras.keys(); keys.hasNext(); ) {
                String key = keys.next();
                data.put(key, extras.optString(key));
            }
            try {
                MWallet.getNotificationService().processNotifications(Notification.createNotification(push.optString("from"), data));
            } catch (Exception e) {
                throw new AssertionError(e);
            }
            delivered++;
        }
        return delivered;
    }

    /** The credentials the plugin counts for the card. */
    public static int paymentsLeft(String card) {
        Object left = card(card).getExtraProperty("MC_numberOfPaymentLeft").getValue();
        return left == null ? 0 : ((Number) left).intValue();
    }

    public static WalletCard card(String id) {
        try {
            return MWallet.getInstance().getSdkContext().getDatabaseManager().getCardDao().getCardById(id);
        } catch (Exception e) {
            return null;
        }
    }
}
