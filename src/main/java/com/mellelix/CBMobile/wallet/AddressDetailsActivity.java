/*
 * Shows the wallet address currently selected in the CBQServerManager singleton, with localized
 * labels, and offers edit and delete actions for it. Editing opens AddEditAddressActivity for a
 * result and closes this screen when it returns. Deleting asks for confirmation, then asks the
 * Mastercard payment provider's Masterpass service to remove the address, and on success shows a
 * dialog that sets RESULT_OK and finishes. The localized strings are held in fields filled by
 * setLocalization, which must run before setAddressDetails and the dialogs read them. A single
 * progress dialog is shared by the delete steps.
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
import android.util.TypedValue;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;

import com.mellelix.CBMobile.CBQBaseActivity;
import com.mellelix.CBMobile.CBQMainActivity;
import com.mellelix.CBMobile.CBQServerManager;
import com.mellelix.CBMobile.R;
import com.mellelix.CBMobile.models.AddressWrapper;
import com.mellelix.CBMobile.utils.DialogUtils;
import com.fenlenix.mcv2.paymentprovider.MastercardPaymentProvider;
import com.fenlenix.mcv2.paymentprovider.remote.listeners.AddressesResultListener;
import com.fenlenix.mcv2.paymentprovider.remote.models.BillingAddress;
import com.fenlenix.mcv2.paymentprovider.remote.models.ShippingAddress;
import com.fenlenix.mwalletsdk.MWallet;
import com.fenlenix.mwalletsdk.errors.IWalletError;

import info.androidhive.fontawesome.FontDrawable;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

import uk.co.chrisjenx.calligraphy.CalligraphyTypefaceSpan;
import uk.co.chrisjenx.calligraphy.TypefaceUtils;

public class AddressDetailsActivity extends CBQBaseActivity {

    private TextView subtitle;
    private Button editAddress, deleteAddress;
    private TextView country, city, address, reference, pobox, usage;
    private TextView country_label, city_label, address_label, reference_label, pobox_label, usage_label;
    /**
     * Filled only by setLocalization; they stay null if localization is absent or a key lookup
     * throws before reaching them.
     */
    String shipping_address_title,
           billing_address_title,
           delete_title,
           delete_confirm_msg,
           delete_address_error_msg,
           delete_success_msg;
    /**
     * Built once in onCreate and reused: shown when deletion is confirmed, dismissed on success,
     * on error and on cancel.
     */
    ProgressDialog myDialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_address_details);

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        // The toolbar's own back and logout text views replace the default action bar title.
        getSupportActionBar().setDisplayShowTitleEnabled(false);
        TextView backButton = (TextView) toolbar.findViewById(R.id.back_button);
        TextView logoutButton = (TextView) toolbar.findViewById(R.id.logout_button);

        // Applied only to the six value views below; the label views keep the layout's font.
        Typeface roman = Typeface.createFromAsset(this.getAssets(), "fonts/tanseek_bold.otf");

        subtitle = findViewById(R.id.subtitle);
        editAddress = findViewById(R.id.edit_address);
        deleteAddress = findViewById(R.id.delete_address);

        country = findViewById(R.id.country);
        city = findViewById(R.id.city);
        address = findViewById(R.id.address);
        reference = findViewById(R.id.reference);
        pobox = findViewById(R.id.pobox);
        usage = findViewById(R.id.usage);

        country_label = findViewById(R.id.country_label);
        city_label = findViewById(R.id.city_label);
        address_label = findViewById(R.id.address_label);
        reference_label = findViewById(R.id.reference_label);
        pobox_label = findViewById(R.id.pobox_label);
        usage_label = findViewById(R.id.usage_label);

        country.setTypeface(roman);
        city.setTypeface(roman);
        address.setTypeface(roman);
        reference.setTypeface(roman);
        pobox.setTypeface(roman);
        usage.setTypeface(roman);


        // Icon-font drawables in the accent colour, set at the left edge of the edit and delete
        // buttons.
        FontDrawable editPencil = new FontDrawable(this, R.string.fa_edit, true, false);
        editPencil.setTextColor(ContextCompat.getColor(this, R.color.colorAccent));
        editPencil.setTextSize(20f);

        FontDrawable deleteTrash = new FontDrawable(this, R.string.fa_trash_alt_solid, true, false);
        deleteTrash.setTextColor(ContextCompat.getColor(this, R.color.colorAccent));
        deleteTrash.setTextSize(20f);

        editAddress.setCompoundDrawablesWithIntrinsicBounds(editPencil, null, null, null);
        deleteAddress.setCompoundDrawablesWithIntrinsicBounds(deleteTrash, null, null, null);

        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        logoutButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                logoutProcess();
            }
        });

        /*************** Edit Address ***************/

        editAddress.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent i = new Intent(getApplicationContext(), AddEditAddressActivity.class);

                String addressType;
                AddressWrapper aw = CBQServerManager.getInstance(getApplicationContext()).getSelectedAddress();

                if (aw.getAddressType().name() == "ShippingAddress")
                    addressType = "SHIPPING";
                else
                    addressType = "BILLING";

                // Passes "update" as the string "TRUE" plus the address type; request code 5 is
                // what onActivityResult matches to close this screen.
                i.putExtra("update", "TRUE");
                i.putExtra("addressType", addressType);
                startActivityForResult(i,5);
            }
        });

        /*************** Delete Address ***************/

        deleteAddress.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                deleteAddressProcess();
            }
        });

        // Prepared here so the confirm handler and the service callbacks can show and dismiss the
        // same instance.
        myDialog = DialogUtils.showProgressDialog(this,"Deleting");
        // Order matters: setAddressDetails reads shipping_address_title and billing_address_title,
        // which setLocalization assigns.
        setLocalization();
        setAddressDetails();
        CBQMainActivity.getInstance().restartSessionTimeOut();
    }

    @Override
    protected void logoutProcess(){
        super.logout();
    }

    @Override
    protected void loadPushView() {
    }

    @Override
    protected void loginProcess(){
        super.login(this);
    }

    @Override
    protected void navigationWalletProcess(Intent nextIntent) {}

    private void setAddressDetails() {
        AddressWrapper aw = CBQServerManager.getInstance(getApplicationContext()).getSelectedAddress();
        country.setText(aw.getCountry());
        city.setText(aw.getCity());
        address.setText(aw.getLine1());
        reference.setText(aw.getAlias());
        pobox.setText(aw.getZip());

        if (aw.getAddressType().name().equals("ShippingAddress"))
            usage.setText(shipping_address_title);
        else
            usage.setText(billing_address_title);
    }

    @Override
    protected void onActivityResult(int request, int result, Intent data) {
        super.onActivityResult(request, result, data);

        // Any result code, including a cancelled edit, closes this screen, since its values were
        // loaded only once in onCreate and would be stale after an edit.
        if (request==5)
            finish();
    }

    @Override
    protected int getLayoutResourceId() {
        // Same layout that onCreate passes to setContentView.
        return R.layout.activity_address_details;
    }

    /*************** Delete Address Section ***************/

    private void deleteAddressProcess() {
        // Exactly one list gets the selected id and the other stays empty; for a shipping address
        // with id 7, shipping is [7] and billing is []. Both lists are final so the service
        // listener below can capture them.
        final List<String> shippingAddressesIds = new ArrayList<>();
        final List<String> billingAddressesIds = new ArrayList<String>();

        AddressWrapper selectedAddress = CBQServerManager.getInstance(getApplicationContext()).getSelectedAddress();

        if (selectedAddress.getAddressType().name().equals("ShippingAddress"))
            shippingAddressesIds.add(selectedAddress.getAddressTypeId());
        else
            billingAddressesIds.add(selectedAddress.getAddressTypeId());

        try {
            // If localization failed these are null, and title.length() below throws; the catch at
            // the end swallows it, so no confirmation dialog appears.
            final String title = delete_title;
            final String msg = delete_confirm_msg;

            AlertDialog.Builder builder;
            // From API 23 on, the device-default light alert theme is used; older versions use the
            // builder's default theme.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
                builder = new AlertDialog.Builder(this, android.R.style.Theme_DeviceDefault_Light_Dialog_Alert);
            else
                builder = new AlertDialog.Builder(this);

            builder.setTitle(title);
            builder.setMessage(msg);
            builder.setPositiveButton(getString(R.string.yes), new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    // The confirmation closes before the progress dialog shows; the deletion
                    // itself is asynchronous and finishes in one of the two listener methods.
                    dialog.dismiss();
                    myDialog.show();
                    MWallet.getProvider(MastercardPaymentProvider.class).getMasterpassService().deleteAddresses(shippingAddressesIds, billingAddressesIds, new AddressesResultListener() {
                        @Override
                        public void onAddressesAvailable(List<ShippingAddress> shippingAddresses, List<BillingAddress> billingAddresses) {
                            myDialog.dismiss();
                            deleteSuccessProcess();
                        }

                        @Override
                        public void onError(IWalletError iWalletError) {
                            // On failure the screen stays open with a toast of the localized error
                            // text; nothing is retried.
                            Toast.makeText(getApplicationContext(),delete_address_error_msg,Toast.LENGTH_LONG).show();
                            myDialog.dismiss();
                        }
                    });
                }
            });
            builder.setNegativeButton(getString(R.string.cancel), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // Only the progress dialog is dismissed here; the alert closes itself when its
                    // button is pressed.
                    myDialog.dismiss();
                }
            });
            // Not cancelable, so back or an outside tap cannot dismiss it without an answer.
            builder.setCancelable(false);

            LinearLayout.LayoutParams lp1 = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,LinearLayout.LayoutParams.WRAP_CONTENT);
            // Custom title view that replaces the plain title set above, so the font span can
            // cover the whole title text.
            TextView tv1 = new TextView(getApplicationContext());
            tv1.setTextSize(TypedValue.COMPLEX_UNIT_SP, 28);
            lp1.setMargins(0,0,0,0);

            final SpannableStringBuilder sb1 = new SpannableStringBuilder();
            sb1.append(title);
            final CalligraphyTypefaceSpan span = new CalligraphyTypefaceSpan(TypefaceUtils.load(getAssets(), "fonts/tanseek_bold.otf"));
            sb1.setSpan(span, 0, title.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

            tv1.setPadding(74,0,74,0);
            tv1.setLayoutParams(lp1);
            // Adds 0.7 px per line and scales line height by 0.8, tightening a title that wraps.
            tv1.setLineSpacing(0.7f,0.8f);
            tv1.setText(sb1, TextView.BufferType.SPANNABLE);
            tv1.setTextColor(Color.parseColor("#831031"));

            builder.setCustomTitle(tv1);

            final AlertDialog dlg = builder.create();
            // The message view and buttons exist only after show, and AlertDialog.getButton
            // returns null before then, so restyling has to follow this call.
            dlg.show();

            dlg.getWindow().getAttributes();
            TextView textView = dlg.findViewById(android.R.id.message);
            // setTextSize with no unit uses sp, matching the 28 sp title.
            textView.setTextSize(25);
            Button positiveButton = dlg.getButton(AlertDialog.BUTTON_POSITIVE);
            positiveButton.setTextSize(25);
            positiveButton.setTextColor(Color.parseColor("#831031"));
            Button negativeButton = dlg.getButton(AlertDialog.BUTTON_NEGATIVE);
            negativeButton.setTextSize(25);
            negativeButton.setTextColor(Color.parseColor("#831031"));

        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Same styling as the delete prompt, but with one OK button placed in the negative slot.
     */
    private void deleteSuccessProcess() {

        try {
            final String title = getString(R.string.success);
            final String msg = delete_success_msg;

            AlertDialog.Builder builder;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
                builder = new AlertDialog.Builder(this, android.R.style.Theme_DeviceDefault_Light_Dialog_Alert);
            else
                builder = new AlertDialog.Builder(this);

            builder.setTitle(title);
            builder.setMessage(msg);
            builder.setNegativeButton(getString(R.string.ok), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    Intent intent = new Intent();
                    // An empty Intent with RESULT_OK is returned to whoever started this screen
                    // before it finishes.
                    setResult(RESULT_OK, intent);
                    AddressDetailsActivity.this.finish();
                }
            });
            builder.setCancelable(false);

            LinearLayout.LayoutParams lp1 = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
            TextView tv1 = new TextView(getApplicationContext());
            tv1.setTextSize(TypedValue.COMPLEX_UNIT_SP, 28);
            lp1.setMargins(0, 0, 0, 0);

            final SpannableStringBuilder sb1 = new SpannableStringBuilder();
            sb1.append(title);
            final CalligraphyTypefaceSpan span = new CalligraphyTypefaceSpan(TypefaceUtils.load(getAssets(), "fonts/tanseek_bold.otf"));
            sb1.setSpan(span, 0, title.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

            tv1.setPadding(74, 0, 74, 0);
            tv1.setLayoutParams(lp1);
            tv1.setLineSpacing(0.7f, 0.8f);
            tv1.setText(sb1, TextView.BufferType.SPANNABLE);
            tv1.setTextColor(Color.parseColor("#831031"));

            builder.setCustomTitle(tv1);

            final AlertDialog dlg = builder.create();
            dlg.show();

            dlg.getWindow().getAttributes();
            TextView textView = dlg.findViewById(android.R.id.message);
            textView.setTextSize(25);
            Button negativeButton = dlg.getButton(AlertDialog.BUTTON_NEGATIVE);
            negativeButton.setTextSize(25);
            negativeButton.setTextColor(Color.parseColor("#831031"));
        } catch (Exception ex) {
            ex.printStackTrace();
        }

    }

    /**************************************LocalizationSection*****************************************/
    public void setLocalization() {
        // When localization is null every text keeps its layout value and the string fields stay
        // null. getString throws JSONException on a missing key, which stops the remaining
        // assignments; a missing "dw_city" leaves the city label and every assignment after it
        // unset.
        try {
            JSONObject loc = CBQServerManager.getInstance(getApplicationContext()).getLocalization();
            if (loc != null) {
                subtitle.setText(loc.getString("dw_address_details"));
                editAddress.setText(loc.getString("dw_edit_address"));
                deleteAddress.setText(loc.getString("dw_delete_address"));

                country_label.setText(loc.getString("dw_country"));
                city_label.setText(loc.getString("dw_city"));
                address_label.setText(loc.getString("dw_address"));
                reference_label.setText(loc.getString("dw_address_reference"));
                pobox_label.setText(loc.getString("dw_pobox"));
                usage_label.setText(loc.getString("dw_usage"));

                // The dialog title uses the same key as the delete button's text.
                delete_title = loc.getString("dw_delete_address");
                delete_confirm_msg = loc.getString("dw_delete_address_msg");
                delete_address_error_msg = loc.getString("dw_delete_address_error_msg");
                delete_success_msg = loc.getString("dw_delete_success_msg");

                shipping_address_title = loc.getString("dw_shipping_address_title");
                billing_address_title = loc.getString("dw_billing_address_title");

            }
        } catch (JSONException e) {
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
