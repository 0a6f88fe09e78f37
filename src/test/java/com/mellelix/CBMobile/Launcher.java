package com.mellelix.CBMobile;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import com.mellelix.CBMobile.wallet.AddressManageActivity;
import com.mellelix.CBMobile.wallet.EligibleCardsActivity;
import com.mellelix.CBMobile.wallet.PaymentActivity;
import com.mellelix.CBMobile.wallet.TransactionActivity;
import com.fenlenix.mwalletsdk.MWallet;
import com.fenlenix.mwalletsdk.WalletHost;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

/**
 * Starts the program under Robolectric: the stand-in servers, the real CBQApplication, and its
 * start screen (CBQMainActivity), or the named screen reached from it after sign-in; prints the
 * texts on screen and writes a PNG. Not part of the suite (surefire's default includes skip it):
 *   mvn -q test -Dtest=Launcher [-Dscreen=ActivityName] [-Dpng=target/screens/x.png]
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
        if (screen.endsWith("MaintananceActivity")) {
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
     * is then reached as a user reaches it: main's buttons for the AR screens, a list's first row
     * for a detail screen, else opened over the wallet as the screen before it opens it.
     */
    private Activity openSignedIn(CBQMainActivity main, String screen) throws Exception {
        Activity opened = AppHost.open(AppHost.signIn(main));
        int button = screen.equals("ARActivity") ? R.id.ar_scan_button : screen.equals("LocationARActivity") ? R.id.ar_location_button
                : screen.equals("LocationShowOffersActivity") ? R.id.ar_offers_button : 0;
        if (button != 0) {
            main.findViewById(button).performClick();
            return AppHost.open(shadowOf(main).getNextStartedActivity());
        }
        EligibleCardsActivity cards = opened instanceof EligibleCardsActivity ? (EligibleCardsActivity) opened
                : AppHost.open(new Intent(main, EligibleCardsActivity.class));
        try {
            WalletHost.until(() -> ((ViewPager) cards.findViewById(R.id.cardViewPager)).getAdapter() != null);
        } catch (AssertionError noCards) {
            System.out.println("no cards in the wallet");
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
