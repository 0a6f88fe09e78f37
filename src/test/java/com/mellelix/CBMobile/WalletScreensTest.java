/*
 * Robolectric tests that take a signed-in user from main through the address step to the wallet
 * screen, then digitise cards, change them through card control, pay through the HCE service and
 * the countdown screen, and list transactions. The helpers chain the screens: wallet() returns the
 * loaded wallet screen, digitise and control each finish a round trip and return the wallet screen
 * the app reopened, and handBack returns what main then shows. Screens open after delays or server
 * replies, so each step waits with WalletHost.until, advancing the main looper where needed. Card
 * state is checked in the SDK through MWallet and McHost, and server data is changed through
 * AppHost.wallet and AppHost.bank; AppHost.reset runs after each test.
 */
package com.mellelix.CBMobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.nfc.NfcAdapter;
import android.nfc.cardemulation.CardEmulation;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.Switch;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;
import androidx.test.platform.app.InstrumentationRegistry;
import androidx.viewpager.widget.ViewPager;

import com.mellelix.CBMobile.wallet.AddressManageActivity;
import com.mellelix.CBMobile.wallet.CardControlActivity;
import com.mellelix.CBMobile.wallet.EligibleCardsActivity;
import com.mellelix.CBMobile.wallet.PaymentActivity;
import com.mellelix.CBMobile.wallet.TransactionActivity;
import com.mellelix.CBMobile.wallet.TransactionDetailActivity;
import com.mellelix.CBMobile.wallet.WalletSuccessActivity;
import com.fenlenix.mcv2.paymentprovider.McHost;
import com.fenlenix.mcv2.paymentprovider.McPaymentTest;
import com.fenlenix.mwalletsdk.MWallet;
import com.fenlenix.mwalletsdk.WalletHost;
import com.fenlenix.mwalletsdk.hce.HCEService;
import com.fenlenix.mwalletsdk.model.card.WalletCardStatus;

import host.BankServer;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowCardEmulation;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowNfcAdapter;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

/** The wallet screen, the success screen, payment, card control and transactions, from sign-in on the start screen. */
@RunWith(RobolectricTestRunner.class)
public class WalletScreensTest {

    @BeforeClass
    public static void servers() throws Exception {
        // Started once per class; each test relies on tearDown to return the servers and app state
        // to AppHost's reset state.
        AppHost.startServers();
    }

    @AfterClass
    public static void stop() {
        AppHost.stopServers();
    }

    @After
    public void tearDown() throws Exception {
        AppHost.reset();
    }

    /**
     * Signed in on main, with plugin A's push token handed on to main as the token job does (FCM issues
     * none here), through the onboarding's address step, to the wallet screen with its cards loaded.
     */
    private static EligibleCardsActivity wallet() throws Exception {
        // Reading phone state is granted before main starts, as the app's SIM and token handling
        // reads it.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_PHONE_STATE);
        CBQMainActivity main = AppHost.startMain();
        // signIn returns the intent of the next screen, here the address step of onboarding, which
        // AppHost.open starts.
        AddressManageActivity addresses = AppHost.open(AppHost.signIn(main));
        // The token is handed to main before the address step continues, so it is already in place
        // when the wallet screen opens.
        main.pushTokenReceived("MASTERCARD", "fcm-mc-token");
        addresses.findViewById(R.id.address_continue).performClick();
        EligibleCardsActivity wallet = AppHost.open(shadowOf(addresses).getNextStartedActivity());
        ViewPager pager = wallet.findViewById(R.id.cardViewPager);
        // The cards load asynchronously, and the pager gets its adapter only once they have
        // arrived.
        WalletHost.until(() -> pager.getAdapter() != null);
        return wallet;
    }

