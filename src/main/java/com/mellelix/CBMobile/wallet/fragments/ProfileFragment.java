/*
 * Fetches the customer's profile address and contact through the Mastercard payment provider's
 * Masterpass service and lists the result. onCreate creates a progress dialog and starts the
 * request. The listener dismisses the dialog on either outcome. On success it turns the SDK's
 * Address and Contact into one CustomerAddress, appended to customerAddressList, which the adapter
 * built in onCreateView displays. onDestroy dismisses the dialog if it is still up.
 */
package com.mellelix.CBMobile.wallet.fragments;

import android.app.ProgressDialog;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.mellelix.CBMobile.R;
import com.mellelix.CBMobile.adapters.wallet.CustomerAddressAdapter;
import com.mellelix.CBMobile.models.CustomerAddress;
import com.mellelix.CBMobile.utils.DialogUtils;
import com.fenlenix.mcv2.paymentprovider.MastercardPaymentProvider;
import com.fenlenix.mcv2.paymentprovider.remote.listeners.CustomerAddressResultListener;
import com.fenlenix.mcv2.paymentprovider.remote.models.Address;
import com.fenlenix.mcv2.paymentprovider.remote.models.Contact;
import com.fenlenix.mcv2.paymentprovider.remote.models.CustomerInformation;
import com.fenlenix.mwalletsdk.MWallet;
import com.fenlenix.mwalletsdk.errors.IWalletError;
import com.pelvinex.cbp.sdk.facade.util.ContextHelper;

import java.util.ArrayList;
import java.util.List;

public class ProfileFragment extends Fragment {

    private RecyclerView recyclerView;
    /**
     * This list is only ever appended to and nothing clears it, so each successful callback adds
     * one more entry.
     */
    private List<CustomerAddress> customerAddressList = new ArrayList<>();
    private CustomerAddressAdapter customerAddressAdapter;
    ProgressDialog myDialog;

    private String TAG = "Customer Address Fragment";

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        final View rootView = inflater.inflate(R.layout.profile_fragment, container, false);

        recyclerView = (RecyclerView) rootView.findViewById(R.id.customer_address_list);
        customerAddressAdapter = new CustomerAddressAdapter(customerAddressList);
        LinearLayoutManager mLayoutManager = new LinearLayoutManager(ContextHelper.getApplicationContext());
        recyclerView.setLayoutManager(mLayoutManager);
        recyclerView.setItemAnimator(new DefaultItemAnimator());
        recyclerView.setAdapter(customerAddressAdapter);

        return rootView;
    }


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The dialog must exist before getCustomerAddress runs, because that method shows it
        // first.
        myDialog = DialogUtils.showProgressDialog(getContext(),  "Loading");
        getCustomerAddress();
    }

    @Override
    public void onDestroy() {
        // Dismissing here keeps the dialog from staying attached to a window after the fragment is
        // gone, for example while the request is still pending.
        if (myDialog != null) {
            myDialog.dismiss();
        }
        super.onDestroy();
    }

    private void getCustomerAddress(){
        myDialog.show();
        CustomerAddressResultListener listener = new CustomerAddressResultListener() {

            @Override
            public void onCustomerAddressAvailable(CustomerInformation customerInformation) {

                myDialog.dismiss();

                Log.d(TAG,customerInformation.toString());
                Address customerAddress = customerInformation.getAddress();
                Contact customerContact = customerInformation.getContact();

                // An entry is built only when both parts are present. If either is null, the
                // callback only dismisses the dialog and logs, leaving the list unchanged.
                if(customerAddress != null && customerContact != null){
                    String addressId = customerAddress.getAddressId();
                    String addressCountry = customerAddress.getCountry();
                    String addressState = customerAddress.getCountrySub();
                    String addressCity = customerAddress.getCity();
                    String addressLine1 = customerAddress.getLine1();
                    String addressLine2 = customerAddress.getLine2();
                    String addressLine3 = customerAddress.getLine3();
                    String addressZip = customerAddress.getZip();

                    String contactCountry = customerContact.getCountry();
                    String firstName = customerContact.getFirstName();
                    String lastName = customerContact.getLastName();
                    String email = customerContact.getEmail();

                    CustomerAddress address;

                    // Argument order matters: address id, country, sub-country region, city, three
                    // address lines and zip, then the contact's country, birth date, first name,
                    // last name and email.
                    address = new CustomerAddress(addressId,addressCountry,addressState, addressCity, addressLine1, addressLine2, addressLine3, addressZip,
                            contactCountry, customerContact.getDateOfBirth(),firstName, lastName, email);

                    customerAddressList.add(address);
                    customerAddressAdapter.notifyDataSetChanged();


                    Log.e(TAG, String.valueOf(customerAddress.getCity()));
                }
            }

            @Override
            public void onError(IWalletError iWalletError) {

                // On failure the dialog is closed and the list keeps whatever it held; no empty
                // state is shown.
                myDialog.dismiss();
                Log.e(TAG,iWalletError.toString());

            }
        };

        // The request is asynchronous, and results arrive later through the listener above.
        MWallet.getProvider(MastercardPaymentProvider.class).getMasterpassService().getCustomerAddress(listener);
    }


}
