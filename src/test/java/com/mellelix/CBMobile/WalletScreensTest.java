package com.mellelix.CBMobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import androidx.viewpager.widget.ViewPager;

import com.mellelix.CBMobile.wallet.AddressManageActivity;
import com.mellelix.CBMobile.wallet.EligibleCardsActivity;
import com.fenlenix.mwalletsdk.WalletHost;

import host.BankServer;

import org.json.JSONObject;
import org.junit.After;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

/** The wallet screen, the success screen, payment, card control and transactions, from sign-in on the start screen. */
@RunWith(RobolectricTestRunner.class)
public class WalletScreensTest {

    @BeforeClass
    public static void servers() throws Exception {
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

    /** Signed in on main, through the onboarding's address step, to the wallet screen with its cards loaded. */
    private static EligibleCardsActivity wallet() throws Exception {
        CBQMainActivity main = AppHost.startMain();
        AddressManageActivity addresses = AppHost.open(AppHost.signIn(main));
        addresses.findViewById(R.id.address_continue).performClick();
        EligibleCardsActivity wallet = AppHost.open(shadowOf(addresses).getNextStartedActivity());
        ViewPager pager = wallet.findViewById(R.id.cardViewPager);
        WalletHost.until(() -> pager.getAdapter() != null);
        return wallet;
    }

    private static String text(android.app.Activity screen, int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    private static String texts(String key) throws Exception {
        JSONObject localization = CBQServerManager.getInstance(org.robolectric.RuntimeEnvironment.getApplication()).getLocalization();
        return localization.getString(key);
    }

    @Test
    public void eligibleCardsBehindShowMoreThenSwipeAndTheCreditCardsBalance() throws Exception {
        EligibleCardsActivity wallet = wallet();
        // nothing enrolled yet: the first eligible card only, behind "show more"
        assertEquals(View.VISIBLE, wallet.findViewById(R.id.button_show_more).getVisibility());
        assertEquals(View.VISIBLE, wallet.findViewById(R.id.enroll_section).getVisibility());
        assertTrue(text(wallet, R.id.section_card_name), text(wallet, R.id.section_card_name).startsWith("MASTERCARD"));
        wallet.findViewById(R.id.button_show_more).performClick();
        wallet.findViewById(R.id.right_nav).performClick();
        assertTrue(text(wallet, R.id.section_card_name).startsWith("VISA"));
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
    }
}
