/*
 * Lets the user choose one of their enrolled wallet cards and pay a pending Masterpass checkout
 * with it. onCreate wires the views, fills texts from server-provided localization, shows the
 * merchant from the shared CheckoutUtils checkout information and asks MWallet for enrolled cards
 * to fill a swipeable pager. Each selected card is written to CheckoutUtils by setCardProcess, and
 * the pay button reads that card together with the stored shipping and billing address ids to
 * confirm the checkout. With no enrolled cards a dialog sends the user to EligibleCardsActivity,
 * and request codes 501 and 502 decide whether this screen reports success to its caller or
 * restarts itself.
 */
package com.mellelix.CBMobile.wallet;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Build;
import android.os.Bundle;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.util.Log;
import android.util.TypedValue;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.widget.Toolbar;
import androidx.viewpager.widget.ViewPager;

import com.mellelix.CBMobile.CBQBaseActivity;
import com.mellelix.CBMobile.CBQMainActivity;
import com.mellelix.CBMobile.CBQServerManager;
import com.mellelix.CBMobile.R;
import com.mellelix.CBMobile.adapters.wallet.CardListPagerAdapter;
import com.mellelix.CBMobile.helper.Config;
import com.mellelix.CBMobile.utils.CheckoutUtils;
import com.mellelix.CBMobile.utils.DialogUtils;
import com.sembozdemir.viewpagerarrowindicator.library.ViewPagerArrowIndicator;
import com.tbuonomo.viewpagerdotsindicator.WormDotsIndicator;
import com.fenlenix.mcv2.paymentprovider.MastercardPluginApi;
import com.fenlenix.mcv2.paymentprovider.remote.listeners.RemotePaymentListener;
import com.fenlenix.mcv2.paymentprovider.remote.models.CheckoutInformation;
import com.fenlenix.mwalletsdk.MWallet;
import com.fenlenix.mwalletsdk.errors.IWalletError;
import com.fenlenix.mwalletsdk.listeners.CardListResultListener;
import com.fenlenix.mwalletsdk.model.card.WalletCard;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

import uk.co.chrisjenx.calligraphy.CalligraphyTypefaceSpan;
import uk.co.chrisjenx.calligraphy.TypefaceUtils;

public class CheckoutCardActivity extends CBQBaseActivity {
    private String TAG = "Checkout Card Activity: -";
    /**
     * Filled only by the enrolled-cards callback and handed by reference to the pager adapter, so
     * pager positions index into this list.
     */
    private List<WalletCard> cardList = new ArrayList<>();
    /**
     * The card currently shown in the pager; set on load from Config.CURRENT_INDEX and on every
     * page selection, then mirrored into CheckoutUtils.
     */
    private WalletCard CurrentCard;
    /**
     * Localized messages read in setLocalization; they stay null if a lookup fails before them,
     * which leaves the abort toast or the empty-card dialog without text.
     */
    private String payment_aborted;
    private String no_cards;
    private String digitize;
    private Toolbar toolbar;
    /**
     * One progress dialog reused for card loading and for checkout confirmation; each callback
     * path dismisses it.
     */
    private ProgressDialog myDialog;
    private ViewPager viewPager;
    private ViewPagerArrowIndicator viewPagerArrowIndicator;
    private CardListPagerAdapter cardPagerAdapter;
    private WormDotsIndicator cardIndicator;

    private TextView merchant_name;
    private TextView cardname;
    private TextView cardhead;
    private TextView subtitle;
    private TextView secure_info;
    private Button masterpass_payment;

    @Override
    protected int getLayoutResourceId() {
        return R.layout.activity_checkout_card;
    }

    @Override
    protected void navigationWalletProcess(final Intent intent) {

    }

    @Override
    protected void loadPushView() {
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayShowTitleEnabled(false);
        viewPager = findViewById(R.id.cardViewPager);
        // Only onPageSelected changes state; the other two callbacks just log.
        viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
                Log.d("CHECKED", String.valueOf(position));
            }

