/*
 * Shows the details of one transaction, taken from the shared server manager: its date, merchant
 * and amount with currency, in a bold font loaded from the app's assets, with captions from a
 * localization JSON. onCreate wires the toolbar's back button (close the screen) and logout
 * button, binds the views, fills the values and then the captions, and restarts the session
 * timeout held by the main activity.
 */
package com.mellelix.CBMobile.wallet;

import android.content.Intent;
import android.graphics.Typeface;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;

import com.mellelix.CBMobile.CBQBaseActivity;
import com.mellelix.CBMobile.CBQMainActivity;
import com.mellelix.CBMobile.CBQServerManager;
import com.mellelix.CBMobile.R;
import com.mellelix.CBMobile.models.TransactionItem;

import java.text.ParseException;

import org.json.JSONException;
import org.json.JSONObject;

public class TransactionDetailActivity extends CBQBaseActivity{

    private TextView subtitle;
    private TextView amount_label;
    private TextView trasamount;
    private TextView merchant_label;
    private TextView trasMerchant;
    private TextView date_label;
    private TextView trasDate;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Toolbar mainToolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(mainToolbar);
        getSupportActionBar().setDisplayShowTitleEnabled(false);

        TextView backButton = (TextView)mainToolbar.findViewById(R.id.back_button);
        TextView logoutButton = (TextView)mainToolbar.findViewById(R.id.logout_button);
        // Loaded once and applied only to the three value views; the caption views keep their
        // default font.
        Typeface fontSemibold = Typeface.createFromAsset(getAssets() , "fonts/tanseek_bold.otf");

        backButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                finish();
            }
        });
        logoutButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                logoutProcess();
            }
        });

        subtitle = (TextView)findViewById(R.id.subtitle);
        date_label = (TextView)findViewById(R.id.date_label);
        merchant_label = (TextView)findViewById(R.id.merchant_label);
        amount_label = (TextView)findViewById(R.id.amount_label);
        trasDate = (TextView)findViewById(R.id.checkout_date);
        trasMerchant = (TextView)findViewById(R.id.checkout_amount);
        trasamount = (TextView)findViewById(R.id.checkout_card);

        trasDate.setTypeface(fontSemibold);
        trasMerchant.setTypeface(fontSemibold);
        trasamount.setTypeface(fontSemibold);

        // Values and captions are filled separately, so a failure in one step does not stop the
        // other.
        loadTransactionDetails();
        setLocalization();
        // Each time this screen is created, the main activity's session timeout starts again.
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
        super.login(TransactionDetailActivity.this);
    }

    private void loadTransactionDetails()
    {
        // The transaction comes from the server manager singleton, not from the intent extras.
        TransactionItem txnItem = CBQServerManager.getInstance(getApplicationContext()).getTransactionItem();
        // getTransDetailDate can throw ParseException; it runs first, so a bad date also leaves
        // merchant and amount empty.
        try {
            trasDate.setText(txnItem.getTransDetailDate());

            trasMerchant.setText(txnItem.getMerchant());

            trasamount.setText(txnItem.getAmountWithCurrency());

        } catch(ParseException e) {
            e.printStackTrace();
        }
    }

    public void setLocalization()
    {
        try{
            // getString throws JSONException for a missing key, which stops the remaining
            // captions; any other exception is also only logged.
            JSONObject localization = CBQServerManager.getInstance(getApplicationContext()).getLocalization();
            subtitle.setText(localization.getString("dw_transaction_detail"));
            date_label.setText(localization.getString("dw_checkout_date"));
            merchant_label.setText(localization.getString("dw_merchant"));
            amount_label.setText(localization.getString("dw_checkout_amount"));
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
        return R.layout.activity_transaction_detail;
    }
    /**
     * This screen shows no push view.
     */
    @Override
    protected void loadPushView()
    {

    }

    /**
     * Wallet navigation requests are ignored here.
     */
    @Override
    protected void navigationWalletProcess(Intent value)
    {

    }

}
