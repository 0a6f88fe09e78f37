package com.mellelix.CBMobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;

import androidx.viewpager.widget.ViewPager;

import com.mellelix.CBMobile.wallet.AddressManageActivity;
import com.mellelix.CBMobile.wallet.EligibleCardsActivity;
import com.fenlenix.mcv2.paymentprovider.MastercardPaymentProvider;
import com.fenlenix.mwalletsdk.MWallet;
import com.fenlenix.mwalletsdk.WalletHost;
import com.fenlenix.mwalletsdk.model.card.WalletCard;
import com.fenlenix.visa.paymentprovider.VisaPaymentProvider;

import java.util.HashSet;
import java.util.Set;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The program's start: the Application with the wallet SDK, and sign-in on the start screen into the wallet. */
@RunWith(RobolectricTestRunner.class)
public class AppStartTest {

    @BeforeClass
    public static void servers() throws Exception {
        // The servers start before the Application exists, because startServers sets the system
        // properties that point the app at them.
        AppHost.startServers();
    }

    @AfterClass
    public static void stop() {
        AppHost.stopServers();
    }

    @After
    public void tearDown() throws Exception {
        // Without this, the MWallet, CBQServerManager and Visa SDK instances from one test would
        // carry into the next.
        AppHost.reset();
    }

    @Test
    public void theApplicationStartsTheWalletWithBothProviders() {
        assertTrue(RuntimeEnvironment.getApplication() instanceof CBQApplication);
        assertNotNull(MWallet.getProvider(MastercardPaymentProvider.class));
        assertNotNull(MWallet.getProvider(VisaPaymentProvider.class));
        // Equality shows that the server manager took its mode URL from the property startServers
        // set.
        assertEquals(AppHost.bank.modeUrl(), CBQServerManager.getInstance(RuntimeEnvironment.getApplication()).getModeURL());
    }

    @Test
    public void signInCreatesTheWalletAndLeadsToTheServersCards() throws Exception {
        CBQMainActivity main = AppHost.startMain();
        assertEquals(View.VISIBLE, main.findViewById(R.id.login_section).getVisibility());

        // The count is taken before sign-in, so the +1 below proves that sign-in created exactly
        // one wallet on the server.
        int wallets = AppHost.wallet.wallets().size();
        Intent next = AppHost.signIn(main);
        assertTrue(CBQServerManager.getInstance(main).getIsLogged());
        assertEquals(wallets + 1, AppHost.wallet.wallets().size());
        // onboarding: the address step first, its continue leads to the cards
        assertEquals(AddressManageActivity.class.getName(), next.getComponent().getClassName());
        AddressManageActivity addresses = AppHost.open(next);
        addresses.findViewById(R.id.address_continue).performClick();
        EligibleCardsActivity wallet = AppHost.open(shadowOf(addresses).getNextStartedActivity());

        ViewPager pager = wallet.findViewById(R.id.cardViewPager);
        // The pager gets an adapter only once the cards are loaded, so the loop below waits for
        // it.
        WalletHost.until(() -> pager.getAdapter() != null);
        Set<String> shown = new HashSet<>();
        for (int i = 0; i < pager.getAdapter().getCount(); i++) {
            WalletCard card = ((com.mellelix.CBMobile.adapters.wallet.CardListPagerAdapter) pager.getAdapter()).getCurrentCardResource(i);
            shown.add(card.getInstrumentId());
        }
        // A set ignores page order. These two ids are the cards the wallet server's data holds for
        // USER.
        assertEquals(Set.of("card-1001", "card-1002"), shown);
    }

    @Test
    public void theSessionTimesOutToTheSignInForm() {
        CBQMainActivity main = AppHost.startMain();
        AppHost.signIn(main);
        assertEquals(View.GONE, main.findViewById(R.id.login_section).getVisibility());

        CBQMainActivity.getInstance().restartSessionTimeOut();
        // Advancing the main looper by five minutes fires the restarted timeout without real
        // waiting. The test passes only if the timeout is at most that long.
        org.robolectric.shadows.ShadowLooper.idleMainLooper(5, java.util.concurrent.TimeUnit.MINUTES);
        Intent logout = shadowOf(main).getNextStartedActivity();
        assertEquals("Logout", logout.getStringExtra("Logout"));
        // Robolectric only records the started intent, so the test hands it to the running main
        // activity itself, as the system would.
        main.onNewIntent(logout);
        assertFalse(CBQServerManager.getInstance(main).getIsLogged());
        assertEquals(View.VISIBLE, main.findViewById(R.id.login_section).getVisibility());
    }
}