            @Override
            public void onPageSelected(int position) {
                Log.d("CHECKED", String.valueOf(position));
                // Swiping to a page makes that page's card the one the next payment will use.
                CurrentCard = cardPagerAdapter.getCurrentCardResource(position);
                setCardProcess();
            }

            @Override
            public void onPageScrollStateChanged(int state) {
                Log.d("CHECKED", String.valueOf(state));

            }
        });
        subtitle = findViewById(R.id.subtitle);
        viewPagerArrowIndicator = findViewById(R.id.viewPagerArrowIndicator);
        viewPagerArrowIndicator.setArrowIndicatorRes(R.drawable.ic_chevron_left_30, R.drawable.ic_chevron_right_30);
        cardIndicator = findViewById(R.id.card_indicator);
        secure_info = findViewById(R.id.secure_info);

        Typeface icon = Typeface.createFromAsset(getAssets(), "fonts/tanseek_bold.otf");


        merchant_name = findViewById(R.id.merchant_name);
        cardname = findViewById(R.id.cardname);
        cardhead = findViewById(R.id.cardhead);
        masterpass_payment = findViewById(R.id.masterpass_payment);

        cardname.setTypeface(icon);
        cardhead.setTypeface(icon);

        // The dialog is created here but shown only when loading cards or confirming checkout.
        myDialog = DialogUtils.showProgressDialog(this, getString(R.string.loading));
        masterpass_payment.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                confirmCheckout();
            }
        });

        TextView backBtn = toolbar.findViewById(R.id.back_button);
        backBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // RESULT_CANCELED tells the caller the user backed out without paying.
                Intent returnIntent = new Intent(CheckoutCardActivity.this, CheckoutManageActivity.class);
                setResult(Activity.RESULT_CANCELED, returnIntent);
                finish();
            }
        });

        TextView logoutBtn = toolbar.findViewById(R.id.logout_button);
        logoutBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                logoutProcess();
            }
        });

        // Cleared on entry; it is set to true only when this screen sends the user off to digitize
        // a card.
        Config.IS_CHECKOUT_PATH = false;
        // Must run before loading cards, since the empty-card dialog and the abort toast use the
        // strings it stores.
        setLocalization();
        loadCheckoutSettings();
        loadDigitalizedCards();

        CBQMainActivity.getInstance().restartSessionTimeOut();
    }


    @Override
    protected void logoutProcess() {
        super.logout();
    }

    @Override
    protected void loginProcess(){
        super.login(this);
    }


    private void loadCheckoutSettings() {
        CheckoutInformation checkoutInformation = CheckoutUtils.getInstance().getCheckoutInformation();
        if (checkoutInformation != null){
            masterpass_payment.setEnabled(true);
            merchant_name.setText(checkoutInformation.getMerchant().getDisplayName());
        }else{
            masterpass_payment.setEnabled(false);
        }

    }

    private void loadDigitalizedCards() {
        myDialog.show();
        viewPager.setAdapter(null);
        try {
            MWallet.getCardService().getEnrolledCards(new CardListResultListener() {
                @Override
                public void onCardsAvailable(List<WalletCard> cardList) {
                    myDialog.dismiss();
                    if (!cardList.isEmpty()) {
                        for (WalletCard card:cardList) {
                            CheckoutCardActivity.this.cardList.add(card);
                        }

                        // Config.CURRENT_INDEX must lie within the returned list, otherwise get
                        // throws; it is 0 when coming back from the digitize flow.
                        CurrentCard = CheckoutCardActivity.this.cardList.get(Config.CURRENT_INDEX);
                        // Stores the initial card in CheckoutUtils before the pager exists, so
                        // paying works even if the user never swipes.
                        setCardProcess();

                        cardPagerAdapter = new CardListPagerAdapter(getApplicationContext(), CheckoutCardActivity.this.cardList, false);
                        viewPager.setAdapter(cardPagerAdapter);
                        cardIndicator.setViewPager(viewPager);
                        // Moving to the stored index after the adapter is attached keeps the
                        // visible page in step with CurrentCard.
                        viewPager.setCurrentItem(Config.CURRENT_INDEX, true);
                        viewPagerArrowIndicator.bind(viewPager);

                    }else {
                        emptyCardRedirectDigitalize();
                    }
                }

                @Override
                public void onError(IWalletError iWalletError) {
                    myDialog.dismiss();
                    Log.e(TAG, iWalletError.toString());
                }
            });
        } catch (Exception e) {
            myDialog.dismiss();
            Toast.makeText(getApplicationContext(), e.toString(), Toast.LENGTH_LONG).show();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Request codes come from this screen: 501 from the success screen after payment, 502 from
        // the digitize flow.
        switch(requestCode) {
            // Reports success to the caller regardless of how the success screen closed.
            case 501:
                setResult(Activity.RESULT_OK, new Intent(CheckoutCardActivity.this, CheckoutManageActivity.class));
                finish();
                break;
            // Restarting the activity re-runs onCreate, so cards digitized in the meantime are
            // fetched again.
            case 502:
                finish();
                startActivity(getIntent());
                break;

            default:
                break;
        }
    }


    /**
     * Builds the label from scheme and masked PAN, e.g. a scheme name, a space, then the masked
     * number; a null card clears the label without touching CheckoutUtils.
     */
    private void setCardProcess() {
        String card_text = "";
        if (CurrentCard != null) {
            card_text = CurrentCard.getOriginalScheme() + " " + CurrentCard.getMaskedPan();
            cardname.setText(card_text);
            CheckoutUtils.getInstance().setCard(CurrentCard);
        }else {
            cardname.setText(card_text);
        }
    }

    private void confirmCheckout() {
        // The dialog stays up until the payment completes or aborts; onPaymentReady leaves it
        // showing.
        myDialog.show();
        CheckoutInformation checkoutInformation = CheckoutUtils.getInstance().getCheckoutInformation();
        // Expects CheckoutUtils to already hold a card, a shipping entry and a billing entry;
        // these calls dereference them directly.
        String instrument_id = CheckoutUtils.getInstance().getCard().getInstrumentId();
        String shipping_id = CheckoutUtils.getInstance().getCheckoutShipping().getAddressTypeId();
        String billing_id = CheckoutUtils.getInstance().getCheckoutBilling().getAddressTypeId();

        // The checkout information passed here is the same object whose presence enabled the pay
        // button in loadCheckoutSettings.
        MWallet.getProvider(MastercardPluginApi.class).getMasterpassService().confirmCheckout(instrument_id, checkoutInformation, shipping_id, billing_id,new RemotePaymentListener() {
            @Override
            public void onPaymentReady() {
                Log.i(TAG, "onPaymentReady");

            }

            @Override
            public void onPaymentCompleted() {
                myDialog.dismiss();
                Log.i(TAG, "onPaymentCompleted");
                Intent changePasswordIntent = new Intent(CheckoutCardActivity.this, CheckoutSuccessActivity.class);
                // The success screen is started for a result so that onActivityResult with 501 can
                // close this screen with RESULT_OK.
                startActivityForResult(changePasswordIntent, 501);
                // Clearing the stored checkout id after completion keeps the finished checkout
                // from being reused.
                CBQServerManager.getInstance(getApplicationContext()).setCheckoutID("");

            }
            @Override
            public void onPaymentAborted(IWalletError iWalletError) {
                myDialog.dismiss();
                Log.i(TAG, "onPaymentAborted: " + iWalletError.getErrorMessage());
                // The user sees only the localized abort text; the SDK's error message goes to the
                // log.
                Toast.makeText(getApplicationContext(),payment_aborted,Toast.LENGTH_SHORT).show();
            }
        });
    }

    /**
     * Reads every label from the server's localization JSON; the first missing key stops the rest,
     * leaving later views with their layout text and later fields null.
     */
    public void setLocalization() {
        try {
            JSONObject localizeObj = CBQServerManager.getInstance(this.getApplicationContext()).getLocalization();

            subtitle.setText(localizeObj.getString("dw_masterpass"));
            masterpass_payment.setText(localizeObj.getString("dw_pay"));


            cardhead.setText(localizeObj.getString("dw_digitized_card_no"));
            secure_info.setText(localizeObj.getString("dw_secure_payment"));

            payment_aborted = localizeObj.getString("dw_payment_aborted");
            no_cards = localizeObj.getString("dw_no_cards_digitize");
            digitize = localizeObj.getString("dw_digitalize");

        } catch (JSONException e) {
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Shown when the enrolled-card list is empty; it cannot be dismissed by tapping outside, so
     * the user must either digitize or leave.
     */
    public void emptyCardRedirectDigitalize() {
        String title = getString(R.string.information);
        String message = no_cards;
        AlertDialog.Builder builder;
        Button postiveButton;
        Button negitiveButton;

        // From API level 23 onward the device-default light alert theme is applied explicitly;
        // older versions use the activity's theme.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            builder = new AlertDialog.Builder(this, android.R.style.Theme_DeviceDefault_Light_Dialog_Alert);


        } else {
            builder = new AlertDialog.Builder(this);
        }

        builder.setTitle(title)
                .setMessage(message)
                .setPositiveButton(digitize, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        // Resetting the index makes the reloaded screen open on the first card,
                        // and the flag marks that digitization started from checkout.
                        Config.CURRENT_INDEX = 0;
                        Config.IS_CHECKOUT_PATH = true;
                        Intent changePasswordIntent = new Intent(CheckoutCardActivity.this, EligibleCardsActivity.class);
                        // Request code 502 makes onActivityResult restart this screen when the
                        // digitize flow returns.
                        startActivityForResult(changePasswordIntent,502);
                    }
                })
                .setNegativeButton(getString(R.string.cancel), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        // Cancelling closes the checkout screen, since there is no card to pay
                        // with.
                        finish();
                    }
                }).setCancelable(false);


        // A custom title view replaces the default one so the title can use the bundled bold font
        // and the dialog's accent color.
        TextView myMsg = new TextView(getApplicationContext());
        myMsg.setTextSize(TypedValue.COMPLEX_UNIT_SP, 28);

        LinearLayout.LayoutParams Params= new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,LinearLayout.LayoutParams.WRAP_CONTENT);
        Params.setMargins(0,0,0,0);

        //set text "Information" with Tanseek font
        SpannableStringBuilder centeredText = new SpannableStringBuilder();
        centeredText.append(title);
        Typeface titleFont = TypefaceUtils.load(getAssets(), "fonts/tanseek_bold.otf");
        // The span covers the whole title, from index 0 to its length.
        centeredText.setSpan(new CalligraphyTypefaceSpan(titleFont), 0, title.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

        int paddingPx  = 74;

        myMsg.setPadding(paddingPx,0,paddingPx,0);

        myMsg.setLayoutParams(Params);
        // Line spacing is set with an extra of 0.7 and a multiplier of 0.8.
        myMsg.setLineSpacing((float) 0.7, (float) 0.8);

        myMsg.setText(centeredText, TextView.BufferType.SPANNABLE);
        myMsg.setTextColor(Color.parseColor("#831031"));

        builder.setCustomTitle(myMsg);

        AlertDialog alertDialog = builder.create();
        // The dialog must be shown before its message view and buttons can be found; before show
        // they are not yet created.
        alertDialog.show();
        alertDialog.getWindow().getAttributes();

        // Looks up the platform's standard message view to enlarge the body text to match the
        // custom title.
        TextView messageText = (TextView) alertDialog.findViewById(android.R.id.message);
        messageText.setTextSize(25);


        // Both buttons get the same size and color as the title so the dialog reads as one style.
        postiveButton = alertDialog.getButton(AlertDialog.BUTTON_POSITIVE);
        postiveButton.setTextSize(25);
        postiveButton.setTextColor(Color.parseColor("#831031"));

        negitiveButton = alertDialog.getButton(AlertDialog.BUTTON_NEGATIVE);
        negitiveButton.setTextSize(25);
        negitiveButton.setTextColor(Color.parseColor("#831031"));

    }
}
