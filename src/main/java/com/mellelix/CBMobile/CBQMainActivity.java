/*
 * The start screen signs the user in, starts the wallet SDK and routes into the wallet, the AR
 * screens or a checkout. onCreate loads language and localization, registers the SIM and push
 * receivers, queues two push-token jobs and sets the SDK's payment-confirmation prompt. signIn
 * stores the session in CBQServerManager and in preferences, starts the session timer and calls
 * startWallet. startWallet creates a wallet when the integrity check does not pass, checks again,
 * and then walletStarted opens a checkout or the wallet. Every failure goes through
 * showMaintenance, which signs out first. Other screens reach this one through the static
 * getInstance, for example to call restartSessionTimeOut.
 */
package com.mellelix.CBMobile;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.ResultReceiver;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.app.JobIntentService;

import com.mellelix.CBMobile.common.PushAckService;
import com.mellelix.CBMobile.common.SIMCheckService;
import com.mellelix.CBMobile.firebase.MyFirebaseMessagingService;
import com.mellelix.CBMobile.firebase.PushTokenService;
import com.mellelix.CBMobile.helper.Config;
import com.mellelix.CBMobile.helper.SharedPrefManager;
import com.mellelix.CBMobile.models.Message;
import com.mellelix.CBMobile.wallet.AddressManageActivity;
import com.mellelix.CBMobile.wallet.EligibleCardsActivity;
import com.fenlenix.mcv2.paymentprovider.MastercardPluginApi;
import com.fenlenix.mcv2.paymentprovider.device.DeviceEnrollManager;
import com.fenlenix.mwalletsdk.MWallet;
import com.fenlenix.mwalletsdk.cdcvm.authentication.UserAuthenticationAcquirer;
import com.fenlenix.mwalletsdk.errors.IWalletError;
import com.fenlenix.mwalletsdk.listeners.CreateWalletListener;
import com.fenlenix.mwalletsdk.listeners.WalletIntegrityProcessListener;
import com.fenlenix.mwalletsdk.model.wallet.WalletCreateRequest;
import com.fenlenix.mwalletsdk.support.AuthenticationHelper;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.UUID;

import org.json.JSONObject;

/**
 * The start screen: sign-in, the way into the wallet (signed in, or "outside" to pay with enrolled
 * cards only), the AR offer screens and the last push message. It holds the session: a time-out
 * started by every wallet screen leads back here to sign out.
 * Sign-in to the bank is a stand-in: the user id and the session id given are taken as the bank
 * would hand them, with no request; the session is kept here.
 */
public class CBQMainActivity extends CBQBaseActivity {

    /** Intent extra: a non-empty value opens the wallet in outside mode. */
    public static final String walletlauncher = "walletlauncher";

    private static final String TAG = "CBQMainActivity";
    /**
     * Five minutes: 5 * 60 * 1000 = 300000 ms after the last restartSessionTimeOut call,
     * sessionExpired runs.
     */
    private static final long SESSION_TIME_OUT = 5 * 60 * 1000;
    /**
     * Terms id sent in the WalletCreateRequest when startWallet has to create a wallet.
     */
    private static final String WALLET_TERMS_ID = "1";
    private static final int MAINTENANCE_CODE = 20;
    /**
     * Request codes for the AR screens; onActivityResult reads AR_SCAN_CODE's result from
     * scan_result and the other results from show_offers or location_result.
     */
    private static final int AR_SCAN_CODE = 21;
    private static final int AR_LOCATION_CODE = 22;
    private static final int AR_OFFERS_CODE = 23;

    /**
     * Set in onCreate and cleared in onDestroy only while it still points at that activity, so a
     * newer screen's value is not wiped by an older one's destroy.
     */
    private static CBQMainActivity instance;

