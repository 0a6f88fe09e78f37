/*
 * Base for app activities that applies the saved language and portrait orientation before
 * inflating the subclass layout, then hands control to the subclass login step. Intents delivered
 * to an existing instance are routed by their extras into push display, checkout, logout or wallet
 * navigation. Subclasses supply the concrete actions through abstract hooks. Logout and navigation
 * requests are sent to CBQMainActivity as intents carrying the same extras this router reads.
 */
package com.mellelix.CBMobile;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.os.Bundle;
import android.view.View;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;

import com.mellelix.CBMobile.wallet.CheckoutManageActivity;
import com.fenlenix.de.utility.logging.impl.DELoggerFactory;

import java.util.Locale;

import uk.co.chrisjenx.calligraphy.CalligraphyContextWrapper;

public abstract class CBQBaseActivity extends AppCompatActivity {
    private String BASE_TAG = "BASE ACTIVITY";
    private Activity CURRENT_ACTIVITY;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        DELoggerFactory.init("DEBUG");
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        // The locale is applied before setContentView so the layout inflated below uses its
        // resources and layout direction. When no language is stored, the device defaults stay in
        // place.
        String locale = CBQServerManager.getInstance(getApplicationContext()).getLanguage();
        if(locale!=null) {
            Locale appLocale = new Locale(locale);
            Locale.setDefault(appLocale);
            Configuration config = new Configuration();
            config.locale = appLocale;
            config.setLayoutDirection(appLocale);
            getBaseContext().getResources().updateConfiguration(config, getBaseContext().getResources().getDisplayMetrics());
            getApplicationContext().createConfigurationContext(config);
        }
        setContentView(getLayoutResourceId());
        // For Arabic, the decor view is also forced to right-to-left.
        if (locale!=null && locale.equals("ar")) {
            getWindow().getDecorView().setLayoutDirection(View.LAYOUT_DIRECTION_RTL);
        }
        if (android.os.Build.VERSION.SDK_INT >= 21) {
            getWindow().setStatusBarColor(ContextCompat.getColor(getApplicationContext(), android.R.color.black));
        }
        this.loginProcess();
    }

    @Override
    protected void attachBaseContext(Context newBase) {
        super.attachBaseContext(CalligraphyContextWrapper.wrap(newBase));
    }

    @Override
    protected void onNewIntent(final Intent intent) {
        this.pushIntentProcess(intent);
    }

    abstract protected int getLayoutResourceId();

    abstract protected void loginProcess();

    abstract protected void logoutProcess();

    abstract protected void loadPushView();

    abstract protected void navigationWalletProcess(Intent intent);

    /**
     * Only the first extra present is acted on, checked in this order: viewPriority,
     * PendingCheckoutId, Logout, setWalletNavProcess, goToNavigationProcess. For example, an
     * intent with both Logout and goToNavigationProcess triggers only logoutProcess. An intent
     * without extras is ignored.
     */
    protected void pushIntentProcess(final Intent intent) {
        Bundle extras = intent.getExtras();
        if (extras == null) {
            return;
        }
        String viewPriority = extras.getString("viewPriority");
        String checkOutID = extras.getString("PendingCheckoutId");
        String logoutNotification = extras.getString("Logout");
        String navigationProcess = extras.getString("goToNavigationProcess");
        String setWalletNavProcess = extras.getString("setWalletNavProcess");
        // The push priority is stored for every value, but only the value notification opens the
        // push view.
        if (viewPriority != null) {
            CBQServerManager.getInstance(getApplicationContext()).setPushPriority(viewPriority);
            if (viewPriority.equals("notification")) {
                this.loadPushView();
            }
        } else if (checkOutID != null) {
            CBQServerManager.getInstance(getApplicationContext()).setCheckoutID(checkOutID);
            navigateCheckout();
        }else if(logoutNotification!=null){
            logoutProcess();
        }
        else if(setWalletNavProcess!=null){
            // Both recognised values pass the whole intent to the subclass, and any other value is
            // ignored.
            if(setWalletNavProcess.equals("goToWalletTravelPlan")){
                navigationWalletProcess(intent);
            }else if(setWalletNavProcess.equals("goToAddOnCardLimit")){
                navigationWalletProcess(intent);
            }
        }
        else if(navigationProcess!=null){
            Intent wallet_intent = new Intent(getApplicationContext(), CBQMainActivity.class);
            // If a CBQMainActivity instance is already in the task, CLEAR_TOP with SINGLE_TOP
            // delivers this intent to its onNewIntent. The target is re-sent under
            // setWalletNavProcess, and for goToAddOnCardLimit the card type and account number are
            // copied along.
            wallet_intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
            if(navigationProcess.equals("goToWalletTravelPlan")){
                wallet_intent.putExtra("setWalletNavProcess","goToWalletTravelPlan");
            }else if(navigationProcess.equals("goToAddOnCardLimit")){
                wallet_intent.putExtra("setWalletNavProcess","goToAddOnCardLimit");
                String wallet_cardtype = extras.getString("goToWallet_CardType");
                String wallet_accountno = extras.getString("goToWallet_AccountNo");
                wallet_intent.putExtra("goToWallet_CardType",wallet_cardtype);
                wallet_intent.putExtra("goToWallet_AccountNo",wallet_accountno);
            }
            startActivity(wallet_intent);
            finish();
        }
    }

    protected void logout() {
        CBQServerManager.getInstance(getApplicationContext()).setIsLogged(false);
        Intent intent = new Intent(getApplicationContext(), CBQMainActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        intent.putExtra("Logout","Logout");
        startActivity(intent);
        finish();
    }

    /**
     * Opens the checkout screen only when the user is logged in and a non-empty checkout ID is
     * stored. The null checks come first because isLogged is unboxed. The intent uses the activity
     * saved by login(Activity), so that method must have been called first.
     */
    protected void navigateCheckout() {
        Boolean isLogged = CBQServerManager.getInstance(getApplicationContext()).getIsLogged();
        String checkOutID = CBQServerManager.getInstance(getApplicationContext()).getCheckoutID();
        if (isLogged != null && checkOutID != null && isLogged && !checkOutID.isEmpty()) {
            startActivity(new Intent(CURRENT_ACTIVITY, CheckoutManageActivity.class));
        }
    }

    protected void login(Activity activity) {
        CURRENT_ACTIVITY = activity;
    }
}
