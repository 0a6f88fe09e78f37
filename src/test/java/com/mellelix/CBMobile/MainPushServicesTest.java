/*
 * Robolectric tests that drive the app's main activity, its AR screens, its push message handler
 * and its background services against the servers AppHost starts once per class. Each test starts
 * main through AppHost, signs in where it needs to, and clicks views. It then reads the activities
 * and services that were started from Robolectric shadows and runs services by hand with
 * Robolectric.buildService. Server-side effects happen off the test thread, so tests poll them
 * with WalletHost.until, usually on the push status the bank server keeps under the device's
 * Android ID. Tests share the servers, the default SharedPreferences and singletons such as
 * CBQServerManager, so AppHost.reset runs after every test.
 */
package com.mellelix.CBMobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.ResultReceiver;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.telephony.SubscriptionManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.fenlenix.mcv2.paymentprovider.McHost;
import com.fenlenix.mwalletsdk.MWallet;
import com.fenlenix.mwalletsdk.WalletHost;
import com.fenlenix.mwalletsdk.model.DigitizationContext;
import com.fenlenix.mwalletsdk.events.MWalletEventManager;
import com.google.android.gms.auth.api.phone.SmsRetriever;
import com.google.android.gms.common.api.CommonStatusCodes;
import com.google.android.gms.common.api.Status;
import com.google.firebase.messaging.RemoteMessage;
import com.mellelix.CBMobile.common.PushAckService;
import com.mellelix.CBMobile.common.SIMCheckService;
import com.mellelix.CBMobile.firebase.MyFirebaseMessagingService;
import com.mellelix.CBMobile.firebase.PushTokenService;
import com.mellelix.CBMobile.helper.SharedPrefManager;
import com.mellelix.CBMobile.wallet.CheckoutManageActivity;
import com.mellelix.CBMobile.wallet.EligibleCardsActivity;
import com.wikitude.architect.ArchitectView;

import java.util.concurrent.atomic.AtomicInteger;

import org.json.JSONObject;
import org.junit.After;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowSubscriptionManager.SubscriptionInfoBuilder;

/** Main's jobs (sign-out, outside mode, maintenance, AR screens, browser), push handling, and the app's services. */
@RunWith(RobolectricTestRunner.class)
public class MainPushServicesTest {

    @BeforeClass
    public static void servers() throws Exception {
        // The servers are started once for the whole class rather than per test, so every test
        // talks to the same instances and per-test state has to be cleared in tearDown.
        AppHost.startServers();
    }

    @AfterClass
    public static void stop() {
        AppHost.stopServers();
    }

    @After
    public void tearDown() throws Exception {
        // Runs after each test, whether it passed or failed, so the next test starts from
        // AppHost's reset state.
        AppHost.reset();
    }

    private static Context app() {
        return RuntimeEnvironment.getApplication();
    }

    private static SharedPreferences prefs() {
        // The app's default preferences: the store in which the tests seed and read flags such as
        // PIsRegistered, PIsReset and PSerNo.
        return PreferenceManager.getDefaultSharedPreferences(app());
    }

    @Test
    public void signOutAndOutsideModeFromMain() {
        CBQMainActivity main = AppHost.startMain();
        AppHost.signIn(main);
        main.findViewById(R.id.logout_main_button).performClick();
        // The logout button clears the server manager's logged flag and brings the login section
        // back.
        assertFalse(CBQServerManager.getInstance(main).getIsLogged());
        assertEquals(View.VISIBLE, main.findViewById(R.id.login_section).getVisibility());

        // Once signed out, the wallet button opens EligibleCardsActivity with "outside" under the
        // walletlauncher extra, the mode the wallet screen uses without a session.
        main.findViewById(R.id.wallet_button).performClick();
        Intent outside = shadowOf(main).getNextStartedActivity();
        assertEquals(EligibleCardsActivity.class.getName(), outside.getComponent().getClassName());
        assertEquals("outside", outside.getStringExtra(CBQMainActivity.walletlauncher));
    }

