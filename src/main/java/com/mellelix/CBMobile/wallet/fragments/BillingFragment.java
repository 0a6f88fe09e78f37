/*
 * Shows the wallet's billing addresses in a vertical list, or an empty-state panel when there are
 * none. The addresses are not fetched here. They are read from the shared AddressBufferUtils
 * singleton, which the shipping screen fills when its address request returns. onCreateView binds
 * the views and the adapter over billingList, and each load refills that list in place and
 * switches which of the two views is visible.
 */
package com.mellelix.CBMobile.wallet.fragments;

import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.mellelix.CBMobile.R;
import com.mellelix.CBMobile.adapters.wallet.BillingAddressAdapter;
import com.mellelix.CBMobile.models.AddressWrapper;
import com.mellelix.CBMobile.utils.AddressBufferUtils;
import com.fenlenix.mcv2.paymentprovider.remote.models.BillingAddress;
import com.pelvinex.cbp.sdk.facade.util.ContextHelper;

import java.util.ArrayList;
import java.util.List;

public class BillingFragment extends Fragment {

    private RecyclerView recyclerView;
    /**
     * This list is handed to the adapter in onCreateView, and loads only clear and refill it in
     * place, never reassigning it.
     */
    private List<AddressWrapper> billingList = new ArrayList<>();
    private BillingAddressAdapter bAdapter;
    private LinearLayout empty_billing;

    private String TAG = "Wallet - Billing Fragment";


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View rootView = inflater.inflate(R.layout.billing_fragment, container, false);
        recyclerView = (RecyclerView) rootView.findViewById(R.id.billing_address_list);
        empty_billing = (LinearLayout) rootView.findViewById(R.id.empty_billing);
        bAdapter = new BillingAddressAdapter(billingList);
        LinearLayoutManager mLayoutManager = new LinearLayoutManager(ContextHelper.getApplicationContext());
        recyclerView.setLayoutManager(mLayoutManager);
        recyclerView.setItemAnimator(new DefaultItemAnimator());
        recyclerView.setAdapter(bAdapter);

        return rootView;
    }


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // onCreate runs before onCreateView, so on a fresh instance the views are still null and
        // the guard in getBillingAddresses skips the load; onResume does the first fill.
        getBillingAddresses();
    }


    private void getBillingAddresses(){
        if(empty_billing != null && recyclerView != null) {
            List<BillingAddress> billingAddresses = AddressBufferUtils.getInstance().getBillingAddresses();
            loadBillingList(billingAddresses);
        }

    }



    public void loadBillingList(List<BillingAddress> billingAddressList){
        billingList.clear();
        List<AddressWrapper> tempBillingList = new ArrayList<>();
        // The gate reads the buffer's billing list rather than the argument, and both callers pass
        // that same list. For example, three buffered addresses give three wrappers, while an
        // empty buffer leaves billingList empty.
        if(!AddressBufferUtils.getInstance().getBillingAddresses().isEmpty()){
            for (BillingAddress address : billingAddressList) {
                tempBillingList.add(new AddressWrapper(address));
            }
        }
        billingList.addAll(tempBillingList);
        // Exactly one of the two views is shown: the empty panel when no wrappers were added, and
        // the list otherwise.
        if (billingList.isEmpty()){
            empty_billing.setVisibility(View.VISIBLE);
            recyclerView.setVisibility(View.GONE);
        }
        else{
            empty_billing.setVisibility(View.GONE);
            recyclerView.setVisibility(View.VISIBLE);
        }
        if(bAdapter != null){
            bAdapter.notifyDataSetChanged();
        }
    }

    @Override
    public void onResume() {
        Log.i(TAG,"onResume of Billing Fragment");
        super.onResume();
        // The buffer is re-read on every resume, so addresses stored while this screen was away
        // appear on return.
        if(empty_billing != null && recyclerView != null) {
            List<BillingAddress> billingAddresses = AddressBufferUtils.getInstance().getBillingAddresses();
            loadBillingList(billingAddresses);
        }

    }


}
