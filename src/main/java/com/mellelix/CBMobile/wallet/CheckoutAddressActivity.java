/*
 * Lets the user pick a shipping or billing address during checkout and hand that choice back to
 * the screen that opened it. The "CK_ADDRESS_TYPE" intent extra chooses which list from
 * CheckoutUtils' checkout information is shown. setLocalization must run before
 * readCheckoutAddress, because that method copies the localized strings into the title and button
 * labels. Picking a row stores it in CheckoutUtils and finishes with RESULT_OK; adding an address
 * goes to the add/edit screen with request code 4, and its return finishes this screen with a
 * "reload" status.
 */
package com.mellelix.CBMobile.wallet;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.mellelix.CBMobile.CBQBaseActivity;
import com.mellelix.CBMobile.CBQMainActivity;
import com.mellelix.CBMobile.CBQServerManager;
import com.mellelix.CBMobile.R;
import com.mellelix.CBMobile.adapters.wallet.AddressAdapter;
import com.mellelix.CBMobile.helper.RecyclerItemClickListener;
import com.mellelix.CBMobile.models.AddressWrapper;
import com.mellelix.CBMobile.utils.CheckoutUtils;
import com.fenlenix.mcv2.paymentprovider.remote.models.BillingAddress;
import com.fenlenix.mcv2.paymentprovider.remote.models.ShippingAddress;

import info.androidhive.fontawesome.FontDrawable;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class CheckoutAddressActivity extends CBQBaseActivity {

    TextView title;
    private RecyclerView recyclerView;
    private AddressAdapter sAdapter;
    /**
     * Shared with the adapter; readCheckoutAddress clears and refills it in place before
     * notifying.
     */
    private List<AddressWrapper> addressList = new ArrayList<>();
    private LinearLayout empty_shipping;
    private TextView empty_shipping_label;
    /**
     * Comes from the "CK_ADDRESS_TYPE" extra and decides which checkout slot a picked row fills;
     * it stays null if the extra is absent.
     */
    private String addressType;
    private Button addTopAddress;
    private Button addAddress;
    /**
     * These four hold localized labels set by setLocalization and read later by
     * readCheckoutAddress; shipping_address and addShipping read the same key, as do the two
     * billing fields.
     */
    private String shipping_address;
    private String billing_address;
    private String addShipping;
    private String addBilling;

    @Override
    protected int getLayoutResourceId() {
        return R.layout.activity_checkout_address;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayShowTitleEnabled(false);
        final TextView back = toolbar.findViewById(R.id.back_button);
        TextView logout = toolbar.findViewById(R.id.logout_button);

        back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        logout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                CheckoutAddressActivity.this.logoutProcess();
            }
        });

        title =  findViewById(R.id.address_title);
        empty_shipping_label =  findViewById(R.id.empty_shipping_label);

        recyclerView = findViewById(R.id.address_list);
        empty_shipping = findViewById(R.id.empty_shipping);
        sAdapter = new AddressAdapter(addressList);
        final LinearLayoutManager mLayoutManager = new LinearLayoutManager(getApplicationContext());
        recyclerView.setLayoutManager(mLayoutManager);
        recyclerView.setItemAnimator(new DefaultItemAnimator());
        recyclerView.setAdapter(sAdapter);

        // Tap and long press both commit the row immediately as the checkout address for the
        // current type.
        recyclerView.addOnItemTouchListener(new RecyclerItemClickListener(this, recyclerView, new RecyclerItemClickListener.OnItemClickListener() {
            @Override
            public void onItemClick(View view, int position) {
                AddressWrapper addressWrapper = addressList.get(position);
                setCheckoutAddress(addressWrapper);
            }

            @Override
            public void onItemLongClick(View view, int position) {
                AddressWrapper addressWrapper = addressList.get(position);
                setCheckoutAddress(addressWrapper);
            }

        }));


        addTopAddress  =  findViewById(R.id.edit_address);
        addAddress = findViewById(R.id.add_address);
        //New address add icon
        FontDrawable shipMD = new FontDrawable(this, R.string.fa_map_marker_alt_solid, true, false);
        shipMD.setTextColor(ContextCompat.getColor(this, R.color.colorAccent));
        shipMD.setTextSize(Integer.valueOf(20));

        addTopAddress.setCompoundDrawablesWithIntrinsicBounds(shipMD, null, null, null);

        // Labels must be loaded before readCheckoutAddress copies them into the views. The session
        // timeout is then restarted on the main activity singleton, so opening this screen counts
        // as user activity.
        setLocalization();
        readCheckoutAddress();
        CBQMainActivity.getInstance().restartSessionTimeOut();
    }