    @Test
    public void anUnknownSessionLeadsToTheMaintenanceScreen() throws Exception {
        CBQMainActivity main = AppHost.startMain();
        // A session id the server does not know: signIn hands back the next started intent, which
        // is the maintenance screen rather than a signed-in main.
        Intent next = AppHost.signIn(main, "sid-unknown");
        assertEquals(MaintananceActivity.class.getName(), next.getComponent().getClassName());
        assertFalse(CBQServerManager.getInstance(main).getIsLogged());
        MaintananceActivity maintenance = AppHost.open(next);
        // The maintenance screen shows exactly the "msg" extra; the next assertion rules out the
        // comparison passing on two empty strings.
        assertEquals(next.getStringExtra("msg"), ((TextView) maintenance.findViewById(R.id.maintenance_text)).getText().toString());
        assertFalse(next.getStringExtra("msg").isEmpty());
        maintenance.findViewById(R.id.cancel_app).performClick();
        assertTrue(maintenance.isFinishing());
    }

    @Test
    public void theArScreensHandTheirResultsToMainAndAnOfferOpensTheBrowser() throws Exception {
        CBQMainActivity main = AppHost.startMain();
        AppHost.signIn(main);
        // Discards the activity that sign-in started, so it is not taken for one of the later
        // launches.
        shadowOf(main).getNextStartedActivity();

        main.findViewById(R.id.ar_scan_button).performClick();
        // The AR buttons start their screens for a result, so the intent comes from the for-result
        // queue; receiveResult later needs that same intent to match the request.
        Intent scan = shadowOf(main).getNextStartedActivityForResult().intent;
        ARActivity ar = AppHost.open(scan);
        ((ArchitectView) ar.findViewById(R.id.architectView)).sendJSONObject(new JSONObject().put("card", "scanned"));
        assertTrue(ar.isFinishing());
        // Robolectric does not pass results between activities on its own, so the test hands the
        // AR screen's result code and intent to main.
        shadowOf(main).receiveResult(scan, shadowOf(ar).getResultCode(), shadowOf(ar).getResultIntent());
        TextView result = main.findViewById(R.id.result_text);
        assertEquals("{\"card\":\"scanned\"}", result.getText().toString());

        // the location screen left without a page result hands back "Back"
        main.findViewById(R.id.ar_location_button).performClick();
        Intent location = shadowOf(main).getNextStartedActivityForResult().intent;
        LocationARActivity geo = AppHost.open(location);
        assertTrue(pageText(geo).contains("World.getDataFromNative('http"));
        // Finishing with no page message sent is the case the comment above covers; main then
        // shows JSON whose mode is "Back".
        geo.finish();
        shadowOf(main).receiveResult(location, shadowOf(geo).getResultCode(), shadowOf(geo).getResultIntent());
        assertEquals("Back", new JSONObject(result.getText().toString()).getString("mode"));

        // an offer with an address opens in the browser dialog, which its close button shuts
        main.findViewById(R.id.ar_offers_button).performClick();
        Intent offers = shadowOf(main).getNextStartedActivityForResult().intent;
        LocationShowOffersActivity range = AppHost.open(offers);
        assertTrue(pageText(range).contains("World.getDataFromNative('"));
        ((ArchitectView) range.findViewById(R.id.architectView)).sendJSONObject(new JSONObject().put("url", "http://127.0.0.1/offer"));
        shadowOf(main).receiveResult(offers, shadowOf(range).getResultCode(), shadowOf(range).getResultIntent());
        Dialog browser = ShadowDialog.getLatestDialog();
        assertTrue(browser.isShowing());
        browser.findViewById(R.id.browserCloseBtn).performClick();
        assertFalse(browser.isShowing());
    }

    /** What the AR view shows: its page and the calls that page got. */
    private static String pageText(Activity screen) {
        // The architectView is a ViewGroup whose first child is a TextView holding the page and
        // the calls it received; pageText relies on that layout.
        return ((TextView) ((ViewGroup) screen.findViewById(R.id.architectView)).getChildAt(0)).getText().toString();
    }

    /** Delivers a data message to the app's push handler as the host's push service hands it over. */
    private static void push(String... keyValues) {
        // Every message carries a fixed "from" sender before the caller's pairs are added.
        Bundle message = new Bundle();
        message.putString("from", "000000000000");
        // The arguments are read as key, value pairs: ("actioncode", "OTP", "messageid", "7") puts
        // two entries. An odd count throws ArrayIndexOutOfBoundsException on keyValues[i + 1].
        for (int i = 0; i < keyValues.length; i += 2) {
            message.putString(keyValues[i], keyValues[i + 1]);
        }
        deliver(message);
    }

