package com.mellelix.CBMobile;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import com.mellelix.CBMobile.wallet.AddressManageActivity;
import com.mellelix.CBMobile.wallet.EligibleCardsActivity;
import com.mellelix.CBMobile.wallet.PaymentActivity;
import com.mellelix.CBMobile.wallet.TransactionActivity;
import com.fenlenix.mcv2.paymentprovider.McHost;
import com.fenlenix.mwalletsdk.MWallet;
import com.fenlenix.mwalletsdk.WalletHost;

import host.wallet.McOperations;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

/**
 * Starts the program under Robolectric: the stand-in servers, the real CBQApplication, and its
 * start screen (CBQMainActivity), or the named screen reached from it after sign-in; prints the
 * texts on screen and writes a PNG. Not part of the suite (surefire's default includes skip it):
 *   mvn -q test -Dtest=Launcher [-Dscreen=ActivityName] [-Doutside=true] [-Dpng=target/screens/x.png]
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Launcher {

    @BeforeClass
    public static void servers() throws Exception {
        AppHost.startServers();
    }

    @AfterClass
    public static void stop() {
        AppHost.stopServers();
    }

    @Test
    public void launch() throws Exception {
        System.out.println("application: " + RuntimeEnvironment.getApplication().getClass().getName()
                + ", wallet SDK " + (MWallet.getInstance() != null ? "started" : "not started"));
        CBQMainActivity main = AppHost.startMain();
        Activity shown = main;
        String screen = System.getProperty("screen", "");
        if (Boolean.getBoolean("outside")) {
            // the wallet without sign-in: enrolled cards only, to pay
            main.findViewById(R.id.wallet_button).performClick();
            shown = wallet(shadowOf(main).getNextStartedActivity());
        } else if (screen.endsWith("MaintananceActivity")) {
            // a session the wallet server doesn't know: the wallet can't start
            shown = AppHost.open(AppHost.signIn(main, "sid-unknown"));
        } else if (!screen.isEmpty() && !screen.endsWith("CBQMainActivity")) {
            shown = openSignedIn(main, screen);
        }
        shadowOf(Looper.getMainLooper()).idle();
        View root = shown.getWindow().getDecorView().getRootView();
        System.out.println("screen: " + shown.getClass().getName());
        List<String> texts = new ArrayList<>();
        AppHost.collectTexts(root, texts);
        for (String text : texts) {
            System.out.println("  " + text);
        }
        File png = new File(System.getProperty("png", "target/screens/" + shown.getClass().getSimpleName() + ".png"));
        AppHost.writePng(root, png);
        System.out.println("png: " + png.getAbsolutePath());
    }

    /**
     * Signed in, main opens the wallet; the wallet screen picks the current card. The named screen
     * is then reached as a user reaches it: main's buttons for the AR screens, a card digitised for
     * the screens of an enrolled card, a merchant's checkout pushed for the checkout screens, a list's
     * first row for a detail screen; others are opened over the wallet as the screen before does.
     */
    private Activity openSignedIn(CBQMainActivity main, String screen) throws Exception {
        AppHost.open(AppHost.signIn(main));
        // the push tokens, as the push token job hands them on (FCM issues none here)
        main.pushTokenReceived("PUSH", "fcm-app-token");
        main.pushTokenReceived("MASTERCARD", "fcm-mc-token");
        int button = screen.equals("ARActivity") ? R.id.ar_scan_button : screen.equals("LocationARActivity") ? R.id.ar_location_button
                : screen.equals("LocationShowOffersActivity") ? R.id.ar_offers_button : 0;
        if (button != 0) {
            main.findViewById(button).performClick();
            return AppHost.open(shadowOf(main).getNextStartedActivity());
        }
        EligibleCardsActivity cards = wallet(main);
        if (screen.startsWith("Transaction") || screen.startsWith("Checkout") || screen.equals("CardControlActivity")
                || screen.equals("PaymentActivity")) {
            digitise(cards);
            cards = wallet(main);
        }
        if (screen.startsWith("Checkout")) {
            return checkout(main, screen);
        }
        switch (screen) {
            case "EligibleCardsActivity":
                return cards;
            case "PaymentActivity":
                return AppHost.open(PaymentActivity.createCountdown(cards));
            case "TransactionDetailActivity":
                return firstRow(AppHost.open(new Intent(cards, TransactionActivity.class)), R.id.transaction_list);
            case "AddressDetailsActivity":
                return firstRow(AppHost.open(new Intent(cards, AddressManageActivity.class)), R.id.address_list);
            default:
                String name = screen.contains(".") ? screen : "com.mellelix.CBMobile.wallet." + screen;
                return AppHost.open(new Intent().setClassName(RuntimeEnvironment.getApplication(), name));
        }
    }

    private static EligibleCardsActivity wallet(CBQMainActivity main) throws Exception {
        return wallet(new Intent(main, EligibleCardsActivity.class));
    }

    private static EligibleCardsActivity wallet(Intent intent) throws Exception {
        EligibleCardsActivity cards = AppHost.open(intent);
        try {
            WalletHost.until(() -> ((ViewPager) cards.findViewById(R.id.cardViewPager)).getAdapter() != null);
        } catch (AssertionError noCards) {
            System.out.println("no cards in the wallet");
        }
        return cards;
    }

    /**
     * Digitises the card on screen as the user does: Digitize, the dialog's button, the phone permission granted;
     * the servers' pushes delivered as they come until it has credentials.
     */
    private static void digitise(EligibleCardsActivity cards) {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_PHONE_STATE);
        cards.findViewById(R.id.enroll_button).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        WalletHost.until(() -> {
            AppHost.deliverPushes();
            ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS); // the screen waits before the success screen
            Intent next = shadowOf(cards).getNextStartedActivity();
            if (next != null && !next.getComponent().getClassName().endsWith("WalletSuccessActivity")) {
                open(next); // the permission screen
            }
            return next != null && next.getComponent().getClassName().endsWith("WalletSuccessActivity");
        });
        String card = CBQServerManager.getInstance(cards).getCurrentWalletCard().getInstrumentId();
        AppHost.credentials(card);
        System.out.println("digitised: " + CBQServerManager.getInstance(cards).getCurrentWalletCard().getMaskedPan()
                + ", payment credentials: " + McHost.paymentsLeft(card));
    }

    /** A merchant's checkout, its push delivered and its notification tapped; then on as the user goes. */
    private static Activity checkout(CBQMainActivity main, String screen) throws Exception {
        String walletId = AppHost.wallet.wallets().keySet().iterator().next();
        String id = McOperations.of(AppHost.wallet).startCheckout(walletId, "m-books", 1250, 978);
        main.onNewIntent(AppHost.checkoutNotificationTapped(id));
        Activity manage = AppHost.open(shadowOf(main).getNextStartedActivity());
        WalletHost.until(() -> ((TextView) manage.findViewById(R.id.merchant_name)).length() > 0);
        if (screen.equals("CheckoutManageActivity")) {
            return manage;
        }
        manage.findViewById(screen.equals("CheckoutAddressActivity") ? R.id.select_shipping : R.id.checkout_authorize).performClick();
        Activity next = AppHost.open(shadowOf(manage).getNextStartedActivity());
        if (!screen.equals("CheckoutSuccessActivity")) {
            return next;
        }
        WalletHost.until(() -> ((ViewPager) next.findViewById(R.id.cardViewPager)).getAdapter() != null);
        next.findViewById(R.id.masterpass_payment).performClick();
        WalletHost.until(() -> shadowOf(next).peekNextStartedActivity() != null);
        return AppHost.open(shadowOf(next).getNextStartedActivity());
    }

    private static void open(Intent intent) {
        try {
            AppHost.open(intent);
        } catch (ClassNotFoundException e) {
            throw new AssertionError(e);
        }
    }

    static Activity firstRow(Activity list, int listId) throws Exception {
        RecyclerView rows = list.findViewById(listId);
        try {
            WalletHost.until(() -> rows.getChildCount() > 0);
        } catch (AssertionError none) {
            System.out.println("the list is empty: " + list.getClass().getSimpleName() + " is shown");
            return list;
        }
        View row = rows.getChildAt(0);
        long now = android.os.SystemClock.uptimeMillis();
        int x = (int) (row.getX() + row.getWidth() / 2f), y = (int) (row.getY() + row.getHeight() / 2f);
        rows.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
        rows.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, x, y, 0));
        return AppHost.open(shadowOf(list).getNextStartedActivity());
    }
}