    private static String text(Activity screen, int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    private static String texts(String key) throws Exception {
        // The strings come from the localization JSON the server manager holds, so assertions
        // follow the wording the app shows; a missing key throws JSONException.
        JSONObject localization = CBQServerManager.getInstance(RuntimeEnvironment.getApplication()).getLocalization();
        return localization.getString(key);
    }

    /** The started screen once it has been asked for, the clock running (the wallet waits before it opens some). */
    private static Intent started(Activity screen) {
        WalletHost.until(() -> {
            // Each poll advances the main looper 100 ms, so launches the wallet posts with a delay
            // get to run; peek leaves the intent queued for the get that follows.
            ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
            return shadowOf(screen).peekNextStartedActivity() != null;
        });
        return shadowOf(screen).getNextStartedActivity();
    }

    /** The app's dialogs are AppCompat ones (its progress dialog is the platform's). */
    private static AlertDialog dialog() {
        // Keeps only showing AlertDialogs, and reduce((a, b) -> b) takes the last one, the most
        // recently shown; it returns null when none is showing.
        return (AlertDialog) ShadowDialog.getShownDialogs().stream().filter(d -> d instanceof AlertDialog && d.isShowing())
                .reduce((a, b) -> b).orElse(null);
    }

    private static void confirm() {
        dialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Runs the work the click posted, so the dialog's action has taken effect before the
        // caller goes on.
        ShadowLooper.idleMainLooper();
    }

    /** Digitises the card on screen and continues on the success screen; the wallet screen reopened. */
    private static EligibleCardsActivity digitise(EligibleCardsActivity wallet, boolean confirmDefault) throws Exception {
        wallet.findViewById(R.id.enroll_button).performClick();
        // The enrol button first asks for confirmation, and digitisation starts only after the
        // positive button.
        confirm();
        Intent next = started(wallet);
        assertEquals(WalletSuccessActivity.class.getName(), next.getComponent().getClassName());
        WalletSuccessActivity success = AppHost.open(next);
        success.findViewById(R.id.continue_btn).performClick();
        // Callers pass true only for a further card; then the continue click raises a dialog about
        // the default card that has to be confirmed.
        if (confirmDefault) {
            confirm();
        }
        WalletHost.until(() -> success.isFinishing());
        // Handing RESULT_OK and the success screen's result to the wallet makes it start a new
        // wallet screen, which started then picks up.
        shadowOf(wallet).receiveResult(next, Activity.RESULT_OK, shadowOf(success).getResultIntent());
        // The reopened screen is a new instance, and callers keep working with it rather than with
        // the old one.
        EligibleCardsActivity reopened = AppHost.open(started(wallet));
        WalletHost.until(() -> ((ViewPager) reopened.findViewById(R.id.cardViewPager)).getAdapter() != null);
        return reopened;
    }

    @Test
    public void digitisingACardOfEachSchemeAndTheDefaultChoiceOnTheSuccessScreen() throws Exception {
        EligibleCardsActivity wallet = digitise(wallet(), false);
        // After the first digitisation, WALLET_ONBOARDING is "WALLET_DONE" and card-1001 is the
        // default without any dialog.
        assertEquals("WALLET_DONE", PreferenceManager.getDefaultSharedPreferences(wallet).getString("WALLET_ONBOARDING", ""));
        assertEquals("card-1001", MWallet.getCardService().getDefaultCardForPayment().getInstrumentId());
        assertEquals(View.VISIBLE, wallet.findViewById(R.id.digitalized_section).getVisibility());
        assertEquals(View.VISIBLE, wallet.findViewById(R.id.card_header_view).getVisibility());

        // right_nav pages to the next eligible card, card-1002, which the assertions below show as
        // VISA.
        wallet.findViewById(R.id.right_nav).performClick();
        wallet = digitise(wallet, true);
        assertEquals(texts("dw_default_card_success"), ShadowToast.getTextOfLatestToast());
        assertEquals("card-1002", MWallet.getCardService().getDefaultCardForPayment().getInstrumentId());
        assertEquals(2, ((ViewPager) wallet.findViewById(R.id.cardViewPager)).getAdapter().getCount());
        assertTrue(text(wallet, R.id.section_card_name).startsWith("VISA"));
    }

    /**
     * On card control opened from the wallet screen: flips the switch, confirms, and acknowledges the success; the
     * operation handed back, and the wallet screen reloaded.
     */
    private static EligibleCardsActivity control(EligibleCardsActivity wallet, int switchId, String operation) throws Exception {
        wallet.findViewById(R.id.card_control_btn).performClick();
        Intent intent = shadowOf(wallet).getNextStartedActivity();
        CardControlActivity control = AppHost.open(intent);
        control.findViewById(switchId).performClick();
        // The confirmation dialog is remembered so the wait below can tell the success dialog that
        // follows it apart from it.
        AlertDialog asked = dialog();
        confirm();
        WalletHost.until(() -> dialog() != null && dialog() != asked);
        confirm();
        // The operation extra names what was done ("block", "unblock", "default" or "unenroll")
        // and is checked before it is handed to the wallet.
        assertEquals(operation, shadowOf(control).getResultIntent().getStringExtra("operation"));
        shadowOf(wallet).receiveResult(intent, Activity.RESULT_OK, shadowOf(control).getResultIntent());
        EligibleCardsActivity reopened = AppHost.open(started(wallet));
        WalletHost.until(() -> ((ViewPager) reopened.findViewById(R.id.cardViewPager)).getAdapter() != null);
        return reopened;
    }

    /** A card control row that hands back to main: what main is asked to show. */
    private static String handBack(EligibleCardsActivity wallet, int rowId) throws Exception {
        wallet.findViewById(R.id.card_control_btn).performClick();
        Intent intent = shadowOf(wallet).getNextStartedActivity();
        CardControlActivity control = AppHost.open(intent);
        control.findViewById(rowId).performClick();
        shadowOf(wallet).receiveResult(intent, Activity.RESULT_OK, shadowOf(control).getResultIntent());
        // On this result the wallet finishes and starts main; the test passes that intent to the
        // running main through onNewIntent.
        assertTrue(wallet.isFinishing());
        CBQMainActivity main = CBQMainActivity.getInstance();
        main.onNewIntent(shadowOf(wallet).getNextStartedActivity());
        return text(main, R.id.result_text);
    }

    @Test
    public void cardControlSetsDefaultBlocksUnblocksUnenrolsAndHandsTravelPlanAndLimitsBackToMain() throws Exception {
        EligibleCardsActivity wallet = digitise(wallet(), false);
        AppHost.credentials("card-1001");
        wallet.findViewById(R.id.right_nav).performClick();
        wallet = digitise(wallet, true);

        // the default card (Visa, first) can't be blocked
        wallet.findViewById(R.id.card_control_btn).performClick();
        CardControlActivity control = AppHost.open(shadowOf(wallet).getNextStartedActivity());
        control.findViewById(R.id.blockCardSwitch).performClick();
        assertEquals(texts("dw_block_default_error_msg"), message(dialog()));
        dialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        ShadowLooper.idleMainLooper();
        // Cancelling the error leaves the switch unchecked and card-1002 still Active.
        assertFalse(((Switch) control.findViewById(R.id.blockCardSwitch)).isChecked());
        assertEquals(WalletCardStatus.Active, McHost.card("card-1002").getCardStatus());

        // Pages to card-1001, the Mastercard that is not the default, which can be blocked.
        wallet.findViewById(R.id.right_nav).performClick();
        wallet = control(wallet, R.id.blockCardSwitch, "block");
        assertEquals(WalletCardStatus.Blocked, McHost.card("card-1001").getCardStatus());
        // After the reload the pager is still on the blocked card.
        assertTrue(text(wallet, R.id.section_card_name).startsWith("MASTERCARD"));
        wallet = control(wallet, R.id.blockCardSwitch, "unblock");
        assertEquals(WalletCardStatus.Active, McHost.card("card-1001").getCardStatus());
        // the page carries over one reload only: back on the default card
        assertTrue(text(wallet, R.id.section_card_name).startsWith("VISA"));
        wallet.findViewById(R.id.right_nav).performClick();
        // Making card-1001 the default is what allows card-1002 to be unenrolled next; McHost then
        // no longer knows it.
        wallet = control(wallet, R.id.defaultCardSwitch, "default");
        assertEquals("card-1001", MWallet.getCardService().getDefaultCardForPayment().getInstrumentId());
        wallet.findViewById(R.id.right_nav).performClick();
        wallet = control(wallet, R.id.enrollCardSwitch, "unenroll");
        assertNull(McHost.card("card-1002"));

        // The row hands back "goToAddOnCardLimit debit " followed by the masked PAN of the
        // remaining card.
        assertEquals("goToAddOnCardLimit debit " + McHost.card("card-1001").getMaskedPan(), handBack(wallet, R.id.goToAddOnCardLimitAction));
        // handBack finished the wallet, so a new wallet screen is opened for the second row.
        wallet = AppHost.open(new Intent(wallet, EligibleCardsActivity.class));
        assertEquals("goToWalletTravelPlan", handBack(wallet, R.id.setTravelPlanAction));
    }

    private static String message(AlertDialog dialog) {
        // android.R.id.message is the platform id of the AlertDialog's message view.
        return ((TextView) dialog.findViewById(android.R.id.message)).getText().toString();
    }

    @Test
    public void payingOnTheCountdownScreenEndsOnTheSdksEventsAndOutsideModeShowsOnlyEnrolledCards() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        EligibleCardsActivity wallet = digitise(wallet(), false);
        AppHost.credentials("card-1001");
        // the default card pays by a plain tap, but not while the wallet screen is in front
        assertEquals("6A82", McPaymentTest.tap(Robolectric.setupService(HCEService.class)));
        InstrumentationRegistry.getInstrumentation().callActivityOnPause(wallet);
        assertTrue(McPaymentTest.tap(Robolectric.setupService(HCEService.class)).endsWith("9000"));
        InstrumentationRegistry.getInstrumentation().callActivityOnResume(wallet);
        AppHost.credentials("card-1001");

        ShadowNfcAdapter nfc = shadowOf(NfcAdapter.getDefaultAdapter(app));
        // With NFC off, pay now shows the dw_nfc_error dialog.
        nfc.setEnabled(false);
        wallet.findViewById(R.id.paynow).performClick();
        assertEquals(texts("dw_nfc_error"), message(dialog()));
        dialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        nfc.setEnabled(true);
        wallet.findViewById(R.id.paynow).performClick();
        // With NFC on but the app not the default payment service, the dialog confirmed here opens
        // the system's NFC payment settings.
        assertEquals(texts("dw_cbq_hce"), message(dialog()));
        confirm();
        assertEquals(Settings.ACTION_NFC_PAYMENT_SETTINGS, shadowOf(wallet).getNextStartedActivity().getAction());

        // the user makes the app the default payment app (on a device with host card emulation)
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_NFC_HOST_CARD_EMULATION, true);
        // A null proxy stands in for the card emulation service held in NfcAdapter's static field,
        // so CardEmulation can be used; the shadow then reports HCEService as the default for
        // payment.
        ReflectionHelpers.setStaticField(NfcAdapter.class, "sCardEmulationService",
                ReflectionHelpers.createNullProxy(Class.forName("android.nfc.INfcCardEmulation")));
        ShadowCardEmulation.setDefaultServiceForCategory(new ComponentName(app, HCEService.class), CardEmulation.CATEGORY_PAYMENT);
        PaymentActivity payment = pay(wallet);
        // The countdown screen's progress bar has a maximum of 60.
        assertEquals(60, ((ProgressBar) payment.findViewById(R.id.paymentProgressBar)).getMax());
        McPaymentTest.tap(Robolectric.setupService(HCEService.class));
        WalletHost.until(() -> text(payment, R.id.txtPaymentStatus).equals(app.getString(R.string.payment_success)));
        // Advances two seconds so the finish that follows the success message runs.
        ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS);
        assertTrue(payment.isFinishing());
        AppHost.credentials("card-1001");

        // signed out, main's wallet button: the enrolled card only, to pay; the other buttons ask to sign in
        CBQMainActivity.getInstance().findViewById(R.id.logout_main_button).performClick();
        CBQMainActivity.getInstance().findViewById(R.id.wallet_button).performClick();
        EligibleCardsActivity outside = AppHost.open(shadowOf(CBQMainActivity.getInstance()).getNextStartedActivity());
        WalletHost.until(() -> ((ViewPager) outside.findViewById(R.id.cardViewPager)).getAdapter() != null);
        // Only card-1001 has been digitised, so outside mode's pager holds exactly one card.
        assertEquals(1, ((ViewPager) outside.findViewById(R.id.cardViewPager)).getAdapter().getCount());
        PaymentActivity cancelled = pay(outside);
        cancelled.findViewById(R.id.cancel_payment).performClick();
        // Cancelling asks for confirmation first; once confirmed, the status turns to
        // payment_failed.
        assertEquals(texts("dw_confirm_cancel_payment_message"), message(dialog()));
        confirm();
        WalletHost.until(() -> text(cancelled, R.id.txtPaymentStatus).equals(app.getString(R.string.payment_failed)));
        outside.findViewById(R.id.transaction_btn).performClick();
        // In outside mode, transactions need a sign-in, and confirming that dialog finishes the
        // wallet screen.
        assertEquals(texts("dw_authorize_login"), message(dialog()));
        confirm();
        assertTrue(outside.isFinishing());
    }

    /** Pay on the wallet screen: the countdown screen the SDK's start leads to. */
    private static PaymentActivity pay(EligibleCardsActivity wallet) throws Exception {
        wallet.findViewById(R.id.paynow).performClick();
        Intent countdown = started(wallet);
        assertEquals(PaymentActivity.class.getName(), countdown.getComponent().getClassName());
        return AppHost.open(countdown);
    }

    @Test
    public void theCurrentCardsTransactionsOfTheLastThreeMonthsAndARowsDetail() throws Exception {
        SimpleDateFormat format = new SimpleDateFormat("yyyy/MM/dd HH:mm");
        Calendar today = Calendar.getInstance();
        Calendar older = Calendar.getInstance();
        // Four months back lies outside the three months the test name refers to, so "Old Shop"
        // must not be listed.
        older.add(Calendar.MONTH, -4);
        // The wallet server's stored array for card-1001 is changed in place before wallet() runs,
        // so both rows are served when the transactions load.
        JSONArray held = AppHost.wallet.getUser(AppHost.USER).getJSONObject("transactions").getJSONArray("card-1001");
        held.put(new JSONObject().put("merchantInfo", "Fresh Market").put("amount", "12.50").put("currency", "EUR")
                .put("transactionDate", format.format(today.getTime())));
        held.put(new JSONObject().put("merchantInfo", "Old Shop").put("amount", "3.00").put("currency", "EUR")
                .put("transactionDate", format.format(older.getTime())));

        EligibleCardsActivity wallet = digitise(wallet(), false);
        wallet.findViewById(R.id.address_btn).performClick();
        // The address button opens AddressManageActivity; it is only checked and never opened.
        assertEquals(AddressManageActivity.class.getName(), shadowOf(wallet).getNextStartedActivity().getComponent().getClassName());
        wallet.findViewById(R.id.transaction_btn).performClick();
        TransactionActivity transactions = AppHost.open(shadowOf(wallet).getNextStartedActivity());
        RecyclerView rows = transactions.findViewById(R.id.transaction_list);
        // The rows arrive asynchronously, and the list is read once at least one child is
        // attached.
        WalletHost.until(() -> rows.getChildCount() > 0);
        List<String> merchants = new ArrayList<>();
        for (int i = 0; i < rows.getChildCount(); i++) {
            merchants.add(((TextView) rows.getChildAt(i).findViewById(R.id.transaction_merchant)).getText().toString());
        }
        // The newest row comes first.
        assertEquals("Fresh Market", merchants.get(0));
        assertFalse(merchants.contains("Old Shop"));

        TransactionDetailActivity detail = (TransactionDetailActivity) Launcher.firstRow(transactions, R.id.transaction_list);
        // On the detail screen the checkout_amount view holds the merchant and checkout_card holds
        // the amount and currency.
        assertEquals("Fresh Market", text(detail, R.id.checkout_amount));
        assertEquals("12.50 EUR", text(detail, R.id.checkout_card));
        // The date is shown as dd-MMM yyyy in the default locale.
        assertEquals(new SimpleDateFormat("dd-MMM yyyy").format(today.getTime()), text(detail, R.id.checkout_date));
    }

    @Test
    public void eligibleCardsBehindShowMoreThenSwipeAndTheCreditCardsBalance() throws Exception {
        // outside mode with nothing enrolled: the empty section
        CBQMainActivity main = AppHost.startMain();
        main.findViewById(R.id.wallet_button).performClick();
        EligibleCardsActivity outside = AppHost.open(shadowOf(main).getNextStartedActivity());
        // With nothing enrolled, outside mode shows the empty section once loading ends.
        WalletHost.until(() -> outside.findViewById(R.id.emptySection).getVisibility() == View.VISIBLE);

        EligibleCardsActivity wallet = wallet();
        // A signed-in wallet with nothing enrolled shows the onboarding steps.
        assertEquals(View.VISIBLE, wallet.findViewById(R.id.card_step_view).getVisibility());
        // nothing enrolled yet: the first eligible card only, behind "show more"
        assertEquals(View.VISIBLE, wallet.findViewById(R.id.button_show_more).getVisibility());
        assertEquals(View.VISIBLE, wallet.findViewById(R.id.enroll_section).getVisibility());
        assertTrue(text(wallet, R.id.section_card_name), text(wallet, R.id.section_card_name).startsWith("MASTERCARD"));
        wallet.findViewById(R.id.button_show_more).performClick();
        wallet.findViewById(R.id.right_nav).performClick();
        assertTrue(text(wallet, R.id.section_card_name).startsWith("VISA"));
        // The server manager's current wallet card follows the pager page, here card-1002.
        assertEquals("card-1002", CBQServerManager.getInstance(wallet).getCurrentWalletCard().getInstrumentId());

        // the credit card's balance from the bank server, then hidden again
        AppHost.bank.setCardBalance(AppHost.USER, "iss-1002", "EUR", 1234.5);
        wallet.findViewById(R.id.balance_point).performClick();
        WalletHost.until(() -> wallet.findViewById(R.id.balance_section).getVisibility() == View.VISIBLE);
        assertEquals("EUR 1,234.50", text(wallet, R.id.balance_amount));
        wallet.findViewById(R.id.balance_hide).performClick();
        assertEquals(View.GONE, wallet.findViewById(R.id.balance_section).getVisibility());

        // the bank server out of reach: the app's own message
        AppHost.bank.stop();
        try {
            wallet.findViewById(R.id.balance_point).performClick();
            WalletHost.until(() -> ShadowToast.getTextOfLatestToast() != null);
            assertEquals(texts("dw_balance_error"), ShadowToast.getTextOfLatestToast());
            assertEquals(View.GONE, wallet.findViewById(R.id.balance_section).getVisibility());
        } finally {
            AppHost.bank = BankServer.start();
            System.setProperty(BankServer.MODE_URL_PROPERTY, AppHost.bank.modeUrl());
        }

        // the wallet server no longer knows the wallet: digitising ends on the app's message
        Map<String, JSONObject> wallets = new HashMap<>(AppHost.wallet.wallets());
        AppHost.wallet.wallets().clear();
        String failed = texts("dw_enroll_failed");
        wallet.findViewById(R.id.enroll_button).performClick();
        confirm();
        WalletHost.until(() -> failed.equals(ShadowToast.getTextOfLatestToast()));
        // The failed digitisation opens no success screen.
        assertNull(shadowOf(wallet).getNextStartedActivity());
        AppHost.wallet.wallets().putAll(wallets);
    }
}