    private static void deliver(Bundle message) {
        // Each delivery builds and creates a new service and calls onMessageReceived directly on
        // the test thread, wrapping the Bundle in a RemoteMessage.
        Robolectric.buildService(MyFirebaseMessagingService.class).create().get().onMessageReceived(new RemoteMessage(message));
    }

    private static NotificationManager notifications() {
        return (NotificationManager) app().getSystemService(Context.NOTIFICATION_SERVICE);
    }

    private static String device() {
        // The bank server records push reports under this ANDROID_ID, so tests that set their own
        // id each read their own record.
        return Settings.Secure.getString(app().getContentResolver(), Settings.Secure.ANDROID_ID);
    }

    @Test
    public void anOtpPushNotifiesAndItsTapShowsThePushOnMain() {
        CBQMainActivity main = AppHost.startMain();
        // Message id 7 comes back as notification id 7, which is how the notification is found
        // below.
        push("actioncode", "OTP", "messagetype", "A", "messageid", "7", "title", "Code", "body", "Your code is 123456");
        // Runs the work posted to the main looper, so the notification is posted before it is
        // looked up.
        ShadowLooper.idleMainLooper();
        android.app.Notification shown = shadowOf(notifications()).getNotification(7);
        assertNotNull(shown);
        // the tap: the notification's intent reaches the running main
        main.onNewIntent(shadowOf(shown.contentIntent).getSavedIntent());
        TextView pushView = main.findViewById(R.id.push_view);
        assertEquals(View.VISIBLE, pushView.getVisibility());
        // The push view shows the title and the body joined by a newline.
        assertEquals("Code\nYour code is 123456", pushView.getText().toString());
    }

    @Test
    public void blkAndInvResetTheRegistrationAndReportWithTheNewToken() throws Exception {
        Settings.Secure.putString(app().getContentResolver(), Settings.Secure.ANDROID_ID, "device-blk");
        AppHost.startMain();
        prefs().edit().putString("PIsRegistered", "yes").putString("PSerNo", "8997").apply();
        // The new token arrives before the BLK push, so the report made for BLK carries "token-2"
        // as DeviceToken.
        Robolectric.buildService(MyFirebaseMessagingService.class).create().get().onNewToken("token-2");
        push("actioncode", "BLK", "messageid", "8");
        WalletHost.until(() -> AppHost.bank.pushStatus(device()) != null);
        JSONObject status = AppHost.bank.pushStatus(device());
        assertEquals("BLK", status.getString("ActionType"));
        assertEquals("token-2", status.getString("DeviceToken"));
        // BLK clears the registration to "0" and marks PIsReset "yes".
        assertEquals("0", prefs().getString("PIsRegistered", null));
        assertEquals("yes", prefs().getString("PIsReset", null));

        push("actioncode", "INV", "messageid", "9");
        // This waits for MessageId "9" rather than a non-null record, because the record from
        // message 8 is still there and would satisfy a plain check at once.
        WalletHost.until(() -> "9".equals(AppHost.bank.pushStatus(device()).optString("MessageId")));
        assertEquals("INV", AppHost.bank.pushStatus(device()).getString("ActionType"));
    }

