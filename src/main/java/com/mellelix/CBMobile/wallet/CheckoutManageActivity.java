/*
 * Shows a pending wallet checkout and lets the user pick shipping and billing addresses before
 * authorizing it. onCreate takes the checkout id from the CBQServerManager singleton and asks the
 * payment provider's Masterpass service for the checkout details, with mListener receiving the
 * answer. On success the listener stores the information and address lists in the CheckoutUtils
 * singleton, preselects the addresses flagged default, and fills the merchant, amount and order
 * fields. The address rows open CheckoutAddressActivity under request codes 300 and 301, and
 * authorize opens CheckoutCardActivity under 500 once both addresses are chosen. initComponents
 * must run before readCheckoutIdFromIntent so the listener exists when the fetch starts.
 */
package com.mellelix.CBMobile.wallet;

import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.Typeface;
import android.os.Bundle;
import android.util.Log;
import android.util.TypedValue;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;

import com.mellelix.CBMobile.CBQBaseActivity;
import com.mellelix.CBMobile.CBQMainActivity;
import com.mellelix.CBMobile.CBQServerManager;
import com.mellelix.CBMobile.R;
import com.mellelix.CBMobile.models.AddressWrapper;
import com.mellelix.CBMobile.utils.CheckoutUtils;
import com.mellelix.CBMobile.utils.DialogUtils;
import com.fenlenix.mcv2.paymentprovider.MastercardPaymentProvider;
import com.fenlenix.mcv2.paymentprovider.remote.listeners.CheckoutResultListener;
import com.fenlenix.mcv2.paymentprovider.remote.models.BillingAddress;
import com.fenlenix.mcv2.paymentprovider.remote.models.CheckoutInformation;
import com.fenlenix.mcv2.paymentprovider.remote.models.ShippingAddress;
import com.fenlenix.mwalletsdk.MWallet;
import com.fenlenix.mwalletsdk.database.DatabaseManager;
import com.fenlenix.mwalletsdk.database.error.WalletDatabaseException;
import com.fenlenix.mwalletsdk.database.tables.CardTable;
import com.fenlenix.mwalletsdk.errors.IWalletError;
import com.fenlenix.mwalletsdk.model.card.WalletCard;

import info.androidhive.fontawesome.FontDrawable;

