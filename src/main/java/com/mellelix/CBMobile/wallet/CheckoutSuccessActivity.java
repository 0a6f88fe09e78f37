/*
 * Shows the receipt for a completed checkout. It clears the stored checkout id on the server
 * manager, reads the checkout information and the chosen card from the CheckoutUtils singleton,
 * and fills in the order, amount, merchant, card and today's date. Label texts come from the
 * server's localization JSON. Done returns RESULT_OK to the launching screen and finishes.
 */
package com.mellelix.CBMobile.wallet;

import android.content.Intent;
import android.graphics.Typeface;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;

import com.mellelix.CBMobile.CBQBaseActivity;
import com.mellelix.CBMobile.CBQMainActivity;
import com.mellelix.CBMobile.CBQServerManager;
import com.mellelix.CBMobile.R;
import com.mellelix.CBMobile.utils.CheckoutUtils;
import com.fenlenix.mcv2.paymentprovider.remote.models.CheckoutInformation;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

public class CheckoutSuccessActivity extends CBQBaseActivity {
    private String TAG = "Checkout Success Activity: -";
    private Toolbar toolbar;
    private Button checkout_done;
    private TextView subtitle, receipt;
    private TextView checkout_card_number, checkout_card_name, checkout_order, checkout_receiver;
    private TextView checkout_date, checkout_amount, checkout_card;
    private TextView checkout_order_label, checkout_receiver_label;
    private TextView checkout_date_label, checkout_amount_label;
    private TextView checkout_card_label;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayShowTitleEnabled(false);
        // Bold is applied only to the value fields, not to their labels.
        Typeface tf_bold = Typeface.createFromAsset(getAssets(), "fonts/tanseek_bold.otf");
        subtitle = (TextView) findViewById(R.id.subtitle);

        receipt = (TextView) findViewById(R.id.receipt);
        checkout_order_label = (TextView) findViewById(R.id.checkout_order_label);
        checkout_receiver_label = (TextView) findViewById(R.id.checkout_receiver_label);
        checkout_date_label = (TextView) findViewById(R.id.checkout_date_label);
        checkout_amount_label = (TextView) findViewById(R.id.checkout_amount_label);
        checkout_card_label = (TextView) findViewById(R.id.checkout_card_label);


        checkout_order = (TextView) findViewById(R.id.checkout_order);
        checkout_receiver = (TextView) findViewById(R.id.checkout_receiver);
        checkout_date = (TextView) findViewById(R.id.checkout_date);
        checkout_amount = (TextView) findViewById(R.id.checkout_amount);
        checkout_card = (TextView) findViewById(R.id.checkout_card);
        checkout_card_number = (TextView) findViewById(R.id.checkout_card_number);
        checkout_card_name = (TextView) findViewById(R.id.checkout_card_name);


        checkout_order.setTypeface(tf_bold);
        checkout_receiver.setTypeface(tf_bold);
        checkout_date.setTypeface(tf_bold);
        checkout_amount.setTypeface(tf_bold);
        checkout_card.setTypeface(tf_bold);
        checkout_card_number.setTypeface(tf_bold);
        checkout_card_name.setTypeface(tf_bold);

        checkout_done = (Button) findViewById(R.id.checkout_done);

        checkout_done.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The intent is only the result payload; its target component is never started by
                // setResult.
                Intent returnIntent = new Intent(CheckoutSuccessActivity.this, CheckoutCardActivity.class);
                setResult(RESULT_OK, returnIntent);
                CheckoutSuccessActivity.this.finish();
            }
        });


        TextView back_button = (TextView) toolbar.findViewById(R.id.back_button);
        back_button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Finishing without setResult gives the caller Android's default RESULT_CANCELED.
                finish();
            }
        });


        TextView logout_button = (TextView) toolbar.findViewById(R.id.logout_button);
        logout_button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                logoutProcess();
            }
        });

        // Must come after checkout_done is looked up, since it sets the button text. The receipt
        // then needs all value views already bound.
        this.setLocalization();
        setSuccessReceipt();
        CBQMainActivity.getInstance().restartSessionTimeOut();
    }


    /**
     * Resets the stored checkout id first. It then depends on CheckoutUtils still holding both the
     * checkout information and a selected card.
     */
    private void setSuccessReceipt() {
        CBQServerManager.getInstance(getApplicationContext()).setCheckoutID("");

        CheckoutInformation cI = CheckoutUtils.getInstance().getCheckoutInformation();
        String tk = CheckoutUtils.getInstance().getCard().getMaskedPan();
        String ty = CheckoutUtils.getInstance().getCard().getCardHolder();
        String tc = CheckoutUtils.getInstance().getCard().getOriginalScheme();


        String merchantName = cI.getCheckout().getDetails().getMerchantName();
        String amount = cI.getCheckout().getDetails().getReadableAmount();

        String orderNumber = cI.getCheckout().getDetails().getOrderNumber();
        // Formats the device's current time as day, English short month and four-digit year, such
        // as "05-Mar" followed by the year. It is the display time, not a time reported by the
        // checkout.
        String CK_date = new SimpleDateFormat("dd-MMM yyyy", Locale.ENGLISH).format(new Date());


        checkout_order.setText(orderNumber);
        checkout_amount.setText(amount);
        checkout_receiver.setText(merchantName);
        // The card's original scheme is shown under the card type label.
        checkout_card.setText(tc);
        checkout_card_name.setText(ty);
        checkout_card_number.setText(tk);
        checkout_date.setText(CK_date);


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
    protected void navigationWalletProcess(Intent intent) {

    }

    @Override
    protected void loadPushView() {

    }

    /**
     * Keys are read in order, and a missing key stops the rest. For example, without dw_receiver
     * the order label is set, but the receiver, date, amount and card labels and the done button
     * keep their layout text.
     */
    public void setLocalization() {
        try {
            JSONObject jsonObject = CBQServerManager.getInstance(getApplicationContext()).getLocalization();
            subtitle.setText(jsonObject.getString("dw_transaction_detail"));

            receipt.setText(jsonObject.getString("dw_payment_receipt"));
            checkout_order_label.setText(jsonObject.getString("dw_order_no"));
            checkout_receiver_label.setText(jsonObject.getString("dw_receiver"));
            checkout_date_label.setText(jsonObject.getString("dw_checkout_date"));
            checkout_amount_label.setText(jsonObject.getString("dw_checkout_amount"));
            checkout_card_label.setText(jsonObject.getString("dw_card_type"));
            checkout_done.setText(jsonObject.getString("dw_done"));

        } catch (JSONException e) {
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    protected int getLayoutResourceId() {
        return R.layout.activity_checkout_success;
    }
}
