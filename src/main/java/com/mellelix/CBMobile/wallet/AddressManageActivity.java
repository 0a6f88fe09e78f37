/*
 * Lists the signed-in user's wallet shipping and billing addresses and routes to the screens that
 * add, view or continue past them. onCreate wires the views and listeners, then calls
 * setHeaderView, checkProcessCardView, getWalletAddresses and setLocalization in that order; the
 * header step must run before localization because it fills the steps list that localization
 * renames. Addresses arrive on a background thread from the wallet SDK provider, are cached in
 * AddressBufferUtils and are flattened into addressList for the adapter. Child screens report back
 * through onActivityResult, which mostly reloads by finishing and restarting this same activity
 * with its own intent.
 */
package com.mellelix.CBMobile.wallet;

import android.app.ProgressDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import com.mellelix.CBMobile.CBQBaseActivity;
import com.mellelix.CBMobile.CBQServerManager;
import com.mellelix.CBMobile.R;
import com.mellelix.CBMobile.adapters.wallet.AddressAdapter;
import com.mellelix.CBMobile.helper.RecyclerItemClickListener;
import com.mellelix.CBMobile.models.AddressWrapper;
import com.mellelix.CBMobile.utils.AddressBufferUtils;
import com.mellelix.CBMobile.utils.DialogUtils;
import com.vinay.stepview.HorizontalStepView;
import com.vinay.stepview.models.Step;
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

public class AddressManageActivity extends CBQBaseActivity {

    private final static String TAG = "Wallet : AddressManager";

    /**
     * Filled by setStepper only while onboarding is pending, otherwise stays null; setLocalization
     * renames entries in place through this reference.
     */
    private List<Step> steps;
    private HorizontalStepView stepper;
    private LinearLayout header_view;
    private LinearLayout button_view;
    private Button address_continue;
    private Button addShipping;
    private Button addBilling;
    private TextView subtitle;
    private TextView empty_address_text;

    private RecyclerView recyclerView;
    private AddressAdapter sAdapter;
    /**
     * Single list instance shared with the adapter, so loadList mutates it in place and then
     * notifies rather than replacing it.
     */
    private List<AddressWrapper> addressList = new ArrayList<>();
    ProgressDialog myDialog;
    private LinearLayout empty_shipping;
    /**
     * Last type chosen by an add button; sent as the "addressType" extra to the add/edit screen.
     */
    private String addressType;
    private String prevIndex;

    private ViewPager viewPager;