import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class CheckoutManageActivity extends CBQBaseActivity {
    private static final String TAG = "Wallet Checkout Manage";
    private CheckoutInformation checkoutInformation;
    /**
     * Set once from the server manager and used for both the fetch and the abort call, so both
     * refer to the same checkout.
     */
    private String pendingCheckoutId;
    /**
     * Set true only in onActivityResult just before this screen finishes and restarts itself with
     * its own intent; onDestroy reads it.
     */
    private boolean relaunching;
    private LinearLayout select_shipping, select_billing, checkout_section;
    private Button checkout_authorize;
    /**
     * Created in onCreate, shown by getCheckoutInfo and dismissed by every listener callback,
     * whichever one fires.
     */
    ProgressDialog myDialog;
    /**
     * Localized prefix loaded by setLocalization and joined with a space before the order number
     * in populateUI.
     */
    String order_no;
    String validate_address_msg;
    /**
     * One listener serves both getCheckoutInformation and abortCheckout, so its onCheckoutAborted
     * and onError handle results from either call.
     */
    CheckoutResultListener mListener;
    private TextView shipping, billing, shipping_address_label, billing_address_label;
    private TextView checkout_amount, checkout_order, merchant_name;
    private ImageView shipping_icon, billing_icon;

    private CheckBox cbdefault;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayShowTitleEnabled(false);
        checkout_section = findViewById(R.id.checkout_section);
        shipping_address_label = findViewById(R.id.shipping_address_label);
        billing_address_label = findViewById(R.id.billing_address_label);
        select_shipping = findViewById(R.id.select_shipping);
        select_billing = findViewById(R.id.select_billing);
        checkout_authorize = findViewById(R.id.checkout_authorize);
        merchant_name = findViewById(R.id.merchant_name);
        checkout_amount = findViewById(R.id.checkout_amount);
        checkout_order = findViewById(R.id.checkout_order);
        shipping = findViewById(R.id.shipping);
        billing = findViewById(R.id.billing);
        shipping_icon = findViewById(R.id.shipping_icon);
        billing_icon = findViewById(R.id.billing_icon);
        // The light face is used for the checkbox and the bold face for the amount and merchant
        // name.
        Typeface tf_light = Typeface.createFromAsset(getAssets(), "fonts/tanseek_regular.ttf");
        Typeface tf_bold = Typeface.createFromAsset(getAssets(), "fonts/tanseek_bold.otf");


        cbdefault =findViewById(R.id.cbdefault);
        cbdefault.setTextSize(TypedValue.COMPLEX_UNIT_SP, 21);
        cbdefault.setTypeface(tf_light);



        // A single drawable instance is set on both the shipping and billing icons.
        FontDrawable drawable = new FontDrawable(this, R.string.fa_map_marker_alt_solid, true, false);
        drawable.setTextColor(ContextCompat.getColor(this, R.color.colorAccent));
        drawable.setTextSize(20);
        shipping_icon.setImageDrawable(drawable);
        billing_icon.setImageDrawable(drawable);


        checkout_amount.setTextSize(TypedValue.COMPLEX_UNIT_SP, 45);
        checkout_amount.setTypeface(tf_bold);
        merchant_name.setTypeface(tf_bold);


        checkout_authorize.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                validateCheckout();
            }
        });


        select_shipping.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent navigateIntent = new Intent(CheckoutManageActivity.this, CheckoutAddressActivity.class);
                navigateIntent.putExtra("CK_ADDRESS_TYPE", "SHIPPING");
                // onActivityResult tells the two address screens apart by request code, 300 for
                // shipping and 301 for billing.
                startActivityForResult(navigateIntent, 300);
            }
        });
        select_billing.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent navigateIntent = new Intent(CheckoutManageActivity.this, CheckoutAddressActivity.class);
                navigateIntent.putExtra("CK_ADDRESS_TYPE", "BILLING");
                startActivityForResult(navigateIntent, 301);
            }
        });


        TextView back_button = (TextView) toolbar.findViewById(R.id.back_button);
        back_button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                goBack();
            }
        });

        TextView logout_button =(TextView) toolbar.findViewById(R.id.logout_button);
        logout_button.setOnClickListener( new View.OnClickListener() {
            @Override
            public void onClick(View v) {
               logoutProcess();
            }
        });

        // The dialog must exist before readCheckoutIdFromIntent, because getCheckoutInfo shows it.
        myDialog = DialogUtils.showProgressDialog(this, getString(R.string.loading));
        // Runs before the fetch so placeholders and order_no are set before the asynchronous
        // result reaches populateUI.
        setLocalization();
        this.initComponents();
        readCheckoutIdFromIntent();
        CBQMainActivity.getInstance().restartSessionTimeOut();
    }

    /**
     * Reads the id from the server manager rather than from the launching intent, then starts the
     * fetch at once.
     */
    private void readCheckoutIdFromIntent() {
        pendingCheckoutId = CBQServerManager.getInstance(getApplicationContext()).getCheckoutID();
        getCheckoutInfo();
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

    @Override
    protected int getLayoutResourceId() {
        return R.layout.activity_checkout_manage;
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    public void onDestroy() {
        // Clears the shared checkout state so selections from this checkout do not carry into the
        // next one, unless this screen has relaunched itself for the same checkout.
        if (!relaunching) {
            CheckoutUtils.getInstance().clearCheckout();
        }
        super.onDestroy();
    }

    private void initComponents() {
        // Each callback first reveals the checkout section and dismisses the progress dialog, then
        // acts on the result.
        mListener = new CheckoutResultListener() {
            @Override
            public void onCheckoutAvailable(CheckoutInformation checkoutInformation) {
                checkout_section.setVisibility(View.VISIBLE);
                myDialog.dismiss();

                try {
                    if (checkoutInformation != null) {
                        Log.i(TAG, "onCheckoutAvailable: "+checkoutInformation.toJSON().toString());

                        // populateUI, the other checkout screens and onActivityResult read this
                        // shared copy, not the callback parameter.
                        CheckoutUtils.getInstance().setCheckoutInformation(checkoutInformation);

                        // --- Ship
                        CheckoutUtils.getInstance().setShippingAddresses(checkoutInformation.getShipping());
                        // --- Bill
                        CheckoutUtils.getInstance().setBillingAddresses(checkoutInformation.getBilling());


                        // --- Shipping Default
                        if (!checkoutInformation.getShipping().isEmpty()) {
                            // Only the first address flagged default is selected. For example,
                            // with A (not default), B (default) and C (default), B is chosen. If
                            // none is flagged, no shipping is set, the placeholder text stays, and
                            // validateCheckout refuses to continue until the user picks one.
                            for (ShippingAddress address : checkoutInformation.getShipping()) {
                                if (address.isDefault()) {
                                    AddressWrapper addressWrapper = new AddressWrapper(address);
                                    CheckoutUtils.getInstance().setCheckoutShipping(addressWrapper);
                                    setupShipping();
                                    break;
                                }
                            }
                        }

                        // --- Billing Default
                        if (!checkoutInformation.getBilling().isEmpty()) {
                            // Same rule as shipping: the first billing address flagged default
                            // wins, and with none flagged the user must choose one.
                            for (BillingAddress address : checkoutInformation.getBilling()) {
                                if (address.isDefault()) {
                                    AddressWrapper addressWrapper = new AddressWrapper(address);
                                    CheckoutUtils.getInstance().setCheckoutBilling(addressWrapper);
                                    setupBilling();
                                    break;
                                }
                            }
                        }

                        // Runs after CheckoutUtils has been filled above, so populateUI finds the
                        // information it reads back.
                        populateUI();
                    } else {
                        // No checkout information: close and report the payment as aborted
                        finish();
                        Toast.makeText(getApplicationContext(),getString(R.string.payment_aborted),Toast.LENGTH_SHORT).show();
                    }


                } catch (JSONException e) {
                    e.printStackTrace();
                    // Unreadable checkout information closes the screen
                    finish();
                }
            }

            // Reached after abortCheckout, and also if the service reports an aborted checkout
            // during the fetch; either way the screen closes.
            @Override
            public void onCheckoutAborted(CheckoutInformation checkoutInformation) {
                checkout_section.setVisibility(View.VISIBLE);
                myDialog.dismiss();
                try {
                    Log.i(TAG, "onCheckoutAborted: "+checkoutInformation.toJSON().toString());
                    Toast.makeText(getApplicationContext(),getString(R.string.payment_aborted),Toast.LENGTH_SHORT).show();
                    finish();
                } catch (JSONException e) {
                    e.printStackTrace();
                    Toast.makeText(getApplicationContext(),e.getMessage(),Toast.LENGTH_SHORT).show();
                    finish();

                }
            }

            // Any service error from the fetch or the abort shows its message and closes the
            // screen.
            @Override
            public void onError(IWalletError iWalletError) {
                checkout_section.setVisibility(View.VISIBLE);
                myDialog.dismiss();
                Log.e("MPTestAct", "onError: " + iWalletError.getErrorMessage());
                Toast.makeText(getApplicationContext(),iWalletError.getErrorMessage(),Toast.LENGTH_SHORT).show();
                finish();
            }
        };
    }

    /**
     * Each card is inserted on its own. A database failure on one card is logged and the loop goes
     * on with the rest, so a partial save is possible.
     */
    private void saveCardsOnDb(List<WalletCard> cardList){
        DatabaseManager databaseManager = MWallet.getInstance().getSdkContext().getDatabaseManager();
        for(WalletCard card: cardList){
            try {
                // --- Save the card on DB
                databaseManager.getCardDao().insertCard(CardTable.CardValues.createDefault(card),true);
            } catch (WalletDatabaseException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Public with a single View parameter, which is the signature an XML onClick attribute
     * requires.
     */
    public void onAbortClick(View view) {
        abortCheckout();
    }

    /**
     * The result arrives later in mListener; nothing here waits for it.
     */
    private void getCheckoutInfo() {
        myDialog.show();
        MWallet.getProvider(MastercardPaymentProvider.class).getMasterpassService()
                .getCheckoutInformation(pendingCheckoutId, mListener);
    }

    /**
     * Checks the selections held in CheckoutUtils, not the text shown, so placeholders never pass.
     * Both must be non-null to continue.
     */
    private void validateCheckout() {
        AddressWrapper shipping = CheckoutUtils.getInstance().getCheckoutShipping();
        AddressWrapper billing = CheckoutUtils.getInstance().getCheckoutBilling();
        if (shipping != null && billing != null) {
            Intent navigateIntent = new Intent(this, CheckoutCardActivity.class);
            // Any result under code 500, including a cancel, makes onActivityResult close this
            // screen.
            startActivityForResult(navigateIntent, 500);
        } else {
            Toast.makeText(this, getString(R.string.valid_shipping_billing), Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Reuses mListener, so the outcome lands in onCheckoutAborted or onError, and both finish the
     * screen.
     */
    public void abortCheckout() {
        MWallet.getProvider(MastercardPaymentProvider.class).getMasterpassService()
                .abortCheckout(pendingCheckoutId, mListener);
    }

    /**
     * With no stored information nothing changes and the authorize button keeps its layout state.
     * Example: a prefix "Order No:" and order number 1234 give "Order No: 1234".
     */
    private void populateUI() {
        CheckoutInformation cI = CheckoutUtils.getInstance().getCheckoutInformation();
        if (cI != null) {
            merchant_name.setText(cI.getCheckout().getDetails().getMerchantName());
            checkout_amount.setText(cI.getCheckout().getDetails().getReadableAmount());
            checkout_order.setText(order_no + " " + cI.getCheckout().getDetails().getOrderNumber());
            checkout_authorize.setEnabled(true);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // For 300 and 301, a non-null status extra restarts this screen with its original intent
        // so the checkout is fetched again. relaunching is set first so onDestroy keeps the shared
        // CheckoutUtils state. With no data or no status, only the chosen address text is redrawn
        // from CheckoutUtils.
        switch (requestCode) {
            case 300:
                if (data != null) {
                    String status = data.getExtras().getString(("status"));
                    if (status != null) {
                        relaunching = true;
                        finish();
                        startActivity(getIntent());
                    } else {
                        setupShipping();
                    }
                } else {
                    setupShipping();
                }
                break;
            case 301:
                if (data != null) {
                    String status = data.getExtras().getString(("status"));
                    if (status != null) {
                        relaunching = true;
                        finish();
                        startActivity(getIntent());
                    } else {
                        setupBilling();
                    }
                } else {
                    setupBilling();
                }
                break;
            // The card screen's result code is not checked; returning from it always closes this
            // screen.
            case 500:
                goBack();
                break;
        }
    }

    /**
     * Shows the current shipping selection as alias, lines, city, country and zip. Example: "Home
     * - 1 Main St Apt 2, " then a newline, then "Doha, QA 12345". Any exception from the wrapper
     * is logged and leaves the text unchanged.
     */
    private void setupShipping() {
        try{
        AddressWrapper shippingCheckout = CheckoutUtils.getInstance().getCheckoutShipping();
        if (shippingCheckout != null) {
            shipping.setText(shippingCheckout.getAlias() + " - " + shippingCheckout.getLine1() + " " + shippingCheckout.getLine2() + ", \n" + shippingCheckout.getCity() + ", " +
                    shippingCheckout.getCountry() + " " + shippingCheckout.getZip());
        }}catch (Exception e){
            e.printStackTrace();
        }
    }

    /**
     * Same layout as shipping but without the commas. Example: "Home - 1 Main St Apt 2 " then a
     * newline, then "Doha QA 12345".
     */
    private void setupBilling() {
try{
        AddressWrapper billingCheckout = CheckoutUtils.getInstance().getCheckoutBilling();
        if (billingCheckout != null) {
            billing.setText(billingCheckout.getAlias() + " - " + billingCheckout.getLine1() + " " + billingCheckout.getLine2() + " \n" + billingCheckout.getCity() + " " +
                    billingCheckout.getCountry() + " " + billingCheckout.getZip());
        }}catch (Exception e){
            e.printStackTrace();
        }
    }

    private void goBack() {
        finish();
    }


    /**
     * Keys are read in order, and the first missing one throws and skips all later ones. For
     * example, if dw_shipping_address_title is absent, order_no and the validation message are
     * already set, but every label after it keeps its layout text.
     */
    public void setLocalization() {
        try {
            JSONObject jsonObject = CBQServerManager.getInstance(getApplicationContext()).getLocalization();
            order_no = jsonObject.getString("dw_order_no");
            validate_address_msg = jsonObject.getString("dw_valid_shipping_billing");
            shipping_address_label.setText(jsonObject.getString("dw_shipping_address_title"));
            billing_address_label.setText(jsonObject.getString("dw_billing_address_title"));
            shipping.setText(jsonObject.getString("dw_select_shipping_placeholder"));
            billing.setText(jsonObject.getString("dw_select_billing_placeholder"));
            checkout_authorize.setText(jsonObject.getString("dw_authorize_payment"));

        } catch (JSONException e) {
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

}
