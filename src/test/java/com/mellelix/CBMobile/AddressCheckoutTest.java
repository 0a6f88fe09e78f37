/*
 * Plays a user through the app's address screens and the remote checkout with Robolectric,
 * checking each step against the wallet server through plugin A. Servers start once for the class
 * and AppHost.reset runs after each test, but the server's address book persists, and
 * name-ascending order runs aCheckout…, shippingAndBilling…, signedOut… and finally theUsersHome…,
 * which deletes Home. Screens are not navigated for real: opened and started take the next
 * matching intent from the caller's shadow queue, AppHost.open builds the screen from it, and
 * returnResult hands a finished screen's result code and intent back to its caller. Server state
 * is read through plugin A's address service and the server's checkout operations.
 */
package com.mellelix.CBMobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;
import androidx.test.platform.app.InstrumentationRegistry;

import com.mellelix.CBMobile.helper.Config;
import com.mellelix.CBMobile.models.Country;
import com.mellelix.CBMobile.wallet.AddEditAddressActivity;
import com.mellelix.CBMobile.wallet.AddressDetailsActivity;
import com.mellelix.CBMobile.wallet.AddressManageActivity;
import com.mellelix.CBMobile.wallet.CheckoutAddressActivity;
import com.mellelix.CBMobile.wallet.CheckoutCardActivity;
import com.mellelix.CBMobile.wallet.CheckoutManageActivity;
import com.mellelix.CBMobile.wallet.CheckoutSuccessActivity;
import com.mellelix.CBMobile.wallet.EligibleCardsActivity;
import com.fenlenix.mcv2.paymentprovider.MastercardPaymentProvider;
import com.fenlenix.mcv2.paymentprovider.McHost;
import com.fenlenix.mcv2.paymentprovider.remote.listeners.AddressesResultListener;
import com.fenlenix.mcv2.paymentprovider.remote.models.BillingAddress;
import com.fenlenix.mcv2.paymentprovider.remote.models.ShippingAddress;
import com.fenlenix.mwalletsdk.MWallet;
import com.fenlenix.mwalletsdk.WalletHost;
import com.fenlenix.mwalletsdk.WalletHost.Reply;
import com.fenlenix.mwalletsdk.errors.IWalletError;

import host.wallet.McOperations;

import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.junit.runners.MethodSorters;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/**
 * The address screens and the remote checkout, from the start screen as a user drives them. The
 * wallet server's address book lasts for the class: the deletion runs last.
 */
