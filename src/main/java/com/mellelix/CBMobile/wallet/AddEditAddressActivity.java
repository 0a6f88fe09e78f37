/*
 * Screen for adding a new billing or shipping address to the wallet, or editing an existing one.
 * onCreate reads intent extras to choose the address type and the update mode, then wires the
 * views, starts the country request and applies localized texts. A save click copies the form into
 * editedAddress and runs the validator. On success the address goes to the wallet provider's add
 * or update call, and mListener buffers the returned address lists and finishes with RESULT_OK.
 * The update flag, editedAddress, countries and myDialog are shared by these steps, and every
 * request callback path dismisses myDialog.
 */
package com.mellelix.CBMobile.wallet;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Log;
import android.util.TypedValue;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;

import com.mellelix.CBMobile.CBQBaseActivity;
import com.mellelix.CBMobile.CBQMainActivity;
import com.mellelix.CBMobile.CBQServerManager;
import com.mellelix.CBMobile.R;
import com.mellelix.CBMobile.adapters.wallet.spinner.CountryAdapter;
import com.mellelix.CBMobile.models.AddressType;
import com.mellelix.CBMobile.models.AddressWrapper;
import com.mellelix.CBMobile.models.Country;
import com.mellelix.CBMobile.utils.AddressBufferUtils;
import com.mellelix.CBMobile.utils.CBQUtils;
import com.mellelix.CBMobile.utils.DialogUtils;
import com.mobsandgeeks.saripaar.ValidationError;
import com.mobsandgeeks.saripaar.Validator;
import com.mobsandgeeks.saripaar.annotation.NotEmpty;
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

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The type AddEditAddressActivity
 */
public class AddEditAddressActivity extends CBQBaseActivity implements Validator.ValidationListener{

  /**
   * members declarations
   */
  private static final String TAG = "AddEditAddressActivity";
  /**
   * Comes from the "addressType" extra and falls back to BillingAddress when that extra is absent;
   * it decides whether the phone section is shown and, through editedAddress, which provider list
   * the saved address is put in.
   */
  private AddressType addressType;

  @NotEmpty
  public TextView aliasInput;
  public TextView phoneNumberInput;
  public CheckBox defaultCheckbox;
  @NotEmpty
  public TextView cityInput;
  public Spinner countryInput;
  @NotEmpty
  public TextView addressLine1Input;
  @NotEmpty
  public TextView zipCodeInput;
  public TextView countrySubInput;
  public Button saveAddressBtn;
  public CheckBox masterpassCheckbox;
  public Button cancelAddressBtn;

  /**
   * Filled by the country request's success handler, and the same list is handed to
   * CountryAdapter, so a spinner position is also an index into this list.
   */
  private List<Country> countries = new ArrayList<>();
  /**
   * True only when the extras hold a non-null "update" string; it switches the subtitle, the
   * success message and the provider call from add to update.
   */
  private boolean update;
  /**
   * Replaced by the server manager's selected address in update mode, created empty on the first
   * save when still null, and overwritten with the form values before validation runs.
   */
  private AddressWrapper editedAddress;

  /**
   * Built in initComponents and passed to both the provider's add and update calls.
   */
  private AddressesResultListener mListener;
  private HorizontalStepView stepper;
  private List<Step> steps;
  private  LinearLayout header_view;
  private LinearLayout phone_section;
  /**
   * Shown while countries load and while the provider call runs; each callback dismisses it.
   */
  ProgressDialog myDialog;
  private TextView subtitle, country_label, city_label, address_label, reference_label,
                   pobox_label, phone_label;
  /**
   * Localized strings read in setLocalization; they stay null if localization is missing or a key
   * lookup fails first.
   */
  private String add_billing_address, edit_billing_address, add_shipping_address,
                 edit_shipping_address, valid_data, address_add_success,
                 address_edit_success, address_error;
  Validator validator;