@Override
protected void loadPushView() {
}


    @Override
    protected void loginProcess() {
        super.login(this);
    }


    @Override
    protected void navigationWalletProcess(Intent intentData) {
    }

    @Override
    protected void logoutProcess() {
        super.logout();
    }


    /**
     * With no type extra nothing is filled in and neither add button gets a listener. Any type
     * other than "SHIPPING" takes the billing title, but only "SHIPPING" or "BILLING" loads rows;
     * for example, an unknown type shows the billing title above an empty list.
     */
    private void readCheckoutAddress() {
        String addressToChange = getIntent().getStringExtra("CK_ADDRESS_TYPE");
        this.addressType = addressToChange;
        if(this.addressType != null) {
            String titleValue = (this.addressType.equals("SHIPPING")) ? shipping_address : billing_address;
            title.setText(titleValue);

            addressList.clear();
            List<AddressWrapper> all_wrappers = new ArrayList<>();
            if(this.addressType.equals("SHIPPING")) {
                addTopAddress.setText(addShipping);
                addAddress.setText(addShipping);
                List<ShippingAddress> shippings = CheckoutUtils.getInstance().getCheckoutInformation().getShipping();
                // The list returned by getCheckoutInformation is used without a null check; an
                // empty list simply leaves no rows.
                if(!shippings.isEmpty()) {
                    for (ShippingAddress shipItem : shippings) {
                        AddressWrapper aw = new AddressWrapper(shipItem);
                        all_wrappers.add(aw);
                    }
                }
            }else if(this.addressType.equals("BILLING")) {
                addTopAddress.setText(addBilling);
                addAddress.setText(addBilling);
                List<BillingAddress> billings = CheckoutUtils.getInstance().getCheckoutInformation().getBilling();
                if(!billings.isEmpty()) {
                    for (BillingAddress billingItem : billings) {
                        AddressWrapper aw = new AddressWrapper(billingItem);
                        all_wrappers.add(aw);
                    }
                }
            }


            // An empty result shows the empty panel and detaches the adapter; otherwise the list
            // is shown.
            if(all_wrappers.isEmpty()) {
                empty_shipping.setVisibility(View.VISIBLE);
                recyclerView.setVisibility(View.GONE);
                recyclerView.setAdapter(null);
            }else {
                empty_shipping.setVisibility(View.GONE);
                recyclerView.setVisibility(View.VISIBLE);
            }
            addressList.addAll(all_wrappers);
            sAdapter.notifyDataSetChanged();

            // Both add buttons open the add/edit screen for the current type with request code 4,
            // so either return is handled the same way.
            addAddress.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Log.i("CHECKOUT", addressType);
                    Intent addAddress = new Intent(getApplicationContext(), AddEditAddressActivity.class);
                    addAddress.putExtra("addressType", addressType);
                    startActivityForResult(addAddress, 4);
                }
            });

            addTopAddress.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Log.i("CHECKOUT", addressType);
                    Intent addAddress = new Intent(getApplicationContext(), AddEditAddressActivity.class);
                    addAddress.putExtra("addressType", addressType);
                    startActivityForResult(addAddress, 4);
                }
            });
        }

    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Any return from the add/edit screen, whatever its result code, closes this picker with
        // RESULT_OK and a "status" extra of "reload" so the caller can refresh its checkout data.
        if(requestCode == 4) {
            Intent returnIntent = new Intent();
            returnIntent.putExtra("status","reload");
            setResult(Activity.RESULT_OK, returnIntent);
            finish();
        }
    }


    /**
     * Stores the wrapper in the CheckoutUtils slot that matches addressType and returns this
     * screen's own launch intent as the result data, so the caller gets its original extras back.
     * If addressType is null, equals throws, the catch logs it and the screen stays open without a
     * result.
     */
    private void setCheckoutAddress(AddressWrapper addressWrapper) {

        try {
            if (addressType.equals("SHIPPING")) {
                CheckoutUtils.getInstance().setCheckoutShipping(addressWrapper);
            }

            if (addressType.equals("BILLING")) {
                CheckoutUtils.getInstance().setCheckoutBilling(addressWrapper);
            }
            setResult(Activity.RESULT_OK, getIntent());
            finish();
        }catch (Exception ex) {
            ex.printStackTrace();
        }
    }



    /**
     * Localize
     *
     */
    public void setLocalization() {

        try {
            // Missing keys or a null localization object end up in the catch blocks, leaving any
            // later labels null, which readCheckoutAddress then passes to the views.
            JSONObject json = CBQServerManager.getInstance(getApplicationContext()).getLocalization();
            shipping_address  = json.getString("dw_shipping_address_title");
            billing_address  = json.getString("dw_billing_address_title");
            empty_shipping_label.setText(json.getString("dw_no_address_available"));
            addShipping = json.getString("dw_shipping_address_title");
            addBilling = json.getString("dw_billing_address_title");
        } catch (JSONException e) {
            e.printStackTrace();
        }catch (Exception ex) {
            ex.printStackTrace();
        }
    }
}