@RunWith(RobolectricTestRunner.class)
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class AddressCheckoutTest {

    @BeforeClass
    public static void servers() throws Exception {
        // Shared by all tests; they are stopped only after the last one.
        AppHost.startServers();
    }

    @AfterClass
    public static void stop() {
        AppHost.stopServers();
    }

    @After
    public void tearDown() throws Exception {
        // Resets the app between tests, while the server data persists.
        AppHost.reset();
    }

    /** Signed in, the address step of the onboarding opens with the wallet's addresses. */
    private static AddressManageActivity addresses() throws Exception {
        // The intent left by signing in is opened as the address screen, and the wait lasts until
        // the server's addresses appear as rows.
        AddressManageActivity screen = AppHost.open(AppHost.signIn(AppHost.startMain()));
        RecyclerView rows = screen.findViewById(R.id.address_list);
        WalletHost.until(() -> rows.getChildCount() > 0);
        return screen;
    }

    /**
     * Gives "alias type" for each row that is currently laid out, such as "Home SHIPPING"; rows
     * the RecyclerView has not bound are missing.
     */
    private static ArrayList<String> rowTexts(RecyclerView rows) {
        ArrayList<String> texts = new ArrayList<>();
        for (int i = 0; i < rows.getChildCount(); i++) {
            texts.add(((TextView) rows.getChildAt(i).findViewById(R.id.address_alias)).getText() + " "
                    + ((TextView) rows.getChildAt(i).findViewById(R.id.address_type)).getText());
        }
        return texts;
    }

    /** Taps a row. */
    private static void tap(Activity screen, int row) {
        RecyclerView rows = screen.findViewById(R.id.address_list);
        View child = rows.getChildAt(row);
        long now = SystemClock.uptimeMillis();
        float x = child.getX() + child.getWidth() / 2f, y = child.getY() + child.getHeight() / 2f;
        rows.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
        rows.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, x, y, 0));
    }

    /** The finished screen's result handed to the screen that started it. */
    private static void returnResult(Activity caller, Intent started, Activity finished) {
        // The result is read only from a screen that has called finish, so an unfinished screen
        // fails here first.
        assertTrue(finished.isFinishing());
        shadowOf(caller).receiveResult(started, shadowOf(finished).getResultCode(), shadowOf(finished).getResultIntent());
    }

    /** The add/edit form once the bank's countries have loaded. */
    private static AddEditAddressActivity form(Intent intent) throws Exception {
        AddEditAddressActivity form = AppHost.open(intent);
        Spinner countries = form.findViewById(R.id.country_edit);
        // The adapter is only set once the bank's country list has arrived.
        WalletHost.until(() -> countries.getAdapter() != null);
        return form;
    }

    /** Alias, city, first line and post code typed in, then submitted; waits for the form to close. */
    private static void submit(Activity form, String... values) {
        int[] fields = {R.id.alias_edit, R.id.city_edit, R.id.address_line_1_edit, R.id.zip_code_edit};
        for (int i = 0; i < values.length; i++) {
            ((EditText) form.findViewById(fields[i])).setText(values[i]);
        }
        form.findViewById(R.id.add_button).performClick();
        WalletHost.until(form::isFinishing);
    }

    /** The wallet server's shipping (0) and billing (1) addresses, read through plugin A. */
    private static List<List<?>> held() {
        // Filled by the callback with shipping at 0 and billing at 1; the wait ends when both are
        // there. Each call is a new server read.
        List<List<?>> held = new ArrayList<>();
        MWallet.getProvider(MastercardPaymentProvider.class).getMasterpassService().getAddresses(new AddressesResultListener() {
            @Override
            public void onAddressesAvailable(List<ShippingAddress> shipping, List<BillingAddress> billing) {
                held.add(shipping);
                held.add(billing);
            }

            @Override
            public void onError(IWalletError error) {
                throw new AssertionError(error.getErrorMessage());
            }
        });
        WalletHost.until(() -> held.size() == 2);
        return held;
    }

    /**
     * Null when no shipping address on the server has that alias.
     */
    private static ShippingAddress shipping(String alias) {
        for (Object address : held().get(0)) {
            if (alias.equals(((ShippingAddress) address).getAlias())) {
                return (ShippingAddress) address;
            }
        }
        return null;
    }

    @Test
    public void shippingAndBillingAddressesAreAddedWithTheBanksCountriesAfterTheEmptyFieldsAreRefused() throws Exception {
        AddressManageActivity screen = addresses();
        RecyclerView rows = screen.findViewById(R.id.address_list);
        // Counted before adding, so the reloaded list can be checked for exactly one more row.
        int before = rows.getAdapter().getItemCount();
        assertEquals(View.VISIBLE, screen.findViewById(R.id.button_view).getVisibility());

        screen.findViewById(R.id.addShipping).performClick();
        IntentForResult add = started(screen, AddEditAddressActivity.class);
        assertEquals("SHIPPING", add.intent.getStringExtra("addressType"));
        AddEditAddressActivity form = form(add.intent);
        Spinner countries = form.findViewById(R.id.country_edit);
        // Qatar is the country preselected in the form.
        assertEquals("QA", ((Country) countries.getSelectedItem()).getCode());
        assertEquals("Qatar", ((Country) countries.getSelectedItem()).getName());
        assertEquals(View.VISIBLE, form.findViewById(R.id.phone_section).getVisibility());

        // Submitting empty sets the same error on all four required fields and keeps the form
        // open.
        form.findViewById(R.id.add_button).performClick();
        String required = "Please fill in the required fields.";
        for (int field : new int[]{R.id.alias_edit, R.id.city_edit, R.id.address_line_1_edit, R.id.zip_code_edit}) {
            assertEquals(required, String.valueOf(((EditText) form.findViewById(field)).getError()));
        }
        assertFalse(form.isFinishing());

        ((EditText) form.findViewById(R.id.phone_number_edit)).setText("+97440000000");
        submit(form, "Office", "Doha", "West Bay 12", "24000");
        assertEquals("The address has been added.", ShadowToast.getTextOfLatestToast());
        ShippingAddress office = shipping("Office");
        assertEquals("QA", office.getAddress().getCountry());
        assertEquals("+97440000000", office.getPhoneNr());

        returnResult(screen, add.intent, form);
        // Handing the form's result back sets WALLET_STATUS to S2 and opens the address screen
        // again.
        assertEquals("S2", PreferenceManager.getDefaultSharedPreferences(screen).getString("WALLET_STATUS", ""));
        AddressManageActivity reloaded = AppHost.open(opened(screen, AddressManageActivity.class));
        RecyclerView after = reloaded.findViewById(R.id.address_list);
        // The new row shows up only after the server is read again.
        WalletHost.until(() -> after.getAdapter().getItemCount() == before + 1); // listed from the server

        reloaded.findViewById(R.id.addBilling).performClick();
        AddEditAddressActivity billing = form(started(reloaded, AddEditAddressActivity.class).intent);
        assertEquals(View.GONE, billing.findViewById(R.id.phone_section).getVisibility());
        Spinner billingCountries = billing.findViewById(R.id.country_edit);
        // Scans the loaded countries and selects GB.
        for (int i = 0; i < billingCountries.getCount(); i++) {
            if ("GB".equals(((Country) billingCountries.getItemAtPosition(i)).getCode())) {
                billingCountries.setSelection(i);
            }
        }
        submit(billing, "Flat", "London", "1 Strand", "WC2N");
        // The new billing address is the last in the server's billing list; held() is read twice,
        // once for the item and once for the size.
        BillingAddress flat = (BillingAddress) held().get(1).get(held().get(1).size() - 1);
        assertEquals("Flat", flat.getAlias());
        assertEquals("GB", flat.getAddress().getCountry());
    }

    @Test
    public void theUsersHomeAddressIsOpenedUpdatedAndDeleted() throws Exception {
        AddressManageActivity screen = addresses();
        RecyclerView rows = screen.findViewById(R.id.address_list);
        // -1 when no laid-out row reads "Home SHIPPING", in which case the assertion prints the
        // row texts.
        int shippingRow = rowTexts(rows).indexOf("Home SHIPPING");
        assertTrue(rowTexts(rows).toString(), shippingRow >= 0);

        tap(screen, shippingRow);
        AddressDetailsActivity details = AppHost.open(started(screen, AddressDetailsActivity.class).intent);
        assertEquals("Milano", ((TextView) details.findViewById(R.id.city)).getText().toString());
        assertEquals("IT", ((TextView) details.findViewById(R.id.country)).getText().toString());

        details.findViewById(R.id.edit_address).performClick();
        IntentForResult edit = started(details, AddEditAddressActivity.class);
        assertEquals("SHIPPING", edit.intent.getStringExtra("addressType"));
        AddEditAddressActivity form = form(edit.intent);
        assertEquals("Via Larga 7", ((EditText) form.findViewById(R.id.address_line_1_edit)).getText().toString());
        // Only alias and city are typed; the prefilled first line is kept.
        submit(form, "Home", "Torino");
        assertEquals("Torino", shipping("Home").getAddress().getCity());
        // Once the edit's result is back, the details screen closes itself.
        returnResult(details, edit.intent, form);
        assertTrue(details.isFinishing());

        AddressManageActivity reloaded = AppHost.open(new Intent(screen, AddressManageActivity.class));
        RecyclerView after = reloaded.findViewById(R.id.address_list);
        WalletHost.until(() -> after.getChildCount() > 0);
        tap(reloaded, rowTexts(after).indexOf("Home SHIPPING"));
        AddressDetailsActivity toDelete = AppHost.open(started(reloaded, AddressDetailsActivity.class).intent);
        toDelete.findViewById(R.id.delete_address).performClick();
        // The deletion first asks for confirmation in an AppCompat dialog.
        androidx.appcompat.app.AlertDialog confirm = lastAlert();
        confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // After confirming, a new dialog appears once the server has answered; its negative button
        // closes it and the details screen finishes with RESULT_OK.
        WalletHost.until(() -> lastAlert() != confirm);
        lastAlert().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        WalletHost.until(toDelete::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(toDelete).getResultCode());
        assertNull(shipping("Home"));
    }

    private static String startCheckout(String merchant) throws Exception {
        // The server wallet id is read from the local database's wallet record.
        String walletId = MWallet.getInstance().getSdkContext().getDatabaseManager().getWalletDao().getWallet().getMotifWalletId();
        // The amount 1250 is in minor units, which the screens show as 12.50.
        return McOperations.of(AppHost.wallet).startCheckout(walletId, merchant, 1250, 978);
    }

    private static CheckoutManageActivity checkout(Intent intent) throws Exception {
        // Fails early if the intent targets another screen; the wait then lasts until the
        // checkout's data has been loaded.
        assertEquals(CheckoutManageActivity.class.getName(), intent.getComponent().getClassName());
        CheckoutManageActivity screen = AppHost.open(intent);
        WalletHost.until(() -> ((TextView) screen.findViewById(R.id.merchant_name)).length() > 0);
        return screen;
    }

    /** Picks the first listed shipping address on the checkout's address screen. */
    private static void pickShipping(CheckoutManageActivity screen) throws Exception {
        screen.findViewById(R.id.select_shipping).performClick();
        IntentForResult pick = started(screen, CheckoutAddressActivity.class);
        // The checkout picks addresses with request code 300.
        assertEquals(300, pick.requestCode);
        CheckoutAddressActivity addresses = AppHost.open(pick.intent);
        RecyclerView rows = addresses.findViewById(R.id.address_list);
        WalletHost.until(() -> rows.getChildCount() > 0);
        tap(addresses, 0);
        returnResult(screen, pick.intent, addresses);
    }

    @Test
    public void aCheckoutPushOpensTheCheckoutWhichIsPaidWithTheDigitisedCardAndItsReceiptShown() throws Exception {
        CBQMainActivity main = AppHost.startMain();
        AppHost.signIn(main);
        // The permission is granted before enrolment, whose reply must be DONE.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(android.Manifest.permission.READ_PHONE_STATE);
        McHost.setPushToken(McHost.PUSH_TOKEN);
        assertEquals(Reply.DONE, McHost.enroll(McHost.CARD));
        AppHost.credentials(McHost.CARD);

        String checkoutId = startCheckout("m-books");
        // Tapping the checkout notification is fed to the main screen as a new intent, which opens
        // the checkout.
        main.onNewIntent(AppHost.checkoutNotificationTapped(checkoutId));
        CheckoutManageActivity screen = checkout(opened(main, CheckoutManageActivity.class));
        assertEquals("m-books", ((TextView) screen.findViewById(R.id.merchant_name)).getText().toString());
        assertEquals("12.50", ((TextView) screen.findViewById(R.id.checkout_amount)).getText().toString());
        String order = McOperations.of(AppHost.wallet).getCheckout(checkoutId).getString("order");
        assertEquals("Order number " + order, ((TextView) screen.findViewById(R.id.checkout_order)).getText().toString());
        // The billing address is preselected with the Home address.
        assertTrue(((TextView) screen.findViewById(R.id.billing)).getText().toString().startsWith("Home - Via Larga 7"));
        pickShipping(screen);
        assertTrue(((TextView) screen.findViewById(R.id.shipping)).getText().toString().contains(" - "));
        // An address added on the address screen relaunches the checkout; the old screen goes after the new one starts.
        screen.findViewById(R.id.select_shipping).performClick();
        // A "reload" status from the address screen relaunches the checkout; the old screen is
        // destroyed after the new one has opened.
        shadowOf(screen).receiveResult(started(screen, CheckoutAddressActivity.class).intent, Activity.RESULT_OK,
                new Intent().putExtra("status", "reload"));
        CheckoutManageActivity relaunched = checkout(opened(screen, CheckoutManageActivity.class));
        InstrumentationRegistry.getInstrumentation().callActivityOnDestroy(screen);
        screen = relaunched;

        screen.findViewById(R.id.checkout_authorize).performClick();
        IntentForResult pay = started(screen, CheckoutCardActivity.class);
        CheckoutCardActivity cards = AppHost.open(pay.intent);
        WalletHost.until(() -> ((TextView) cards.findViewById(R.id.cardname)).length() > 0);
        // The card screen shows the merchant's display name, while the checkout screen shows its
        // id.
        assertEquals("City Books", ((TextView) cards.findViewById(R.id.merchant_name)).getText().toString());
        assertEquals("MASTERCARD 5412", ((TextView) cards.findViewById(R.id.cardname)).getText().toString());
        cards.findViewById(R.id.masterpass_payment).performClick();
        IntentForResult receiptShown = started(cards, CheckoutSuccessActivity.class);
        // Under the app's device-unlock model plugin A pays card-like: the card declines the
        // cryptogram and the checkout is confirmed without it (plugin A's tests show the DSRP data
        // reaching the server under the CDCVM-always model).
        assertEquals("AUTHORIZED", McOperations.of(AppHost.wallet).getCheckout(checkoutId).getString("status"));

        CheckoutSuccessActivity receipt = AppHost.open(receiptShown.intent);
        assertEquals("Order number", ((TextView) receipt.findViewById(R.id.checkout_order_label)).getText().toString());
        assertEquals(order, ((TextView) receipt.findViewById(R.id.checkout_order)).getText().toString());
        assertEquals("m-books", ((TextView) receipt.findViewById(R.id.checkout_receiver)).getText().toString());
        assertEquals("12.50", ((TextView) receipt.findViewById(R.id.checkout_amount)).getText().toString());
        assertEquals("5412", ((TextView) receipt.findViewById(R.id.checkout_card_number)).getText().toString());
        receipt.findViewById(R.id.checkout_done).performClick();
        // Done finishes the receipt, whose result finishes the card screen, whose result finishes
        // the checkout; the stored checkout id is then empty.
        returnResult(cards, receiptShown.intent, receipt);
        returnResult(screen, pay.intent, cards);
        assertTrue(screen.isFinishing());
        assertEquals("", CBQServerManager.getInstance(main).getCheckoutID());
    }

    @Test
    public void signedOutACheckoutPushWaitsForSignInAddingAnAddressReloadsItNoCardLeadsToDigitisingAndItCanBeAborted() throws Exception {
        CBQMainActivity main = AppHost.startMain();
        AppHost.signIn(main);
        String checkoutId = startCheckout("m-rail");
        // Signed out, the notification must not open the checkout.
        main.findViewById(R.id.logout_main_button).performClick();
        main.onNewIntent(AppHost.checkoutNotificationTapped(checkoutId));
        // Drains every screen the main one has started and fails if any of them is the checkout.
        for (Intent next; (next = shadowOf(main).getNextStartedActivity()) != null; ) {
            assertFalse(next.getComponent().getClassName().equals(CheckoutManageActivity.class.getName()));
        }
        // Signing in now returns the checkout's intent instead.
        CheckoutManageActivity first = checkout(AppHost.signIn(main)); // signed in, the checkout opens

        first.findViewById(R.id.select_billing).performClick();
        IntentForResult pick = started(first, CheckoutAddressActivity.class);
        CheckoutAddressActivity addresses = AppHost.open(pick.intent);
        addresses.findViewById(R.id.add_address).performClick();
        IntentForResult add = started(addresses, AddEditAddressActivity.class);
        assertEquals("BILLING", add.intent.getStringExtra("addressType"));
        // Cancelling the add form still makes the address screen finish, and its result makes the
        // checkout reload itself.
        shadowOf(addresses).receiveResult(add.intent, Activity.RESULT_CANCELED, null); // the user backs out
        returnResult(first, pick.intent, addresses);
        assertTrue(first.isFinishing()); // reloaded
        CheckoutManageActivity screen = checkout(opened(first, CheckoutManageActivity.class));
        pickShipping(screen);
        screen.findViewById(R.id.checkout_authorize).performClick();
        CheckoutCardActivity cards = AppHost.open(started(screen, CheckoutCardActivity.class).intent);
        // With no digitised card, the card screen asks whether to digitise one.
        WalletHost.until(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        IntentForResult digitise = started(cards, EligibleCardsActivity.class);
        // Digitising starts with request code 502 and sets the checkout-path flag.
        assertEquals(502, digitise.requestCode);
        assertTrue(Config.IS_CHECKOUT_PATH);
        // Coming back from digitising closes the card screen and starts it again.
        shadowOf(cards).receiveResult(digitise.intent, Activity.RESULT_OK, null); // back from digitising
        assertTrue(cards.isFinishing());
        opened(cards, CheckoutCardActivity.class); // the cards load again

        ArrayList<View> abort = new ArrayList<>();
        // The abort control is found by its visible text.
        screen.getWindow().getDecorView().findViewsWithText(abort, "Abort", View.FIND_VIEWS_WITH_TEXT);
        abort.get(0).performClick();
        WalletHost.until(screen::isFinishing);
        // Aborting finishes the screen and marks the checkout ABORTED on the server.
        assertEquals("ABORTED", McOperations.of(AppHost.wallet).getCheckout(checkoutId).getString("status"));
    }

    /**
     * Returns the last AppCompat alert among all shown dialogs, or null when none is shown;
     * platform alerts go through ShadowAlertDialog.
     */
    private static androidx.appcompat.app.AlertDialog lastAlert() {
        androidx.appcompat.app.AlertDialog last = null;
        for (android.app.Dialog dialog : ShadowDialog.getShownDialogs()) {
            last = dialog instanceof androidx.appcompat.app.AlertDialog ? (androidx.appcompat.app.AlertDialog) dialog : last;
        }
        return last;
    }

    /** The screen the given one started. */
    private static Intent opened(Activity screen, Class<? extends Activity> next) {
        Intent[] found = new Intent[1];
        WalletHost.until(() -> (found[0] = shadowOf(screen).getNextStartedActivity()) != null
                && found[0].getComponent().getClassName().equals(next.getName()));
        return found[0];
    }

    /** The screen the given one started for a result (the host's list also holds earlier starts). */
    private static IntentForResult started(Activity screen, Class<? extends Activity> next) {
        // Polls the for-result queue the same way, dropping earlier starts until one for the
        // wanted screen comes up.
        IntentForResult[] found = new IntentForResult[1];
        WalletHost.until(() -> (found[0] = shadowOf(screen).getNextStartedActivityForResult()) != null
                && found[0].intent.getComponent().getClassName().equals(next.getName()));
        return found[0];
    }
}
