/*
 * Shows the state of a contactless wallet payment: a 60-second countdown while waiting, then a
 * success or failure screen that closes itself. The starting state comes from an int extra set by
 * the three static factory methods and is mapped through PaymentStatus.fromStatusCode in init().
 * Later changes arrive as local broadcasts on "ACTION_PAYMENT_MWALLET" and go through setStatus,
 * which records currentStatus so that onBackPressed can choose between asking to cancel, returning
 * RESULT_OK, or stopping the payment. Default-card payments in the wallet SDK are suspended only
 * while this screen is in the foreground.
 */
package com.mellelix.CBMobile.wallet;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.Typeface;
import android.os.Build;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.util.Log;
import android.util.TypedValue;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.ColorRes;
import androidx.annotation.DrawableRes;
import androidx.annotation.StringRes;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.mellelix.CBMobile.CBQBaseActivity;
import com.mellelix.CBMobile.CBQMainActivity;
import com.mellelix.CBMobile.CBQServerManager;
import com.mellelix.CBMobile.R;
import com.fenlenix.mwalletsdk.MWallet;

import org.json.JSONException;
import org.json.JSONObject;

import pl.bclogic.pulsator4droid.library.PulsatorLayout;

import uk.co.chrisjenx.calligraphy.CalligraphyTypefaceSpan;
import uk.co.chrisjenx.calligraphy.TypefaceUtils;

public class PaymentActivity extends CBQBaseActivity {

    /**
     * Extra key under which the factory methods store one of the three codes below; fromStatusCode
     * maps the same codes back to enum values.
     */
    private static final String PAYMENT_STATUS_CODE_TAG = "PAYMENT_STATUS_CODE_TAG";
    private static final int PAYMENT_STATUS_CODE_IN_PROGRESS = 0;
    private static final int PAYMENT_STATUS_CODE_SUCCESS = 1;
    private static final int PAYMENT_STATUS_CODE_FAIL = 2;
    /**
     * Countdown tick period in milliseconds, so the visible seconds counter changes once per
     * second.
     */
    private static final int TIMER_INTERVAL = 1 * 1000;
    private TextView subtitle;
    private PulsatorLayout pulsator;
    protected ProgressBar progressBar;
    protected TextView txtPaymentStatus;
    protected ImageView imgPaymentStatus;
    private Button cancel_payment;
    private CountDownTimer timer;
    private TextView textIndicator;
    /**
     * Last value passed to setStatus; onBackPressed reads it to decide how the back action is
     * handled.
     */
    private PaymentStatus currentStatus;
    private BroadcastReceiver receiver;
    private TextView amount_view;
    private TextView info_text;
    private LinearLayout info_text_section;
    /**
     * Dialog message read from localization; it stays null if that lookup throws before reaching
     * it.
     */
    private String cancel_payment_text;

    @Override
    protected void loadPushView() {

    }

    @Override
    protected int getLayoutResourceId() {
        return R.layout.activity_payment;
    }