    @Override
    protected int getLayoutResourceId() {
        return R.layout.activity_address_manage;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        RelativeLayout main_content = findViewById(R.id.id_address_management);

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayShowTitleEnabled(false);
        final TextView back = toolbar.findViewById(R.id.back_button);
        TextView logout = toolbar.findViewById(R.id.logout_button);
        subtitle = findViewById(R.id.subtitle);

        stepper = findViewById(R.id.address_step_view);
        header_view = findViewById(R.id.address_header_view);
        button_view = findViewById(R.id.button_view);

        address_continue  = findViewById(R.id.address_continue);
        addShipping = findViewById(R.id.addShipping);
        addBilling = findViewById(R.id.addBilling);
        empty_address_text = findViewById(R.id.empty_address_text);


        // One icon drawable is reused on both add buttons, so both show the same marker in the
        // accent colour.
        FontDrawable shipMD = new FontDrawable(this, R.string.fa_map_marker_alt_solid, true, false);
        shipMD.setTextColor(ContextCompat.getColor(this, R.color.colorAccent));
        shipMD.setTextSize(Integer.valueOf(20));

        addShipping.setCompoundDrawablesWithIntrinsicBounds(shipMD, null, null, null);
        addBilling.setCompoundDrawablesWithIntrinsicBounds(shipMD, null, null, null);

        //New address add icon
        FontDrawable addMD = new FontDrawable(this, R.string.fa_plus_solid, true, false);
        addMD.setTextColor(ContextCompat.getColor(this, android.R.color.white));
        addMD.setTextSize(Integer.valueOf(25));


        recyclerView = findViewById(R.id.address_list);
        empty_shipping = findViewById(R.id.empty_shipping);
        sAdapter = new AddressAdapter(addressList);
        final LinearLayoutManager mLayoutManager = new LinearLayoutManager(getApplicationContext());
        recyclerView.setLayoutManager(mLayoutManager);
        recyclerView.setItemAnimator(new DefaultItemAnimator());
        recyclerView.setAdapter(sAdapter);


        // Tap and long press behave the same: the picked row becomes the selected address on the
        // server manager singleton, and the detail screen opens with request code 4. The intent
        // carries no extras, so the selection reaches that screen only through the manager.
        recyclerView.addOnItemTouchListener(new RecyclerItemClickListener(this, recyclerView, new RecyclerItemClickListener.OnItemClickListener() {
            @Override
            public void onItemClick(View view, int position) {
                AddressWrapper addressWrapper = addressList.get(position);
                CBQServerManager.getInstance(getApplicationContext()).setSelectedAddress(addressWrapper);
                Intent addressDetail = new Intent(AddressManageActivity.this, AddressDetailsActivity.class);
                startActivityForResult(addressDetail, 4);
            }

            @Override
            public void onItemLongClick(View view, int position) {
                AddressWrapper addressWrapper = addressList.get(position);
                CBQServerManager.getInstance(getApplicationContext()).setSelectedAddress(addressWrapper);
                Intent addressDetail = new Intent(AddressManageActivity.this, AddressDetailsActivity.class);
                startActivityForResult(addressDetail, 4);
            }
        }));


        // Created here but shown only when getWalletAddresses starts; every path of that fetch
        // dismisses it.
        myDialog = DialogUtils.showProgressDialog(this, getString(R.string.loading));


        back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        logout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AddressManageActivity.this.logoutProcess();
            }
        });

        addShipping.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Add shipping uses request code 1, whose result handler restarts this screen so
                // the new address is fetched.
                addressType = "SHIPPING";
                Log.i(TAG, "ADD SHIPPING ADDRESS");
                Intent addAddress = new Intent(getApplicationContext(), AddEditAddressActivity.class);
                addAddress.putExtra("addressType", addressType);
                startActivityForResult(addAddress, 1);
            }
        });

        addBilling.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                addressType = "BILLING";
                Log.i(TAG, "ADD BILLING ADDRESS");
                Intent addAddress = new Intent(getApplicationContext(), AddEditAddressActivity.class);
                addAddress.putExtra("addressType", addressType);
                startActivityForResult(addAddress, 1);
            }
        });


        address_continue.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Request code 2 lets onActivityResult refresh the header and, when the card
                // screen returns a "cardview" extra, open it again.
                Intent cardlist = new Intent(getApplicationContext(), EligibleCardsActivity.class);
                startActivityForResult(cardlist, 2);
            }
        });

        // The order matters: setHeaderView may load steps through setStepper, and setLocalization
        // renames those steps only when they are non-null.
        setHeaderView();
        checkProcessCardView();
        getWalletAddresses();
        setLocalization();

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
     * Get Wallet addresses list
     */

    private void getWalletAddresses() {
        // Shows the loading dialog, then queries the wallet provider on a new thread so the call
        // does not block the UI thread.
        myDialog.show();
        final AddressManageActivity that = this;
        new Thread(new Runnable() {
            public void run() {
                try {
                    MastercardPaymentProvider provider = MWallet.getProvider(MastercardPaymentProvider.class);
                    provider.getMasterpassService().getAddresses(new AddressesResultListener() {
                        @Override
                        public void onAddressesAvailable(List<ShippingAddress> shippingAddresses, List<BillingAddress> billingAddresses) {
                            // On success, non-empty lists replace the buffered copies in
                            // AddressBufferUtils; a null or empty list leaves the previous
                            // buffered list untouched, yet loadList still receives it as given and
                            // will show the empty state.
                            myDialog.dismiss();
                            if (shippingAddresses != null && !shippingAddresses.isEmpty()) {
                                AddressBufferUtils.getInstance().setShippingAddresses(shippingAddresses);
                            }

                            if (billingAddresses != null && !billingAddresses.isEmpty()) {
                                AddressBufferUtils.getInstance().setBillingAddresses(billingAddresses);
                            }

                            that.loadList(shippingAddresses, billingAddresses);
                        }

                        @Override
                        public void onError(IWalletError error) {
                            // On error the empty-address panel replaces the list; the null checks
                            // cover views that were not found.
                            myDialog.dismiss();
                            Log.e(TAG, error.toString());
                            if ((empty_shipping != null) && (recyclerView != null)) {
                                empty_shipping.setVisibility(View.VISIBLE);
                                recyclerView.setVisibility(View.GONE);
                            }
                        }
                    });

                } catch(Exception ex) {
                    ex.printStackTrace();
                    myDialog.dismiss();
                }
            }
        }).start();
    }

    //Load address RecyclerView

    public void loadList(List<ShippingAddress> shippings, List<BillingAddress> billings) {
        // Rebuilds the rows from scratch: shipping wrappers first, then billing, so shipping
        // entries always take the lower positions. For example, two shipping and one billing
        // address give three rows, with the billing one at position 2.
        addressList.clear();
        List<AddressWrapper> all_wrappers = new ArrayList<>();
        if(shippings != null && !shippings.isEmpty()) {
            for (ShippingAddress shipItem : shippings) {
                AddressWrapper aw = new AddressWrapper(shipItem);
                all_wrappers.add(aw);
            }
        }

        if(billings != null && !billings.isEmpty()) {
            for (BillingAddress billingItem : billings) {
                AddressWrapper aw = new AddressWrapper(billingItem);
                all_wrappers.add(aw);
            }
        }


        // With no rows the empty panel shows, the continue bar hides and the adapter is detached;
        // otherwise the list shows and the continue bar becomes visible.
        if(all_wrappers.isEmpty()) {
            empty_shipping.setVisibility(View.VISIBLE);
            recyclerView.setVisibility(View.GONE);
            checkAddressResult(false);
            recyclerView.setAdapter(null);
        }else {
            empty_shipping.setVisibility(View.GONE);
            recyclerView.setVisibility(View.VISIBLE);
            checkAddressResult(true);
        }
        addressList.addAll(all_wrappers);
        sAdapter.notifyDataSetChanged();
    }




    //Handle results of the started address and card screens
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        switch (requestCode) {

            // Request 1 (add address): a "status" extra moves the onboarding step forward first;
            // in every case the screen then restarts from its own intent, which refetches the
            // addresses.
            case 1:
                if ((data != null) && (data.getExtras() != null) && (data.getExtras().getString("status") != null)) {
                    setWalletStatus();
                }
                finish();
                startActivity(getIntent());

                break;
            case 2:
                // Request 2 (card list): the header is refreshed because onboarding state may have
                // changed, and a returned "cardview" extra reopens the card list with the same
                // code.
                setHeaderView();
                if ((data != null) && (data.getExtras().getString("cardview") != null)) {
                    Intent cardlist = new Intent(getApplicationContext(), EligibleCardsActivity.class);
                    startActivityForResult(cardlist, 2);
                }
                break;
            // Request 4 (address detail) always restarts the screen so edits or deletions appear.
            case 4:
                finish();
                startActivity(getIntent());
                break;
        }
    }

    /**
     * Builds the onboarding progress header: filled check for completed steps, adjust icon for the
     * current one and outline circle for pending ones, all drawn in white. The step list comes
     * from the server manager and is kept in steps for later renaming.
     */
    private void setStepper() {
        FontDrawable check = new FontDrawable(this, R.string.fa_check_circle_solid, true, false);
        check.setTextColor(ContextCompat.getColor(this, android.R.color.white));
        check.setTextSize(Integer.valueOf(20));

        FontDrawable circle = new FontDrawable(this, R.string.fa_adjust_solid, true, false);
        circle.setTextColor(ContextCompat.getColor(this, android.R.color.white));
        circle.setTextSize(Integer.valueOf(20));

        FontDrawable tick = new FontDrawable(this, R.string.fa_circle, false, false);
        tick.setTextColor(ContextCompat.getColor(this, android.R.color.white));
        tick.setTextSize(Integer.valueOf(20));

        steps  = CBQServerManager.getInstance(getApplicationContext()).getWalletSteps();

        stepper.setSteps(steps)
                .setCompletedStepIcon(check)
                .setNotCompletedStepIcon(tick)
                .setCurrentStepIcon(circle)
                .setCompletedStepTextColor(Color.parseColor("#ffffff"))
                .setNotCompletedStepTextColor(Color.parseColor("#ffffff"))
                .setCurrentStepTextColor(Color.parseColor("#ffffff"))
                .setCompletedLineColor(Color.parseColor("#ffffff"))
                .setNotCompletedLineColor(Color.parseColor("#ffffff"))
                .setTextSize(12)
                .setLineLength(95);

    }

    /**
     * Shows the continue button row only when at least one address exists; loadList passes that
     * result in.
     */
    public void checkAddressResult(boolean status) {
        if(status) {
            button_view.setVisibility(View.VISIBLE);
        }else {
            button_view.setVisibility(View.GONE);
        }
    }


    //Set header view based on status

    public void setHeaderView() {
        // A missing "WALLET_ONBOARDING" key counts as "WALLET_PENDING", so a first-time user sees
        // the stepper instead of the plain header.
        SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
        String wall_state = sharedPrefs.getString("WALLET_ONBOARDING", "WALLET_PENDING");

        if(wall_state.equals("WALLET_PENDING")) {
            header_view.setVisibility(View.GONE);
            stepper.setVisibility(View.VISIBLE);
            setStepper();
        }else {
            stepper.setVisibility(View.GONE);
            header_view.setVisibility(View.VISIBLE);
        }
    }

    //Set Wallet Step status

    public void setWalletStatus() {
        // Only while onboarding is still pending, "WALLET_STATUS" is written as "S2" with a
        // synchronous commit; the onboarding key itself is not changed here, and the header is
        // refreshed either way.
        SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
        String wall_state = sharedPrefs.getString("WALLET_ONBOARDING", "WALLET_PENDING");
        if(wall_state.equals("WALLET_PENDING")) {
            SharedPreferences.Editor editor = sharedPrefs.edit();
            editor.putString("WALLET_STATUS", "S2");
            editor.commit();
        }

        setHeaderView();

    }


    /**
     * Check process card view
     */
    private void checkProcessCardView() {
        // When this screen was opened with a "cardview" extra it skips straight ahead by
        // simulating the continue button, which opens the card list with request code 2.
        try {
            Bundle b = getIntent().getExtras();
            if ((b != null) && (b.getString("cardview") != null)) {
                address_continue.callOnClick();
            }
        }catch(Exception ex) {
            ex.printStackTrace();
        }
    }



    /**
     * Localize
     *
     */
    public void setLocalization() {

        try {
            JSONObject json = CBQServerManager.getInstance(getApplicationContext()).getLocalization();
            if(json != null) {
                // Renames the first three onboarding steps by index; this runs only when
                // setHeaderView has loaded the steps. Any missing key or short list throws, and
                // the catch blocks leave the remaining labels at their layout defaults.
                if (steps != null) {
                    steps.get(0).setName(json.getString("dw_initialize_wallet"));
                    steps.get(1).setName(json.getString("dw_add_address"));
                    steps.get(2).setName(json.getString("dw_digitalize_card"));
                }
                subtitle.setText(json.getString("dw_add_address"));
                addShipping.setText(json.getString("dw_shipping_address_title"));
                addBilling.setText(json.getString("dw_billing_address_title"));
                empty_address_text.setText(json.getString("dw_no_address_available"));
                address_continue.setText(json.getString("dw_continue_btn"));
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }catch (Exception ex) {
            ex.printStackTrace();
        }
    }




}