    @Test
    public void otherPushesNotifyAndAckOnlyWhileTheRegisteredSimIsIn() throws Exception {
        Settings.Secure.putString(app().getContentResolver(), Settings.Secure.ANDROID_ID, "device-sim");
        // Reading the active SIMs needs READ_PHONE_STATE; the single SIM's ICC id "8997-1" matches
        // the PSerNo seeded below.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_PHONE_STATE);
        shadowOf(app().getSystemService(SubscriptionManager.class)).setActiveSubscriptionInfoList(java.util.List.of(
                SubscriptionInfoBuilder.newBuilder().setId(1).setIccId("8997-1").buildSubscriptionInfo()));
        AppHost.startMain();
        prefs().edit().putString("PIsRegistered", "yes").putString("PSerNo", "8997-1").apply();

        push("actioncode", "MSG", "messagetype", "A", "messageid", "11", "title", "Offer", "body", "New offer");
        WalletHost.until(() -> AppHost.bank.pushStatus(device()) != null);
        // With the registered SIM in, a push is acknowledged with ACK and notified under its
        // message id.
        assertEquals("ACK", AppHost.bank.pushStatus(device()).getString("ActionType"));
        assertNotNull(shadowOf(notifications()).getNotification(11));

        // another SIM: no notification, the device is blocked
        shadowOf(app().getSystemService(SubscriptionManager.class)).setActiveSubscriptionInfoList(java.util.List.of(
                SubscriptionInfoBuilder.newBuilder().setId(2).setIccId("8997-2").buildSubscriptionInfo()));
        // The only active SIM is now "8997-2", which no longer matches PSerNo "8997-1". Message 12
        // therefore gets no notification, produces a BLK report, and resets PIsRegistered to "0".
        push("actioncode", "MSG", "messagetype", "A", "messageid", "12", "title", "Offer", "body", "New offer");
        // This waits for BLK rather than any record, since the ACK from message 11 is already
        // stored.
        WalletHost.until(() -> "BLK".equals(AppHost.bank.pushStatus(device()).optString("ActionType")));
        assertNull(shadowOf(notifications()).getNotification(12));
        assertEquals("0", prefs().getString("PIsRegistered", null));
    }

    @Test
    public void signInRegistersTheDeviceForPushesAndTheSimCheckStoresTheSims() throws Exception {
        Settings.Secure.putString(app().getContentResolver(), Settings.Secure.ANDROID_ID, "device-ack");
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_PHONE_STATE);
        shadowOf(app().getSystemService(SubscriptionManager.class)).setActiveSubscriptionInfoList(java.util.List.of(
                SubscriptionInfoBuilder.newBuilder().setId(1).setIccId("8997-1").buildSubscriptionInfo(),
                SubscriptionInfoBuilder.newBuilder().setId(2).setIccId("8997-2").buildSubscriptionInfo()));
        CBQMainActivity main = AppHost.startMain();
        // Robolectric records the service that startMain asked for but does not run it, so the
        // test builds SIMCheckService with that intent and calls startCommand itself.
        Intent simCheck = shadowOf(main).getNextStartedService();
        assertEquals(SIMCheckService.class.getName(), simCheck.getComponent().getClassName());
        Robolectric.buildService(SIMCheckService.class, simCheck).create().startCommand(0, 1);
        WalletHost.until(() -> prefs().getString("PSerNo", null) != null);
        // The two ICC ids are stored comma-joined in subscription order: "8997-1,8997-2".
        assertEquals("8997-1,8997-2", prefs().getString("PSerNo", null));

