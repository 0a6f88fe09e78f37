/*
 * Fetches shipping and billing addresses through the Mastercard payment provider's Masterpass
 * service, stores both in the shared AddressBufferUtils singleton, and lists the shipping ones.
 * onCreate opens a progress dialog and starts the request. A non-empty result is buffered, which
 * is where the billing screen reads its list, and is then drawn. Each draw reports to the host
 * activity, which must be an AddressManageActivity, whether any shipping address exists. onResume
 * redraws from the buffer, so until the request returns the list shows whatever was buffered
 * earlier.
 */
package com.mellelix.CBMobile.wallet.fragments;

import android.app.ProgressDialog;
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
import com.mellelix.CBMobile.adapters.wallet.ShippingAddressAdapter;
import com.mellelix.CBMobile.models.AddressWrapper;
import com.mellelix.CBMobile.utils.AddressBufferUtils;
import com.mellelix.CBMobile.utils.DialogUtils;
import com.mellelix.CBMobile.wallet.AddressManageActivity;
import com.fenlenix.mcv2.paymentprovider.MastercardPaymentProvider;
import com.fenlenix.mcv2.paymentprovider.remote.listeners.AddressesResultListener;
import com.fenlenix.mcv2.paymentprovider.remote.models.BillingAddress;
import com.fenlenix.mcv2.paymentprovider.remote.models.ShippingAddress;
import com.fenlenix.mwalletsdk.MWallet;
import com.fenlenix.mwalletsdk.errors.IWalletError;
import com.pelvinex.cbp.sdk.facade.util.ContextHelper;

import java.util.ArrayList;
import java.util.List;

public class ShippingFragment extends Fragment {

    private RecyclerView recyclerView;
    /**
     * This is the adapter's backing list, cleared and refilled in place on every load.
     */
    private List<AddressWrapper> shippingList = new ArrayList<>();
    private ShippingAddressAdapter sAdapter;
    private LinearLayout empty_shipping;
    ProgressDialog myDialog;

    private String TAG = "Wallet - Shipping Fragment";


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        final View rootView = inflater.inflate(R.layout.shipping_fragment, container, false);
        recyclerView = (RecyclerView) rootView.findViewById(R.id.shipping_address_list);
        empty_shipping = (LinearLayout) rootView.findViewById(R.id.empty_shipping);
        sAdapter = new ShippingAddressAdapter(shippingList);
        LinearLayoutManager mLayoutManager = new LinearLayoutManager(ContextHelper.getApplicationContext());
        recyclerView.setLayoutManager(mLayoutManager);
        recyclerView.setItemAnimator(new DefaultItemAnimator());
        recyclerView.setAdapter(sAdapter);

        return rootView;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The dialog must exist before getShippingAddresses runs, because that method shows it
        // first.
        myDialog = DialogUtils.showProgressDialog(getContext(),  "Loading");
        getShippingAddresses();
    }

    private void getShippingAddresses() {
        myDialog.show();

        AddressesResultListener addressListener = new AddressesResultListener() {
            @Override
            public void onAddressesAvailable(final List<ShippingAddress> shippingAddresses, final List<BillingAddress> billingAddresses) {
                myDialog.dismiss();

                // Nothing is buffered or redrawn for a null or empty shipping list. The buffer
                // keeps its earlier lists, and billing addresses that arrive with an empty
                // shipping list are not stored. A fragment already left only buffers them.
                if (shippingAddresses != null && !shippingAddresses.isEmpty()) {
                    AddressBufferUtils.getInstance().setShippingAddresses(shippingAddresses);
                    AddressBufferUtils.getInstance().setBillingAddresses(billingAddresses);
                    // loadShippingList calls into the host activity, so the redraw is skipped when
                    // the fragment is no longer attached.
                    if (getActivity() != null) {
                        loadShippingList(shippingAddresses);
                    }
                }

            }

            @Override
            public void onError(IWalletError walletError) {
                myDialog.dismiss();
                Log.e(TAG, walletError.toString());
                // Views exist only after onCreateView, so an error that arrives before then
                // changes nothing on screen.
                if(empty_shipping != null && recyclerView != null) {
                    empty_shipping.setVisibility(View.VISIBLE);
                    recyclerView.setVisibility(View.GONE);
                }
            }
        };

        // The request is asynchronous, and nothing new is drawn until the listener fires.
        MWallet.getProvider(MastercardPaymentProvider.class).getMasterpassService().getAddresses(addressListener);
    }

    public void loadShippingList(List<ShippingAddress> shippingAddressList){
        shippingList.clear();
        List<AddressWrapper> tempShippingList = new ArrayList<>();
        // For example, two addresses become two AddressWrapper rows, the list is shown and the
        // activity is told true. An empty list shows the panel and reports false.
        if(!shippingAddressList.isEmpty()){
            for(ShippingAddress address : shippingAddressList){
                tempShippingList.add(new AddressWrapper(address));
            }
        }
        shippingList.addAll(tempShippingList);
        if (shippingList.isEmpty()){
            empty_shipping.setVisibility(View.VISIBLE);
            recyclerView.setVisibility(View.GONE);
            ((AddressManageActivity)getActivity()).checkAddressResult(false);
        }
        else{
            empty_shipping.setVisibility(View.GONE);
            recyclerView.setVisibility(View.VISIBLE);
            ((AddressManageActivity)getActivity()).checkAddressResult(true);
        }
        sAdapter.notifyDataSetChanged();
    }

    @Override
    public void onResume() {
        Log.i(TAG,"onResume of Shipping Fragment");
        super.onResume();
        // This guard covers a resume before the views exist. The buffered list is passed straight
        // through, and loadShippingList calls isEmpty on it, so it must not be null here.
        if(empty_shipping != null && recyclerView != null) {
            List<ShippingAddress> shippingAddresses = AddressBufferUtils.getInstance().getShippingAddresses();
            loadShippingList(shippingAddresses);
        }
    }


}