    @Override
    protected void navigationWalletProcess(Intent intent) {

    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayShowTitleEnabled(false);
        subtitle = (TextView) findViewById(R.id.subtitle);
        progressBar = (ProgressBar) findViewById(R.id.paymentProgressBar);
        txtPaymentStatus = (TextView) findViewById(R.id.txtPaymentStatus);
        imgPaymentStatus = (ImageView) findViewById(R.id.imgPaymentStatus);
        cancel_payment = (Button) findViewById(R.id.cancel_payment);
        textIndicator = (TextView) findViewById(R.id.textIndicator);
        pulsator = (PulsatorLayout) findViewById(R.id.pulsator);


        amount_view = (TextView) findViewById(R.id.amount_view);
        info_text = (TextView) findViewById(R.id.info_text);
        info_text_section = (LinearLayout) findViewById(R.id.info_text_section);


        // The bold asset font is applied only to the seconds counter shown in the middle of the
        // countdown.
        Typeface effraRegular = Typeface.createFromAsset(getApplicationContext().getAssets(), "fonts/tanseek_bold.otf");
        textIndicator.setTypeface(effraRegular);

        cancel_payment.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });

        final TextView logout = (TextView) toolbar.findViewById(R.id.logout_button);
        logout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                logoutProcess();
            }
        });
        // The logout action is wired up but hidden, so it cannot be reached from this screen.
        logout.setVisibility(View.GONE);

        final TextView backbutton = (TextView) toolbar.findViewById(R.id.back_button);
        backbutton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });

        // Order matters: localization sets the cancel button's text first, and init() may then
        // overwrite it through applySuccessStyles when the activity opens directly in SUCCESS or
        // FAIL.
        setLocalization();
        attachReceivers();
        init();
        CBQMainActivity.getInstance().restartSessionTimeOut();
    }

    @Override
    protected void onNewIntent(Intent intent) {
        Log.i("PaymentActivity", "onNewIntent");
        super.onNewIntent(intent);
        // Replaces the stored intent so that later getIntent() calls see the new extras; init() is
        // not called again here, so the shown status does not change.
        setIntent(intent);
    }

    @Override
    protected void logoutProcess() {
        super.logout();
    }

    @Override
    protected void loginProcess() {
        super.login(this);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Asks the wallet SDK to suspend default-card payments while this screen is visible;
        // onPause lifts the suspension again.
        MWallet.getPaymentService().suspendDefaultCardsPayments(true);
    }

    @Override
    protected void onPause() {
        super.onPause();
        MWallet.getPaymentService().suspendDefaultCardsPayments(false);
    }

    private void init() {
        // A missing extra defaults to -1, which fromStatusCode maps to null, so starting the
        // activity without a factory-built intent ends in the exception below.
        PaymentStatus status = PaymentStatus.fromStatusCode(getIntent().getIntExtra(PAYMENT_STATUS_CODE_TAG, -1));
        if (status == null) {
            throw new IllegalArgumentException("PAYMENT_STATUS_CODE is invalid");
        }
        if (status == PaymentStatus.IN_PROGRESS) {
            // Only the waiting state gets a countdown: 60 * 1000 = 60000 ms, shown as 60 seconds.
            initTimer(60 * 1000);
        }
        setStatus(status);
    }

    private void initTimer(long millisInFutuer) {
        startTimer(millisInFutuer);
    }

    private void startTimer(long millisInFutuer) {
        setProgressBarValues(millisInFutuer);
        // Ticks every TIMER_INTERVAL ms until the time runs out; the timer is kept so onDestroy
        // can cancel it and stop callbacks into a destroyed activity.
        timer = new CountDownTimer(millisInFutuer, TIMER_INTERVAL) {
            @Override
            public void onTick(long millisUntilFinished) {
                updateUIWithTick(millisUntilFinished);
            }

            @Override
            public void onFinish() {
                // When time runs out only the pulse animation stops; currentStatus stays
                // IN_PROGRESS until a broadcast changes it.
                pulsator.stop();
            }
        }.start();
        pulsator.start();
    }

    private void setProgressBarValues(long millisInFutuer) {
        // The cast happens before the division, so the long is narrowed first; for 60000 ms this
        // gives 60, used both as the bar's maximum and as its starting value.
        int progress = (int) millisInFutuer / 1000;
        progressBar.setMax(progress);
        progressBar.setProgress(progress);
        textIndicator.setText(Integer.toString(progress));
    }

    private void updateUIWithTick(long millisUntilFinished) {
        // Whole seconds remaining, rounded down: 45500 ms gives 45, so the bar drains from 60
        // toward 0.
        int progress = (int) (millisUntilFinished / 1000);
        progressBar.setProgress(progress);
        textIndicator.setText(Integer.toString(progress));
    }

    private void attachReceivers() {
        // Drops any receiver this activity already registered, so at most one is registered at a
        // time.
        unregisterWalletReceiver();

        receiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // Only the "event" values "payment_successful" and "payment_failed" change the
                // screen; any other value, or a missing extra, is ignored.
                final String status = intent.getStringExtra("event");
                if ("payment_successful".equals(status)) {
                    setStatus(PaymentStatus.SUCCESS);
                    Log.i("FENLENIX_TEST", "Payment Intent : " + intent.toString());
                    Log.i("FENLENIX_TEST", "Payment Status : " + status);
                } else if ("payment_failed".equals(status)) {
                    setStatus(PaymentStatus.FAIL);
                    Log.i("FENLENIX_TEST", "Payment Intent : " + intent.toString());
                    Log.i("FENLENIX_TEST", "Payment Status : " + status);
                }
            }
        };

        IntentFilter filter = new IntentFilter();
        filter.addAction("ACTION_PAYMENT_MWALLET");
        // Registered with LocalBroadcastManager, so only broadcasts sent inside this app's process
        // reach it.
        LocalBroadcastManager.getInstance(getApplicationContext()).registerReceiver(receiver, filter);
    }

    private void unregisterWalletReceiver() {
        if (receiver != null) {
            LocalBroadcastManager.getInstance(getApplicationContext()).unregisterReceiver(receiver);
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        unregisterWalletReceiver();
        if (timer != null) {
            timer.cancel();
        }
    }

    private void setStatus(final PaymentStatus status) {
        // Must be set before the UI is updated, because onBackPressed relies on it even while the
        // close delay is running.
        currentStatus = status;
        switch (status) {
            case IN_PROGRESS:
                progressBar.setVisibility(View.VISIBLE);
                applyStatusStyles(status);
                break;
            case SUCCESS:
                applySuccessStyles(status);
            case FAIL:
                cancel_payment.setVisibility(View.GONE);
                applySuccessStyles(status);
                // After a final status the screen closes itself 2000 ms later; the Handler is
                // bound to the calling thread's looper, which is the main thread for both init()
                // and the receiver callback.
                new android.os.Handler()
                        .postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                finish();
                            }
                        }, 2000);
        }
    }

    /**
     * Styles the waiting state: hides the amount and colours the status text and icon from the
     * enum's resources.
     */
    private void applyStatusStyles(PaymentStatus status) {

        amount_view.setVisibility(View.GONE);
        txtPaymentStatus.setText(status.msgTextResId);
        txtPaymentStatus.setTextColor(ContextCompat.getColor(this, status.iconColorResId));
        imgPaymentStatus.setImageResource(status.iconResId);
        imgPaymentStatus.setColorFilter(ContextCompat.getColor(this, status.iconColorResId), PorterDuff.Mode.SRC_IN);
    }

    /**
     * Styles a final state: hides the countdown, pulse, intro text and amount, shows the status
     * icon, and relabels the cancel button as close.
     */
    private void applySuccessStyles(PaymentStatus status) {

        pulsator.setVisibility(View.GONE);
        cancel_payment.setText(R.string.close);

        progressBar.setVisibility(View.GONE);
        textIndicator.setVisibility(View.GONE);
        info_text_section.setVisibility(View.GONE);
        amount_view.setVisibility(View.GONE);
        imgPaymentStatus.setVisibility(View.VISIBLE);
        txtPaymentStatus.setText(status.msgTextResId);
        txtPaymentStatus.setTextColor(ContextCompat.getColor(this, status.iconColorResId));
        imgPaymentStatus.setImageResource(status.iconResId);
        imgPaymentStatus.setColorFilter(ContextCompat.getColor(this, status.iconColorResId), PorterDuff.Mode.SRC_IN);
    }

    /**
     * Builds the intent that opens this screen directly in the success state; there is no
     * countdown and the screen closes after the delay.
     */
    public static Intent createSuccess(Context context) {
        final Intent i = new Intent(context, PaymentActivity.class);
        i.putExtra(PAYMENT_STATUS_CODE_TAG, PAYMENT_STATUS_CODE_SUCCESS);
        return i;
    }

    /**
     * Builds the intent for the waiting state, which starts the 60-second countdown.
     */
    public static Intent createCountdown(Context context) {
        final Intent i = new Intent(context, PaymentActivity.class);
        i.putExtra(PAYMENT_STATUS_CODE_TAG, PAYMENT_STATUS_CODE_IN_PROGRESS);
        return i;
    }

    /**
     * Builds the intent for the failure state; like success, it closes after the delay.
     */
    public static Intent createFail(Context context) {
        final Intent i = new Intent(context, PaymentActivity.class);
        i.putExtra(PAYMENT_STATUS_CODE_TAG, PAYMENT_STATUS_CODE_FAIL);
        return i;
    }

    @Override
    public void onBackPressed() {
        // While waiting, back only asks for confirmation. After success it returns RESULT_OK. In
        // any other case, such as FAIL, the payment is stopped before the default back handling.
        if (currentStatus == PaymentStatus.IN_PROGRESS) {
            showCancelPaymentDialog();
        } else if (currentStatus == PaymentStatus.SUCCESS) {
            setResult(RESULT_OK, new Intent());
            finish();
        } else {
            MWallet.getPaymentService().stopPayment();
            super.onBackPressed();
        }
    }

    private void showCancelPaymentDialog() {
        AlertDialog.Builder builder;
        // On API 23 and above the platform Material light alert theme is used; older versions use
        // the builder's default theme.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            builder = new AlertDialog.Builder(this, android.R.style.Theme_Material_Light_Dialog_Alert);
        } else {
            builder = new AlertDialog.Builder(this);
        }
        builder.setTitle(R.string.information);
        builder.setMessage(cancel_payment_text);
        builder.setPositiveButton(getString(R.string.yes), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                // Confirming stops the payment through the SDK but leaves this screen open; the
                // status then changes only if a broadcast arrives.
                MWallet.getPaymentService().stopPayment();
            }
        });
        builder.setNegativeButton(getString(R.string.no), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
        // Not cancelable, so tapping outside or pressing back cannot dismiss the dialog without
        // choosing yes or no.
        builder.setCancelable(false);


        String myTitle = getString(R.string.information);

        TextView Title = new TextView(getApplicationContext());

        Title.setTextSize(TypedValue.COMPLEX_UNIT_SP, 30);

        LinearLayout.LayoutParams parms = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        parms.setMargins(0, 5, 0, 0);

        SpannableStringBuilder SS = new SpannableStringBuilder();
        SS.append(myTitle);

        Typeface m_tf = TypefaceUtils.load(getAssets(), "fonts/tanseek_regular.ttf");
        // Applies the regular asset font to the whole title through a Calligraphy span covering
        // the full title length.
        SS.setSpan(new CalligraphyTypefaceSpan(m_tf), 0, myTitle.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);

        Title.setPadding(73, 10, 70, 0);
        Title.setLayoutParams(parms);
        Title.setLineSpacing(0.7f, 0.8f);
        Title.setText(SS, TextView.BufferType.SPANNABLE);
        Title.setTextColor(Color.parseColor("#831031"));
        builder.setCustomTitle(Title);

        // Text size and colour for the message and buttons are set after show(), because the
        // AlertDialog creates those views only when it is shown.
        AlertDialog mDialog = builder.create();
        mDialog.show();


        WindowManager.LayoutParams layoutParams = mDialog.getWindow().getAttributes();
        TextView messageText = (TextView) mDialog.findViewById(android.R.id.message);
        messageText.setTextSize(25);

        Button btnPositive = mDialog.getButton(DialogInterface.BUTTON_POSITIVE);
        btnPositive.setTextSize(25);
        btnPositive.setTextColor(Color.parseColor("#831031"));

        Button btnNegative = mDialog.getButton(DialogInterface.BUTTON_NEGATIVE);
        btnNegative.setTextSize(25);
        btnNegative.setTextColor(Color.parseColor("#831031"));
    }

    public void setLocalization() {
        try {
            CBQServerManager mCBMServer = CBQServerManager.getInstance(getApplicationContext());
            JSONObject localization = mCBMServer.getLocalization();
            // All four texts come from the server manager's localization JSON; the first key that
            // is missing stops the rest, and any failure is only printed, leaving layout defaults
            // in place.
            subtitle.setText(localization.getString("dw_wallet"));
            info_text.setText(localization.getString("dw_payment_intro"));
            cancel_payment.setText(localization.getString("dw_confirm_cancel_payment_title"));
            cancel_payment_text = localization.getString("dw_confirm_cancel_payment_message");

        } catch (JSONException e) {
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Maps each payment state to its message string, icon colour and icon drawable, which the two
     * style methods read; all three states use white for the colour.
     */
    enum PaymentStatus {
        IN_PROGRESS(R.string.payment_in_progress_msg, android.R.color.white, R.drawable.ic_ico_nfc),
        SUCCESS(R.string.payment_success, android.R.color.white, R.drawable.ic_ico_success),
        FAIL(R.string.payment_failed,  android.R.color.white, R.drawable.ic_ico_fail);

        private final int msgTextResId;
        private final int iconColorResId;
        private final int iconResId;

        PaymentStatus(@StringRes int msgTextResId, @ColorRes int iconColorResId, @DrawableRes int iconResId) {
            this.msgTextResId = msgTextResId;
            this.iconColorResId = iconColorResId;
            this.iconResId = iconResId;
        }

        /**
         * Reverses the extra codes set by the factory methods, returning null for any other value,
         * for example -1 when the extra is missing.
         */
        public static PaymentStatus fromStatusCode(int statusCode) {
            if (statusCode == PAYMENT_STATUS_CODE_IN_PROGRESS) {
                return IN_PROGRESS;
            } else if (statusCode == PAYMENT_STATUS_CODE_SUCCESS) {
                return SUCCESS;
            } else if (statusCode == PAYMENT_STATUS_CODE_FAIL) {
                return FAIL;
            } else {
                return null;
            }
        }
    }

}