        // The token is saved before sign-in, so the registration that sign-in triggers reports
        // "token-1".
        SharedPrefManager.getInstance(app()).saveDeviceToken("token-1");
        AppHost.signIn(main);
        Intent ack = shadowOf(main).getNextStartedService();
        assertEquals(PushAckService.class.getName(), ack.getComponent().getClassName());
        Robolectric.buildService(PushAckService.class, ack).create().startCommand(0, 1);
        // PIsRegistered turning "yes" marks the end of the acknowledgement, after which the bank
        // record is read.
        WalletHost.until(() -> "yes".equals(prefs().getString("PIsRegistered", null)));
        JSONObject status = AppHost.bank.pushStatus(device());
        assertEquals("ACK", status.getString("ActionType"));
        assertEquals(AppHost.USER, status.getString("Basenumber"));
        assertEquals("token-1", status.getString("DeviceToken"));
    }

    @Test
    public void theTokenServiceAnswersThroughTheCallersReceiver() throws Exception {
        // It starts at 1, so the final assertion fails unless the receiver actually replaced it.
        AtomicInteger code = new AtomicInteger(1);
        Intent request = new Intent().putExtra(PushTokenService.SENDER_ID_KEY, "000000000000")
                .putExtra(PushTokenService.REGISTRATION_TYPE, "PUSH")
                .putExtra(PushTokenService.RECEIVER_KEY, new ResultReceiver(null) {
                    @Override
                    protected void onReceiveResult(int resultCode, Bundle data) {
                        code.set(resultCode);
                    }
                });
        // the job's worker thread, as JobIntentService runs it
        Thread worker = new Thread(() -> new PushTokenService() {
            { attachBaseContext(app()); onHandleWork(request); }
        });
        worker.start();
        // Waits at most 60 seconds; the assertion then reads whatever code holds at that point.
        worker.join(60000);
        assertEquals(-1, code.get());
    }

    @Test
    public void walletPushesGoToTheSdkAndProvisionAndReplenishTheCard() throws Exception {
        SharedPrefManager.getInstance(app()).saveDeviceToken("token-w");
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_PHONE_STATE);
        CBQMainActivity main = AppHost.startMain();
        AppHost.signIn(main);
        // the host has no token service (PushTokenService answers -1): plugin A gets its token as main hands it on
        McHost.setPushToken("token-mc");
        WalletHost.Reply enrolled = new WalletHost.Reply();
        // Enrols card-1001 in the SDK for HCE digitisation; the reply has to report DONE before
        // the server pushes below have a card to act on.
        MWallet.getCardService().enrollCard("card-1001", "MASTERCARD", enrolled, DigitizationContext.HCE);
        assertEquals(WalletHost.Reply.DONE, enrolled.get());
        // the servers' pushes, delivered by the host to the app's handler as they come: the session push, then the
        // token announced active, which has it replenished
        AppHost.credentials("card-1001");
        // Wallet pushes go to the SDK, so none of them leaves a notification in the tray.
        assertTrue(shadowOf(notifications()).getAllNotifications().isEmpty());
    }

    @Test
    public void checkoutAndInformationPushesNotify() {
        CBQMainActivity main = AppHost.startMain();
        AppHost.signIn(main);
        shadowOf(main).getNextStartedActivity();
        // A push without actioncode: its "custom" JSON, with notificationContent CHECKOUT and
        // checkout id "CO-7", makes a checkout notification.
        push("message", "Pay 10.00 at Shop", "custom",
                "{\"notificationContent\":\"CHECKOUT\",\"eventType\":\"CHECKOUT_STARTED\",\"checkout\":{\"checkoutId\":\"CO-7\"}}");
        android.app.Notification checkout = shadowOf(notifications()).getAllNotifications().get(0);
        // Cancelling all notifications keeps the information push's notification at index 0 of the
        // list read further down.
        notifications().cancelAll();
        assertEquals(main.getString(R.string.checkout_push_title), checkout.extras.getString(android.app.Notification.EXTRA_TITLE));
        // Tapping the checkout notification stores "CO-7" as the current checkout id and opens
        // CheckoutManageActivity.
        main.onNewIntent(shadowOf(checkout.contentIntent).getSavedIntent());
        assertEquals("CO-7", CBQServerManager.getInstance(main).getCheckoutID());
        assertEquals(CheckoutManageActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());

        // A push carrying only "message" becomes a notification whose text is that message.
        push("message", "Your card is ready");
        android.app.Notification info = shadowOf(notifications()).getAllNotifications().get(0);
        assertEquals("Your card is ready", info.extras.getString(android.app.Notification.EXTRA_TEXT));
    }

    @Test
    public void theSdksPaymentEventsReachTheAppsReceiver() {
        MWalletEventManager.firePaymentSuccessfull("card-1001");
        // The app's receiver shows its toast from the main looper, which is why the looper is
        // idled before the toast is read.
        ShadowLooper.idleMainLooper();
        assertEquals("PAYMENT SUCCESS", ShadowToast.getTextOfLatestToast());
        MWalletEventManager.firePaymentFailed("card-1001");
        ShadowLooper.idleMainLooper();
        assertEquals("PAYMENT FAILURE", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void anSmsRetrieverBroadcastKeepsTheCode() {
        // setPackage restricts the broadcast to the app's package, where the receiver for
        // SMS_RETRIEVED_ACTION is registered.
        Intent sms = new Intent(SmsRetriever.SMS_RETRIEVED_ACTION).setPackage(app().getPackageName())
                .putExtra(SmsRetriever.EXTRA_STATUS, new Status(CommonStatusCodes.SUCCESS))
                .putExtra(SmsRetriever.EXTRA_SMS_MESSAGE, "<#> Your OTP is 482913 FA+9qCX9VSu");
        app().sendBroadcast(sms);
        ShadowLooper.idleMainLooper();
        // SMSReceiver keeps the text in the static SMSMessage field; the assertion shows the
        // stored text without the leading marker and without the trailing word.
        assertEquals("Your OTP is 482913", SMSReceiver.SMSMessage);
    }
}