  /**
   * overridden method of AppCompatActivity class
   * @param savedInstanceState - the saved Instance State
   */
  @Override
  protected void onCreate(Bundle savedInstanceState) {

    super.onCreate(savedInstanceState);


    // Applied only to the default-address checkbox further down.
    Typeface type = Typeface.createFromAsset(getAssets(),"fonts/tanseek_regular.ttf");
    Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
    setSupportActionBar(toolbar);
    getSupportActionBar().setDisplayShowTitleEnabled(false);

    final TextView backButton = (TextView) toolbar.findViewById(R.id.back_button);
    final TextView logout_Button = (TextView) toolbar.findViewById(R.id.logout_button);

    backButton.setOnClickListener(new View.OnClickListener() {
      public void onClick(View v) {
        finish();
      }
    });
    logout_Button.setOnClickListener(new View.OnClickListener() {
      public void onClick(View v) {
        logoutProcess();
      }
    });
    subtitle = findViewById(R.id.subtitle);
    stepper = (HorizontalStepView) findViewById(R.id.address_step_view);
    header_view  = (LinearLayout) findViewById(R.id.address_header_view);

    phone_section  = (LinearLayout)findViewById(R.id.phone_section);


    // Kept raw because the subtitle choice at the end of onCreate compares it with "BILLING"
    // directly instead of using addressType.
    String addType = getIntent().getStringExtra("addressType");
    editedAddress = getIntent().getParcelableExtra("addressWrapper");
    country_label = (TextView) findViewById(R.id.country_label);
    city_label = (TextView) findViewById(R.id.city_label);
    address_label = (TextView) findViewById(R.id.address_label);
    reference_label = (TextView) findViewById(R.id.reference_label);
    pobox_label = (TextView) findViewById(R.id.pobox_label);
    phone_label = (TextView) findViewById(R.id.phone_label);

    Bundle extras = getIntent().getExtras();
    if (extras != null) {
      String state = extras.getString("update");
      if(state != null){
        update = true;
        // In update mode the parcelable read above is replaced, so the address shown comes from
        // the server manager rather than from the intent.
        editedAddress = CBQServerManager.getInstance(getApplicationContext()).getSelectedAddress();
      }
    }



    validator = new Validator(this);
    validator.setValidationListener(this);

    // The extra is read again here; when it is missing the screen acts as a billing form.
    addressType = getIntent().getStringExtra("addressType") != null ?
            AddressType.fromString(getIntent().getStringExtra("addressType")) : AddressType.BillingAddress;

    aliasInput = (TextView) findViewById(R.id.alias_edit);
    phoneNumberInput = (TextView) findViewById(R.id.phone_number_edit);
    defaultCheckbox = (CheckBox) findViewById(R.id.default_check);
    cityInput = (TextView) findViewById(R.id.city_edit);
    countryInput = (Spinner) findViewById(R.id.country_edit);
    addressLine1Input = (TextView) findViewById(R.id.address_line_1_edit);
    zipCodeInput = (TextView) findViewById(R.id.zip_code_edit);
    saveAddressBtn = (Button) findViewById(R.id.add_button);
    saveAddressBtn.setOnClickListener(new View.OnClickListener(){
      @Override
      public void onClick(View v){
        onAddClick(v);
      }
    });

    defaultCheckbox.setTextSize(TypedValue.COMPLEX_UNIT_SP, 21);
    defaultCheckbox.setTypeface(type);
    countryInput.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
      @Override
      public void onItemSelected(AdapterView<?> parent, View view,
                                 int position, long id) {
        // Only logs the chosen code; the position is valid for countries because the adapter was
        // built from that same list.
        Log.i(TAG, countries.get(position).getCode());
      }
      @Override
      public void onNothingSelected(AdapterView<?> arg0) {

      }
    });

    // The dialog must exist before loadCountriesList, which shows it, and before initComponents,
    // whose listener dismisses it.
    myDialog = DialogUtils.showProgressDialog(this,"Loading");
    loadCountriesList();
    initComponents();
    updateUI();
    // setHeaderView must run before setLocalization, because setStepper is what fills steps, which
    // setLocalization then renames.
    setHeaderView();
    // Must run before the subtitle block below, since the add and edit strings are only loaded
    // here; the generic subtitle set here is then replaced.
    setLocalization();
    // Chooses one of four subtitles, e.g. addType "BILLING" with update true gives
    // edit_billing_address, and any other or missing type falls to the shipping pair.
    try {
      if(addType != null && addType.equals("BILLING"))
      {
        if(update == true)
          subtitle.setText(edit_billing_address);
        else
          subtitle.setText(add_billing_address);
      }
       else {
        if(update == true)
          subtitle.setText(edit_shipping_address);
        else
          subtitle.setText(add_shipping_address);
      }

    } catch (Exception e) {
      e.printStackTrace();
    }
    // Asks the main activity instance to restart its session timeout when this screen is created.
    CBQMainActivity.getInstance().restartSessionTimeOut();
  }

  /**
   * method for overriding login/logout process
   */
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
  protected int getLayoutResourceId() {
    return R.layout.activity_add_edit_address;
  }

  @Override
  protected void loadPushView() {
    return;
  }

  /**
   * method to initialize the components
   */
  private void initComponents() {
    // Both callbacks dismiss myDialog first so the spinner never stays up after the provider
    // answers.
    mListener = new AddressesResultListener() {
      @Override
      public void onAddressesAvailable(List<ShippingAddress> shippingAddresses, List<BillingAddress> billingAddresses) {
        myDialog.dismiss();
        Log.e(TAG, "onAddressesAvailable");
        String addressMsg;
        if(update == true)
          addressMsg = address_edit_success;
        else
          addressMsg = address_add_success;
        Toast.makeText(getApplicationContext(), addressMsg, Toast.LENGTH_SHORT).show();
        // The success path hands the provider's full address lists back and closes the screen; the
        // error path only shows a toast, leaving the form open for another try.
        returnResult(shippingAddresses,billingAddresses);

      }

      @Override
      public void onError(IWalletError iWalletError) {
        myDialog.dismiss();
        Log.e(TAG, "onError: " + iWalletError.getErrorMessage());
        Toast.makeText(getApplicationContext(), address_error, Toast.LENGTH_SHORT).show();

      }
    };
  }

  /**
   * method to update the UI
   */
  private void updateUI() {
    updateViewLayout();
    if (update) {
      // Form prefill happens only in update mode; a new address starts with empty fields.
      populateForm();
    }
  }

  /**
   * method to update the view layout
   */
  private void updateViewLayout() {
    switch (addressType) {
      case BillingAddress:
        // Billing addresses carry no phone, so that section is hidden; the phone value is still
        // copied into editedAddress on save.
        phone_section.setVisibility(View.GONE);
        break;
      case ShippingAddress:
        phone_section.setVisibility(View.VISIBLE);
        break;
    }
  }

  /**
   * method to populate the form if in update state
   */
  private void populateForm() {

    if (editedAddress != null) {
      aliasInput.setText(editedAddress.getAlias());
      if (addressType == AddressType.ShippingAddress) {
        phoneNumberInput.setText(editedAddress.getPhoneNr());
      }
      defaultCheckbox.setChecked((editedAddress.getDefault()));
      cityInput.setText(editedAddress.getCity());
      zipCodeInput.setText(editedAddress.getZip());
      // If the country request has not filled countries yet, no match is found and the spinner is
      // left unchanged; the request's success handler applies the same selection again once the
      // list exists.
      setDefaultCountry(editedAddress.getCountry(),countries);
      addressLine1Input.setText(editedAddress.getLine1());
    }
  }

  /**
   * method to add address on click
   * @param view - the current view
   */
  public void onAddClick(View view) {
    // With no selected item (for example before countries have loaded) the click is ignored, which
    // also keeps createOrUpdateAddress from reading a null country.
    if (countryInput.getSelectedItem() == null) {
      return;
    }
    // The form is written into editedAddress before validation, so editedAddress holds the typed
    // values even if validation then fails.
    createOrUpdateAddress();
    saveAddress();
  }

  /**
   * getter method for getting Country object by its code
   * @param countryCode - the code of country
   * @param countries - the list of countries
   * @return the selected country object
   */
  public Country getSelectedCountry(String countryCode, List<Country> countries) {

    // Returns the first country whose code equals countryCode, or null when none match or the list
    // is empty; a null countryCode also yields null because equals is called on each entry's code.
    Country selCountry = null;
    for (Country country: countries) {
      if (country.getCode().equals(countryCode)){
        selCountry = country;
        break;
      }
    }
    return selCountry;
  }

  /**
   * method to create or update an Address
   */
  private void createOrUpdateAddress() {

    Country selectedCountry = (Country)this.countryInput.getSelectedItem();
    if (this.editedAddress == null) {
      this.editedAddress = new AddressWrapper();
    }
    this.editedAddress.setAddressType(this.addressType);
    this.editedAddress.setAlias(aliasInput.getText().toString());
    // The alias text fills both alias and name; there is no separate name field on this form.
    this.editedAddress.setName(aliasInput.getText().toString());
    this.editedAddress.setPhoneNr(phoneNumberInput.getText().toString());
    this.editedAddress.setDefault(defaultCheckbox.isChecked());
    this.editedAddress.setCity(cityInput.getText().toString());
    // selectedCountry is non-null here because onAddClick returns early when nothing is selected.
    this.editedAddress.setCountry(selectedCountry.getCode());
    this.editedAddress.setLine1(addressLine1Input.getText().toString());
    this.editedAddress.setZip(zipCodeInput.getText().toString());

  }

  /**
   * method to save address
   */
  private void saveAddress() {
    // Saripaar calls back onValidationSucceeded or onValidationFailed; nothing is sent to the
    // provider before that.
    validator.validate();
  }

  /**
   * method to return the result
   * @param shippingAddresses - the shipping addresses
   * @param billingAddresses - the billing addresses
   */
  private  void returnResult(List<ShippingAddress> shippingAddresses, List<BillingAddress> billingAddresses){

    // The lists are parked in the AddressBufferUtils singleton instead of the result intent, so
    // the calling screen reads them from there.
    AddressBufferUtils.getInstance().setShippingAddresses(shippingAddresses);
    AddressBufferUtils.getInstance().setBillingAddresses(billingAddresses);


    Intent returnIntent = new Intent();
    // The caller gets only a status flag in the intent together with RESULT_OK.
    returnIntent.putExtra("status","success");
    setResult(Activity.RESULT_OK, returnIntent);
    finish();
  }


  /**
   * method to load the countries list from backend
   */
  private void loadCountriesList(){
    myDialog.show();
    // The endpoint is the server manager's mode URL with "/GetCountries" appended, sent with
    // authorization.
    String url = CBQServerManager.getInstance(getApplicationContext()).getModeURL() + "/GetCountries";

    CBQServerManager.getInstance(getApplicationContext()).getRequestWithAuthorization(url, new CBQServerManager.ICBQServerManagerListener() {
      @Override
      public void onSuccess(JSONObject jsonObject) {
        try {
         String opCode =  jsonObject.getString("errorCode");
          // errorCode is a string parsed as an int, and only 0 counts as success; a non-numeric
          // value throws and lands in the Throwable catch below, which dismisses the dialog.
          if ( Integer.parseInt(opCode) == 0){
            JSONArray listCountries = jsonObject.getJSONArray("listCountries");

            for(int i=0; i < listCountries.length(); i++) {
              JSONObject itemObject = listCountries.getJSONObject(i);
              // Each entry becomes a Country from "countryCode" and the title-cased "countryName",
              // appended in response order so spinner positions follow the server list.
              Country country = new Country(itemObject.getString("countryCode"),
                      CBQUtils.toTitleCase(itemObject.getString("countryName")));
              countries.add(country);
            }
            countryInput.setAdapter(new CountryAdapter(getApplicationContext(), countries));
            // Edit mode restores the stored address's country; a new address preselects code "QA"
            // when that code is in the list.
            if(update)
              setDefaultCountry(editedAddress.getCountry(),countries);
            else
              setDefaultCountry("QA",countries);
            myDialog.dismiss();
            Log.e("Country List", listCountries.toString());

          }
          else{
            myDialog.dismiss();
            String errorMsg = jsonObject.getString("opMessage");
            Log.e("Country List Error ", errorMsg);
          }

        } catch (Throwable t) {
          myDialog.dismiss();
          Log.e("Country List Error ", t.getMessage());
        }
      }

      @Override
      public void onError(Exception e) {
        myDialog.dismiss();
        Log.e("Country List Error ", String.valueOf(e.getMessage()));

      }
    });



  }

  /**
   * method to set the default country
   * @param selcountry - the code of the selected country
   * @param countries - the list of countries
   */
  private void setDefaultCountry(String selcountry, List<Country> countries){
    Country selectedCountry = getSelectedCountry(selcountry, countries);
    int index = countries.indexOf(selectedCountry);
    // indexOf(null) gives -1 when no code matched, so the current selection is kept; e.g. "QA"
    // found at position 5 selects row 5.
    if( index != -1)
      countryInput.setSelection(index);
  }


  @Override
  public void onValidationSucceeded() {
    // Only one of these lists gets an entry: the one matching the address type, while the other
    // stays empty in the provider call.
    List<ShippingAddress> shippingAddresses = new ArrayList<>();
    List<BillingAddress> billingAddresses = new ArrayList<>();
    // Shown here and dismissed by mListener once the provider answers.
    myDialog.show();

    switch (editedAddress.getAddressType()) {
      case BillingAddress:
        billingAddresses.add(editedAddress.buildBillingAddress());
        break;
      case ShippingAddress:
        shippingAddresses.add(editedAddress.buildShippingAddress());
        break;
    }
    // update decides between updateAddresses and addAddresses; both report through mListener.
    if (update) {
      MWallet.getProvider(MastercardPaymentProvider.class).getMasterpassService()
              .updateAddresses(shippingAddresses, billingAddresses, mListener);
    } else {
      MWallet.getProvider(MastercardPaymentProvider.class).getMasterpassService()
              .addAddresses(shippingAddresses, billingAddresses, mListener);
    }

  }

  @Override
  public void onValidationFailed(List<ValidationError> errors) {
    // EditText fields get the localized valid_data text inline, so the library's own message is
    // shown only for other views, as a toast.
    for (ValidationError error : errors) {
      View view = error.getView();
      String message = error.getCollatedErrorMessage(this);

      // Display error messages
      if (view instanceof EditText) {
        ((EditText) view).setError(valid_data);
      } else {
        Toast.makeText(this, message, Toast.LENGTH_LONG).show();
      }
    }
  }
  /**
   * Set Stepper
   */
  private void setStepper(){
    // Solid check, solid adjust and regular circle glyphs mark completed, current and pending
    // steps, all white at size 20.
    FontDrawable completedIcon = new FontDrawable(this, R.string.fa_check_circle_solid, true, false);
    completedIcon.setTextColor(ContextCompat.getColor(this, android.R.color.white));
    completedIcon.setTextSize(20);
    FontDrawable currentIcon = new FontDrawable(this, R.string.fa_adjust_solid, true, false);
    currentIcon.setTextColor(ContextCompat.getColor(this, android.R.color.white));
    currentIcon.setTextSize(20);
    FontDrawable notCompletedIcon = new FontDrawable(this, R.string.fa_circle, false, false);
    notCompletedIcon.setTextColor(ContextCompat.getColor(this, android.R.color.white));
    notCompletedIcon.setTextSize(20);
    // steps is fetched only here, so it stays null when the onboarding header is shown instead of
    // the stepper.
    steps =CBQServerManager.getInstance(getApplicationContext()).getWalletSteps();

    stepper
            .setSteps(steps)
            .setCompletedStepIcon(completedIcon)
            .setNotCompletedStepIcon(notCompletedIcon)
            .setCurrentStepIcon(currentIcon)
            .setCompletedStepTextColor(Color.parseColor("#ffffff"))
            .setNotCompletedStepTextColor(Color.parseColor("#ffffff"))
            .setCurrentStepTextColor(Color.parseColor("#ffffff"))
            .setCompletedLineColor(Color.parseColor("#ffffff"))
            .setNotCompletedLineColor(Color.parseColor("#ffffff"))
            .setTextSize(12)
            .setLineLength(95);
  }

  /**
   * set Header View which contains text or stepper
   */
  public void setHeaderView(){
    SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());

    // A missing preference counts as "WALLET_PENDING", so the stepper is shown by default until
    // onboarding is stored as another value.
    String wallet_status = pref.getString("WALLET_ONBOARDING", "WALLET_PENDING");
    if(wallet_status.equals("WALLET_PENDING"))
    {
      header_view.setVisibility(View.GONE);
      stepper.setVisibility(View.VISIBLE);
      setStepper();
    }
    else{
      stepper.setVisibility(View.GONE);
      header_view.setVisibility(View.VISIBLE);
    }
  }

  /**
   * Set Localization in the view
   */
  public void setLocalization(){
    try {

      // A null localization object leaves every label and message string at its layout or null
      // value.
      JSONObject jsonMain = CBQServerManager.getInstance(getApplicationContext()).getLocalization();
      if(jsonMain != null) {
        // Renames the first three steps, so the server's step list must hold at least three
        // entries; otherwise the general catch ends localization early.
        if(steps != null){
          steps.get(0).setName(jsonMain.getString("dw_initialize_wallet"));
          steps.get(1).setName(jsonMain.getString("dw_add_address"));
          steps.get(2).setName(jsonMain.getString("dw_digitalize_card"));
        }
        // getString throws on a missing key, so one absent key stops all assignments after it and
        // leaves those fields unset.
        subtitle.setText(jsonMain.getString("dw_add_address"));
        add_billing_address = jsonMain.getString("dw_add_billing_address");
        edit_billing_address = jsonMain.getString("dw_edit_billing_address");
        add_shipping_address = jsonMain.getString("dw_add_shipping_address");
        edit_shipping_address = jsonMain.getString("dw_edit_shipping_address");
        country_label.setText(jsonMain.getString("dw_country"));
        city_label.setText(jsonMain.getString("dw_city"));
        address_label.setText(jsonMain.getString("dw_address"));
        reference_label.setText(jsonMain.getString("dw_address_reference"));
        pobox_label.setText(jsonMain.getString("dw_pobox"));
        phone_label.setText(jsonMain.getString("dw_phone"));
        cityInput.setHint(jsonMain.getString("dw_select_city"));
        addressLine1Input.setHint(jsonMain.getString("dw_hint_address"));
        zipCodeInput.setHint(jsonMain.getString("dw_hint_pobox"));
        aliasInput.setHint(jsonMain.getString("dw_hint_reference"));
        phoneNumberInput.setHint(jsonMain.getString("dw_hint_phone"));
        saveAddressBtn.setText(jsonMain.getString("dw_submit"));
        defaultCheckbox.setText(jsonMain.getString("dw_set_default_address"));
        valid_data = jsonMain.getString("dw_valid_data");
        address_add_success = jsonMain.getString("dw_address_add_success");
        address_edit_success = jsonMain.getString("dw_address_update_success");
        address_error = jsonMain.getString("dw_address_update_error");
      }
    }
    catch (JSONException e) {
      // Localization failures are only printed; the screen keeps working with whatever texts were
      // set before the failing key.
      e.printStackTrace();
    } catch (Exception e) {
      e.printStackTrace();
    }
  }
}