    /**
     * Bound to the main looper, so the session expiry and the push-token ResultReceiver callbacks
     * both run on the UI thread.
     */
    private final Handler sessionHandler = new Handler(Looper.getMainLooper());
    // Not the base logout(): that finishes the calling screen, and here it would be this one.
    private final Runnable sessionExpired = () -> startActivity(new Intent(getApplicationContext(), CBQMainActivity.class)
            .setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP)
            .putExtra(Config.LOGOUT, Config.LOGOUT));

    private CBQServerManager serverManager;
    private LinearLayout loginSection, homeSection;
    private EditText loginUser, loginSession;
    private TextView welcomeText, pushView, resultText;

    /**
     * Stores the sim_data extra of each SIM check broadcast under PSerNo in the default
     * preferences.
     */
    private final BroadcastReceiver simReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            PreferenceManager.getDefaultSharedPreferences(context).edit()
                    .putString("PSerNo", intent.getStringExtra("sim_data")).apply();
        }
    };

    /**
     * Appends each push broadcast to the stored message list, starting a new list when none is
     * stored; loadPushView shows the last entry.
     */
    private final BroadcastReceiver pushReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            SharedPrefManager prefs = SharedPrefManager.getInstance(getApplicationContext());
            ArrayList<Message> messages = prefs.getMessageArrayList();
            if (messages == null) {
                messages = new ArrayList<>();
            }
            messages.add(new Message(intent.getStringExtra("title"), intent.getStringExtra("body"), intent.getStringExtra("type")));
            prefs.saveMessageArrayList(messages);
        }
    };

    /**
     * Null before the first onCreate and after this screen's onDestroy.
     */
    public static CBQMainActivity getInstance() {
        return instance;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Set before super.onCreate, so the instance is available while the base class sets up.
        instance = this;
        serverManager = CBQServerManager.getInstance(getApplicationContext());
        // Read by the base class before the layout is inflated.
        if (serverManager.getLanguage() == null) {
            serverManager.setLanguage("en");
        }
        super.onCreate(savedInstanceState);
        // readLocalization returns null when the asset is missing or unreadable, so later readers
        // of getLocalization must allow null, as signIn does.
        serverManager.setLocalization(readLocalization(serverManager.getLanguage()));
        serverManager.setWalletSteps(this);
        // Seeds the token from the stored device token; walletStarted hands it to the wallet, and
        // pushTokenReceived replaces it when a new PUSH token arrives.
        serverManager.setPushToken(SharedPrefManager.getInstance(getApplicationContext()).getDeviceToken());

        loginSection = findViewById(R.id.login_section);
        homeSection = findViewById(R.id.home_section);
        loginUser = findViewById(R.id.login_user);
        loginSession = findViewById(R.id.login_session);
        welcomeText = findViewById(R.id.welcome_text);
        pushView = findViewById(R.id.push_view);
        resultText = findViewById(R.id.result_text);
        Button loginButton = findViewById(R.id.login_button);
        loginButton.setOnClickListener(v -> signIn());
        // Any non-empty walletlauncher value opens the wallet in outside mode, without sign-in.
        findViewById(R.id.wallet_button).setOnClickListener(v ->
                startActivity(new Intent(this, EligibleCardsActivity.class).putExtra(walletlauncher, "outside")));
        findViewById(R.id.open_wallet_button).setOnClickListener(v -> openWallet());
        findViewById(R.id.logout_main_button).setOnClickListener(v -> logoutProcess());
        findViewById(R.id.ar_scan_button).setOnClickListener(v ->
                startActivityForResult(new Intent(this, ARActivity.class), AR_SCAN_CODE));
        findViewById(R.id.ar_location_button).setOnClickListener(v ->
                startActivityForResult(new Intent(this, LocationARActivity.class), AR_LOCATION_CODE));
        findViewById(R.id.ar_offers_button).setOnClickListener(v ->
                startActivityForResult(new Intent(this, LocationShowOffersActivity.class), AR_OFFERS_CODE));

        // Registered here and unregistered in onDestroy; the two must stay paired.
        registerReceiver(simReceiver, new IntentFilter(SIMCheckService.SIM_CALLBACK));
        registerReceiver(pushReceiver, new IntentFilter(MyFirebaseMessagingService.PUSH_CALLBACK));
        startService(new Intent(this, SIMCheckService.class));
        // Two jobs, one per sender; each result carries its registration type so pushTokenReceived
        // can tell the tokens apart.
        requestPushToken(Config.PUSH_SENDER_ID, "PUSH");
        requestPushToken(Config.MASTERCARD_SENDER_ID, "MASTERCARD");

        // The acquirer is set only when the SDK started; otherwise signIn stops at its maintenance
        // check.
        if (MWallet.getInstance() != null) {
            // Payments that need the user to confirm (double tap) ask through the device's lock screen.
            MWallet.getAuthenticationService().setAuthenticationAcquirer(new UserAuthenticationAcquirer() {
                @Override
                public void acquireAuthentication(UserAuthenticationObtainedListener callback) {
                    // The callback is handed to AuthenticationHelper before the prompt starts; the
                    // prompt's result comes back through onActivityResult, where handleResult
                    // completes it. runOnUiThread lets the prompt start from whatever thread the
                    // SDK calls on.
                    AuthenticationHelper.with(callback);
                    runOnUiThread(() -> AuthenticationHelper.authenticate(CBQMainActivity.this));
                }
            });
        }
        // A null logged-in flag counts as signed out.
        showSignedIn(Boolean.TRUE.equals(serverManager.getIsLogged()));
        // A checkout push can start the app cold: the base only routes intents that come later.
        pushIntentProcess(getIntent());
    }

    @Override
    protected int getLayoutResourceId() {
        return R.layout.activity_main;
    }

    @Override
    protected void loginProcess() {
        super.login(this);
    }

    /**
     * Drops the pending expiry first so it cannot fire after sign-out, then clears every session
     * value and shows the sign-in section.
     */
    @Override
    protected void logoutProcess() {
        sessionHandler.removeCallbacks(sessionExpired);
        serverManager.setIsLogged(false);
        serverManager.setUserId(null);
        serverManager.setSessionId(null);
        serverManager.setCbqSessionId(null);
        showSignedIn(false);
    }

    @Override
    protected void loadPushView() {
        // Only a non-empty list changes the view; with no messages the view keeps its current
        // state.
        ArrayList<Message> messages = SharedPrefManager.getInstance(getApplicationContext()).getMessageArrayList();
        if (messages != null && !messages.isEmpty()) {
            Message last = messages.get(messages.size() - 1);
            pushView.setText(last.getTitle() + "\n" + last.getBody());
            pushView.setVisibility(View.VISIBLE);
        }
    }

    /** The travel plan and add-on card limit are the bank's own screens, which this program does not hold. */
    @Override
    protected void navigationWalletProcess(Intent intent) {
        // For destination "travel", card type "credit" and account "123" this shows "travel credit
        // 123"; without a card type only the destination is shown.
        String destination = intent.getStringExtra("setWalletNavProcess");
        String cardType = intent.getStringExtra("goToWallet_CardType");
        resultText.setText(destination + (cardType != null ? " " + cardType + " " + intent.getStringExtra("goToWallet_AccountNo") : ""));
    }

    /**
     * Each call drops any pending expiry and, only while signed in, schedules a new one, so the
     * time-out counts from the last call.
     */
    public void restartSessionTimeOut() {
        sessionHandler.removeCallbacks(sessionExpired);
        if (Boolean.TRUE.equals(serverManager.getIsLogged())) {
            sessionHandler.postDelayed(sessionExpired, SESSION_TIME_OUT);
        }
    }

    private void signIn() {
        String userId = loginUser.getText().toString().trim();
        String sessionId = loginSession.getText().toString().trim();
        // Empty fields, after trimming, end the attempt with no message.
        if (userId.isEmpty() || sessionId.isEmpty()) {
            return;
        }
        if (MWallet.getInstance() == null) {
            // The wallet SDK did not start: the device is not supported or has no secure lock screen.
            JSONObject texts = serverManager.getLocalization();
            // With no localization loaded, the maintenance screen gets an empty message.
            showMaintenance(texts != null ? texts.optString("dw_security_error") : "");
            return;
        }
        // The bank session is a new random UUID, stored inside the user JSON and as the CBQ
        // session id; showSignedIn reads userID back out of that JSON.
        String bankSession = UUID.randomUUID().toString();
        try {
            serverManager.setUserId(new JSONObject().put("userID", userId).put("sessionID", bankSession).toString());
        } catch (Exception e) {
            Log.e(TAG, e.toString());
        }
        serverManager.setCbqSessionId(bankSession);
        // The session id typed by the user goes to the server manager here and to the wallet
        // service before startWallet.
        serverManager.setSessionId(sessionId);
        serverManager.setIsLogged(true);
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
        prefs.edit().putString("UserBaseNo", userId).apply();
        // Stores the user, bank session, mode URL and language in the AR data preference files.
        getSharedPreferences(Config.SEND_CBQUEST_DATA, MODE_PRIVATE).edit().putString("UserID", userId)
                .putString("SessionID", bankSession).putString("Mode", "GetData")
                .putString("CbScanARUrl", serverManager.getModeURL()).apply();
        getSharedPreferences(Config.AR_SHOWOFFERS_DATA, MODE_PRIVATE).edit().putString("Language", serverManager.getLanguage())
                .putString("ServiceURL", serverManager.getModeURL()).putString("Mode", "GetData").apply();
        // The ACK is sent until PIsRegistered reads "yes"; a missing key defaults to "0", so a
        // first sign-in always sends it.
        if (!"yes".equals(prefs.getString("PIsRegistered", "0"))) {
            startService(new Intent(this, PushAckService.class).putExtra("code", "ACK").putExtra("id", "0"));
        }
        // Runs after the logged-in flag is set; before that restartSessionTimeOut would schedule
        // nothing.
        restartSessionTimeOut();
        MWallet.getWalletService().setSessionId(sessionId);
        startWallet();
    }

    /** The first onboarding step: the wallet is created when the device has none, then started. */
    private void startWallet() {
        // WALLET_OK goes on to walletStarted and WALLET_DELETE_FAIL to maintenance. Any other
        // result creates a wallet and, on success, calls startWallet again, so the integrity check
        // runs once more on the new wallet.
        MWallet.getWalletService().startWallet(new WalletIntegrityProcessListener() {
            @Override
            public void integrityCheckDone(IntegrityResult result) {
                if (result == IntegrityResult.WALLET_OK) {
                    walletStarted();
                } else if (result == IntegrityResult.WALLET_DELETE_FAIL) {
                    showMaintenance(result.name());
                } else {
                    MWallet.getWalletService().createWallet(new WalletCreateRequest(WALLET_TERMS_ID), new CreateWalletListener() {
                        @Override
                        public void onWalletCreateSuccess() {
                            startWallet();
                        }

                        @Override
                        public void onWalletCreateError(IWalletError error) {
                            showMaintenance(error.getErrorMessage());
                        }
                    });
                }
            }

            @Override
            public void integrityCheckFail(IWalletError error) {
                showMaintenance(error.getErrorMessage());
            }
        });
    }

    /**
     * The push token is handed to the wallet only now that it has started; a non-empty checkout id
     * goes to the checkout instead of the wallet.
     */
    private void walletStarted() {
        String token = serverManager.getPushToken();
        if (token != null) {
            MWallet.getWalletService().setWalletPushToken(token);
        }
        showSignedIn(true);
        String checkoutId = serverManager.getCheckoutID();
        if (checkoutId != null && !checkoutId.isEmpty()) {
            navigateCheckout();
        } else {
            openWallet();
        }
    }

    /**
     * Onboarding goes on with the address step; once an address is added (WALLET_STATUS S2) the
     * address screen leads straight on to the cards.
     */
    private void openWallet() {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
        // A missing WALLET_ONBOARDING key counts as pending, so a device with no saved onboarding
        // state starts at the address step.
        if (Config.WALLET_ONBOARBING_PENDING.equals(prefs.getString("WALLET_ONBOARDING", Config.WALLET_ONBOARBING_PENDING))) {
            Intent addresses = new Intent(this, AddressManageActivity.class);
            if ("S2".equals(prefs.getString("WALLET_STATUS", ""))) {
                addresses.putExtra("cardview", "cardview");
            }
            startActivity(addresses);
        } else {
            startActivity(new Intent(this, EligibleCardsActivity.class));
        }
    }

    /**
     * When the user id is null or not the JSON that signIn stores, the welcome text is left blank.
     */
    private void showSignedIn(boolean signedIn) {
        loginSection.setVisibility(signedIn ? View.GONE : View.VISIBLE);
        homeSection.setVisibility(signedIn ? View.VISIBLE : View.GONE);
        if (signedIn) {
            try {
                welcomeText.setText(new JSONObject(serverManager.getUserId()).getString("userID"));
            } catch (Exception e) {
                welcomeText.setText("");
            }
        }
    }

    private void showMaintenance(String message) {
        // Signs out before the maintenance screen, so the user comes back to the sign-in section.
        logoutProcess();
        startActivityForResult(new Intent(this, MaintananceActivity.class).putExtra("msg", message), MAINTENANCE_CODE);
    }

    private void requestPushToken(String senderId, String registrationType) {
        // The ResultReceiver posts to sessionHandler, so onReceiveResult runs on the main thread;
        // only result code 0 passes the token on, and other codes are dropped.
        Intent intent = new Intent(this, PushTokenService.class)
                .putExtra(PushTokenService.SENDER_ID_KEY, senderId)
                .putExtra(PushTokenService.REGISTRATION_TYPE, registrationType)
                .putExtra(PushTokenService.RECEIVER_KEY, new ResultReceiver(sessionHandler) {
                    @Override
                    protected void onReceiveResult(int resultCode, Bundle data) {
                        if (resultCode == 0) {
                            pushTokenReceived(data.getString(PushTokenService.REGISTRATION_TYPE), data.getString(PushTokenService.TOKEN_KEY));
                        }
                    }
                });
        JobIntentService.enqueueWork(this, PushTokenService.class, Config.TOKEN_JOB_ID, intent);
    }

    /** A token the push token job fetched (PushTokenService), by its registration type. */
    void pushTokenReceived(String registrationType, String token) {
        // Without the SDK every token is dropped, including the PUSH token, which is then not
        // saved either.
        if (MWallet.getInstance() == null) {
            return;
        }
        // MASTERCARD tokens go to the Mastercard provider; every other type is kept in the server
        // manager and preferences and sent to the wallet.
        if ("MASTERCARD".equals(registrationType)) {
            MWallet.getProvider(MastercardPluginApi.class).setWalletPushToken(token, new DeviceEnrollManager.DeviceEnrollListener() {
                @Override
                public void onEnrollDone(boolean alreadyEnrolled, boolean newValue) {
                    Log.i(TAG, "Mastercard push token set");
                }

                @Override
                public void onEnrollFail(IWalletError error) {
                    Log.e(TAG, "Mastercard push token: " + error);
                }
            });
        } else {
            serverManager.setPushToken(token);
            SharedPrefManager.getInstance(getApplicationContext()).saveDeviceToken(token);
            MWallet.getWalletService().setWalletPushToken(token);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // The lock-screen prompt's result goes to AuthenticationHelper whatever its result code,
        // before the canceled-or-empty check below.
        if (requestCode == AuthenticationHelper.getRequestCode()) {
            AuthenticationHelper.handleResult(requestCode, resultCode, data);
            return;
        }
        if (data == null || resultCode != RESULT_OK) {
            return;
        }
        // AR_SCAN_CODE reads scan_result; any other code reads show_offers when that extra is
        // present, or else location_result.
        String result = requestCode == AR_SCAN_CODE ? data.getStringExtra("scan_result")
                : data.hasExtra("show_offers") ? data.getStringExtra("show_offers") : data.getStringExtra("location_result");
        if (result == null) {
            return;
        }
        resultText.setText(result);
        // An offer the page hands back with an address opens in the browser dialog.
        String url = null;
        try {
            // optString yields null when there is no url key; a result that is not JSON is logged
            // and leaves url null, and the raw text stays shown.
            url = new JSONObject(result).optString("url", null);
        } catch (Exception e) {
            Log.e(TAG, e.toString());
        }
        if (!TextUtils.isEmpty(url)) {
            new BrowserDialog().showDialog(this, url);
        }
    }

    private JSONObject readLocalization(String language) {
        // Reads the whole asset, for example localization/en.json for "en", and returns null on
        // any failure.
        try (InputStream in = getAssets().open("localization/" + language + ".json")) {
            byte[] data = new byte[in.available()];
            in.read(data);
            return new JSONObject(new String(data, StandardCharsets.UTF_8));
        } catch (Exception e) {
            Log.e(TAG, "No localization for " + language + ": " + e);
            return null;
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Unregisters both receivers registered in onCreate and stops the session timer.
        unregisterReceiver(simReceiver);
        unregisterReceiver(pushReceiver);
        sessionHandler.removeCallbacks(sessionExpired);
        if (instance == this) {
            instance = null;
        }
    }
}
