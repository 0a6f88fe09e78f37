/*
 * Shows the success screen after a card is added to the wallet, with a localized message that
 * contains the card's masked PAN. On Continue it asks the wallet SDK for the default payment card:
 * if there is none, this card is made the default without asking; if it is another card, a
 * confirmation dialog opens; if it is this card, the screen returns at once. Each way back goes
 * through goToCardsView, which sets RESULT_OK with a "cardview" extra and finishes.
 * setLocalization must run before the placeholder replacement, the dialog and the toasts, because
 * they read the strings it stores.
 */
package com.mellelix.CBMobile.wallet;

import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Build;
import android.os.Bundle;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.util.Log;
import android.util.TypedValue;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.Toolbar;

import com.mellelix.CBMobile.CBQBaseActivity;
import com.mellelix.CBMobile.CBQMainActivity;
import com.mellelix.CBMobile.CBQServerManager;
import com.mellelix.CBMobile.R;
import com.mellelix.CBMobile.helper.Config;
import com.mellelix.CBMobile.utils.DialogUtils;
import com.fenlenix.mwalletsdk.MWallet;
import com.fenlenix.mwalletsdk.errors.IWalletError;
import com.fenlenix.mwalletsdk.listeners.CardOperationListener;
import com.fenlenix.mwalletsdk.model.CardOperation;
import com.fenlenix.mwalletsdk.model.card.WalletCard;

import org.json.JSONException;
import org.json.JSONObject;

import uk.co.chrisjenx.calligraphy.CalligraphyTypefaceSpan;
import uk.co.chrisjenx.calligraphy.TypefaceUtils;

public class WalletSuccessActivity extends CBQBaseActivity{

    /**
     * Log tag used when setting the default card fails.
     */
    private String TAG ="Wallet Success Activity:";
    private Button continueBtn;
    /**
     * Set again on each Continue click from the current card.
     */
    String instrumentID;
    ProgressDialog myDialog;

    TextView congrats , dynamicText;
    TextView subtitle;
    /**
     * Localized strings filled by setLocalization; a key that throws leaves every later string
     * null.
     */
    String dynamic_text , default_title , default_msg , default_success , default_error;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Toolbar mainToolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(mainToolbar);
        getSupportActionBar().setDisplayShowTitleEnabled(false);

        TextView backButton = (TextView)mainToolbar.findViewById(R.id.back_button);

        backButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                goToCardsView();
            }
        });

        // Read once when the screen is created; final so the click listener can use it.
        final WalletCard card = CBQServerManager.getInstance(getApplicationContext()).getCurrentWalletCard();

        subtitle = (TextView)findViewById(R.id.subtitle);
        congrats = (TextView)findViewById(R.id.congrats);
        dynamicText = (TextView)findViewById(R.id.dynamic_card_text);
        continueBtn = (Button) findViewById(R.id.continue_btn);

        myDialog = DialogUtils.showProgressDialog(this, getString(R.string.loading));
        TextView logoutButton = (TextView)mainToolbar.findViewById(R.id.logout_button);

        // Has to run before the check below, because it fills dynamic_text.
        setLocalization();
        continueBtn.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {


                // If the card has no instrument id, the click does nothing.
                instrumentID = card.getInstrumentId();

                if(instrumentID != null) {
                    final WalletCard defaultCard = MWallet.getCardService().getDefaultCardForPayment();
                    if (defaultCard == null) {
                        // With no default card yet, this card becomes the default with no prompt
                        // and no success toast (showMsg false).
                        defaultProcess(instrumentID, false);
                    } else {
                        // Ids are compared by value. A different default card leads to the
                        // confirmation dialog.
                        if (!defaultCard.getInstrumentId().equals(instrumentID))
                        {
                            setAsDefaultCard(instrumentID);
                        }
                        else
                        {
                            // This card is already the default, so nothing is changed and the
                            // screen returns at once.
                            Config.CURRENT_INDEX = 0;
                            goToCardsView();
                        }
                    }
                }
            }
        });
        logoutButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                logoutProcess();
            }
        });

        // Replaces the text set by setLocalization. The placeholder "XXXX" in the localized
        // message is swapped for the masked PAN, so "Your card XXXX is ready" shows the card's
        // masked number. If the key was missing, the message is left as it was.
        if (dynamic_text != null) {
            String s = dynamic_text.replace("XXXX",card.getMaskedPan());

            dynamicText.setText(s);
        }

        CBQMainActivity.getInstance().restartSessionTimeOut();

    }
    //Logout
    @Override
    protected void logoutProcess() {
        super.logout();

    }
    //Login
    @Override
    protected void loginProcess() {
        super.login(WalletSuccessActivity.this);
    }

    @Override
    protected void loadPushView()
    {

    }

    @Override
    protected void navigationWalletProcess(Intent value) {

        }
    /**
     * Returns the intent that started this screen, with the extra "cardview"=“cardview” and
     * RESULT_OK, then finishes.
     */
    private void goToCardsView()
    {

        Intent i = getIntent();
        i.putExtra("cardview", "cardview");
        i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
        setResult(RESULT_OK, i);
        finish();
    }

    /**
     * Asks the wallet SDK to make the card the default and returns through the listener. On
     * success it shows the success toast if showMsg is set, resets Config.CURRENT_INDEX to 0 and
     * returns. On failure it shows the error toast, logs the error and stays on this screen, so
     * Continue can be pressed again.
     */
    private void defaultProcess(final String instrumentId , final boolean showMsg)
    {
        MWallet.getCardService().setCardAsDefault(instrumentId, new CardOperationListener() {
            @Override
            public void onOperationDone() {
                if(showMsg)
                {
                    Toast.makeText(getApplicationContext(), default_success, Toast.LENGTH_LONG).show();
                }
                Config.CURRENT_INDEX = 0;
                goToCardsView();
            }
            @Override
            public void onOperationFail(CardOperation op, IWalletError error) {
                Toast.makeText(getApplicationContext(), default_error, Toast.LENGTH_LONG).show();
                Log.e(TAG , error.toString());

            }

        });
    }

    /**
     * Confirmation dialog for replacing the existing default card. Yes sets this card as default
     * and shows the success toast; Cancel resets the index and returns without changing the
     * default. setCancelable(false) means the user has to pick one of the two buttons.
     */
    private void setAsDefaultCard(final String instrumentId)
    {
        String title = default_title;
        AlertDialog.Builder builder;
        // On API 23 and above the device's light alert theme is used; older versions get the
        // default theme.
        if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            builder = new AlertDialog.Builder(this, android.R.style.Theme_DeviceDefault_Light_Dialog_Alert);
        } else {
            builder = new AlertDialog.Builder(this);
        }
        builder.setTitle(title)

                .setMessage(default_msg)
                .setPositiveButton(getString(R.string.yes), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        defaultProcess(instrumentId , true);
                    }
                })
                .setNegativeButton(getString(R.string.cancel), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        Config.CURRENT_INDEX = 0;
                        goToCardsView();
                    }
                })
                .setCancelable(false);

        // Custom title view: the whole title, from 0 to its length, gets the bold asset font
        // through a Calligraphy span, with 74 px padding on the left and right.
        TextView tv = new TextView(getApplicationContext());

        tv.setTextSize(TypedValue.COMPLEX_UNIT_SP , 28);

        LinearLayout.LayoutParams lparams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,
                LinearLayout.LayoutParams.WRAP_CONTENT);
        lparams.setMargins(0, 0, 0, 0);

        SpannableStringBuilder str = new SpannableStringBuilder();
        str.append(title);

        // Set the font in the span and use it as usual
        Typeface font = TypefaceUtils.load(getResources().getAssets(), "fonts/tanseek_bold.otf");

        CalligraphyTypefaceSpan fontSpan = new CalligraphyTypefaceSpan(font);
        str.setSpan(fontSpan, 0, title.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

        tv.setPadding(74, 0, 74, 0);
        tv.setLayoutParams(lparams);
        tv.setLineSpacing(.7f, .8f);
        tv.setText(str, TextView.BufferType.SPANNABLE);
        tv.setTextColor(Color.parseColor("#831031"));

        builder.setCustomTitle(tv);
        final AlertDialog dialog = builder.create();
        // The message view and the buttons are styled only after show(), because an AlertDialog
        // builds those views when it is shown, and getButton returns null before that.
        dialog.show();


        // modify buttons
        WindowManager.LayoutParams param = dialog.getWindow().getAttributes();

        TextView message = (TextView) dialog.findViewById(android.R.id.message);
        message.setTextSize(25);

        Button posButton = dialog.getButton(AlertDialog.BUTTON_POSITIVE);
        posButton.setTextSize(25);
        posButton.setTextColor(Color.parseColor("#831031"));
        Button negButton = dialog.getButton(AlertDialog.BUTTON_NEGATIVE);
        negButton.setTextSize(25);
        negButton.setTextColor(Color.parseColor("#831031"));

    }

    /**
     * Fills the on-screen texts and stores the title, message and toast strings used later by the
     * dialog and by defaultProcess. A missing key stops at that point, so later fields keep their
     * old values or stay null.
     */
    public void setLocalization()
    {
        try{
            JSONObject localization = CBQServerManager.getInstance(getApplicationContext()).getLocalization();
            dynamic_text = localization.getString("dw_wallet_success_card_msg");
            subtitle.setText(localization.getString("dw_digitalization_success"));
            congrats.setText(localization.getString("dw_congratulations"));
            dynamicText.setText(localization.getString("dw_wallet_success_card_msg"));
            continueBtn.setText(localization.getString("dw_continue_btn"));
            default_title= localization.getString("dw_set_default_card");
            default_msg = localization.getString("dw_default_card_msg");
            default_success = localization.getString("dw_default_card_success");
            default_error = localization.getString("dw_default_card_error");
        }
        catch(JSONException je)
        {
            je.printStackTrace();
        }
        catch(Exception e)
        {
            e.printStackTrace();
        }

    }
    /**
     * Layout resource this screen hands to the base activity.
     */
    protected int getLayoutResourceId(){
        return R.layout.activity_wallet_success;
    }
}
