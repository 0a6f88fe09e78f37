package com.mellelix.CBMobile;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.mellelix.CBMobile.firebase.MyFirebaseMessagingService;
import com.fenlenix.mcv2.paymentprovider.McHost;
import com.fenlenix.de.motifconnector.config.DEServerConfig;
import com.fenlenix.mwalletsdk.MWallet;
import com.fenlenix.mwalletsdk.WalletHost;

import com.google.firebase.messaging.RemoteMessage;

import host.BankServer;
import host.rm.RemoteManagementServer;
import host.wallet.McOperations;
import host.wallet.WalletServer;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.util.Iterator;
import java.util.List;

import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

/**
 * The app's host for tests and the Launcher: the stand-in servers, started before the Application
 * (a test class's @BeforeClass) with the settings that point the app at them, and sign-in through
 * the start screen as a user does it.
 */
public class AppHost {
    /** A user of the wallet server's data file, with one of its sessions. */
    public static final String USER = "user-0001";
    public static final String SESSION = "sid-0001-a";

    static WalletServer wallet;
    static RemoteManagementServer rm;
    static BankServer bank;

    public static void startServers() throws Exception {
        wallet = WalletServer.start();
        System.setProperty(DEServerConfig.SERVER_URL_PROPERTY, wallet.getUrl());
        rm = RemoteManagementServer.start();
        McOperations.of(wallet).useRemoteManagement(rm);
        bank = BankServer.start();
        System.setProperty(BankServer.MODE_URL_PROPERTY, bank.modeUrl());
        System.setProperty(BankServer.OTP_URL_PROPERTY, bank.otpUrl());
    }

    public static void stopServers() {
        wallet.stop();
        rm.stop();
        bank.stop();
        System.clearProperty(DEServerConfig.SERVER_URL_PROPERTY);
        System.clearProperty(BankServer.MODE_URL_PROPERTY);
        System.clearProperty(BankServer.OTP_URL_PROPERTY);
    }

    /** The app's singletons live as long as the process; each test starts as a new process. */
    public static void reset() throws Exception {
        clear(MWallet.class, "instance");
        clear(CBQServerManager.class, "instance");
        clear(com.fenlenix.visa.paymentprovider.internal.VisaSDK.class, "instance"); // plugin B's, kept by its first initialize
        com.mellelix.CBMobile.helper.Config.CURRENT_INDEX = 0;
    }

    private static void clear(Class<?> owner, String name) throws Exception {
        Field field = owner.getDeclaredField(name);
        field.setAccessible(true);
        field.set(null, null);
    }

    /** Signs in on the start screen and returns the screen main opened then. */
    public static Intent signIn(CBQMainActivity main) {
        return signIn(main, SESSION);
    }

    public static Intent signIn(CBQMainActivity main, String session) {
        ((EditText) main.findViewById(R.id.login_user)).setText(USER);
        ((EditText) main.findViewById(R.id.login_session)).setText(session);
        main.findViewById(R.id.login_button).performClick();
        WalletHost.until(() -> shadowOf(main).peekNextStartedActivity() != null);
        return shadowOf(main).getNextStartedActivity();
    }

    public static CBQMainActivity startMain() {
        Intent launch = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
        return Robolectric.buildActivity(CBQMainActivity.class, launch).setup().get();
    }

    @SuppressWarnings("unchecked")
    public static <T extends Activity> T open(Intent intent) throws ClassNotFoundException {
        Class<T> cls = (Class<T>) Class.forName(intent.getComponent().getClassName());
        return Robolectric.buildActivity(cls, intent).setup().get();
    }

    /** Delivers the pushes the servers sent through the app's own push service, as the host would; returns how many. */
    public static int deliverPushes() {
        try {
            List<JSONObject> pushes = McOperations.of(wallet).takePushes();
            for (JSONObject push : pushes) {
                Bundle message = new Bundle();
                message.putString("from", push.optString("from"));
                JSONObject data = push.optJSONObject("data");
                for (Iterator<String> keys = data.keys(); keys.hasNext(); ) {
                    String key = keys.next();
                    message.putString(key, data.optString(key));
                }
                Robolectric.setupService(MyFirebaseMessagingService.class).onMessageReceived(new RemoteMessage(message));
            }
            return pushes.size();
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    /** Delivers the servers' pushes as they come until the card has credentials to pay with (it asks for more after a payment). */
    public static void credentials(String card) {
        WalletHost.until(() -> deliverPushes() >= 0 && McHost.paymentsLeft(card) > 0);
    }

    /** Delivers the servers' pushes; the intent of the checkout's notification, as tapping it hands it to the app. */
    public static Intent checkoutNotificationTapped(String checkoutId) {
        deliverPushes();
        NotificationManager notifications = RuntimeEnvironment.getApplication().getSystemService(NotificationManager.class);
        for (Notification shown : shadowOf(notifications).getAllNotifications()) {
            Intent intent = shadowOf(shown.contentIntent).getSavedIntent();
            if (checkoutId.equals(intent.getStringExtra("PendingCheckoutId"))) {
                return intent;
            }
        }
        throw new AssertionError("No notification for checkout " + checkoutId);
    }

    /** Texts of all shown TextViews in tree order. */
    static void collectTexts(View v, List<String> out) {
        if (!v.isShown()) {
            return;
        }
        if (v instanceof TextView && ((TextView) v).getText().length() > 0) {
            out.add(v.getClass().getSimpleName() + ": " + ((TextView) v).getText());
        }
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                collectTexts(((ViewGroup) v).getChildAt(i), out);
            }
        }
    }

    static void writePng(View root, File file) throws Exception {
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        file.getAbsoluteFile().getParentFile().mkdirs();
        try (OutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }
}
