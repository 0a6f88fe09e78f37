/*
 * Shows the user's payment cards in a swipeable pager and lets them digitize an eligible card, pay
 * with a digitized card over NFC, view a credit card's balance, or open related screens. onCreate
 * binds the views, then runs setHeaderView, setLocalization, walletThemeLauncher and loadCards in
 * that order. Loading is a chain of callbacks: enrolled cards first, then eligible cards, then
 * cardMerger, which builds the pager adapter from the shared cardList. Page changes set
 * CurrentCard and Config.CURRENT_INDEX and re-render through setUpCardView, and every action
 * button works on CurrentCard. The themeSwitch flag, fixed in onCreate, switches between a full
 * in-app mode and a reduced launcher mode that hides account features and skips eligible cards.
 */
package com.mellelix.CBMobile.wallet;

import android.Manifest;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.Typeface;
import android.nfc.NfcAdapter;
import android.nfc.NfcManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.Toolbar;
import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.core.content.ContextCompat;
import androidx.viewpager.widget.ViewPager;

import com.android.volley.AuthFailureError;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.mellelix.CBMobile.CBQBaseActivity;
import com.mellelix.CBMobile.CBQMainActivity;
import com.mellelix.CBMobile.CBQServerManager;
import com.mellelix.CBMobile.R;
import com.mellelix.CBMobile.adapters.wallet.CardListPagerAdapter;
import com.mellelix.CBMobile.helper.CardViewPager;
import com.mellelix.CBMobile.helper.Config;
import com.mellelix.CBMobile.models.TransactionItem;
import com.mellelix.CBMobile.utils.DialogUtils;
import com.karumi.dexter.Dexter;
import com.karumi.dexter.PermissionToken;
import com.karumi.dexter.listener.PermissionDeniedResponse;
import com.karumi.dexter.listener.PermissionGrantedResponse;
import com.karumi.dexter.listener.PermissionRequest;
import com.karumi.dexter.listener.single.PermissionListener;
import com.tbuonomo.viewpagerdotsindicator.WormDotsIndicator;
import com.vinay.stepview.HorizontalStepView;
import com.vinay.stepview.models.Step;
import com.fenlenix.mwalletsdk.MWallet;
import com.fenlenix.mwalletsdk.errors.IWalletError;
import com.fenlenix.mwalletsdk.errors.WalletCardNotFoundException;
import com.fenlenix.mwalletsdk.hce.HCEService;
import com.fenlenix.mwalletsdk.listeners.CardListResultListener;
import com.fenlenix.mwalletsdk.listeners.CardOperationListener;
import com.fenlenix.mwalletsdk.listeners.StartPaymentListener;
import com.fenlenix.mwalletsdk.model.CardOperation;
import com.fenlenix.mwalletsdk.model.card.WalletCard;
import com.fenlenix.mwalletsdk.payment.PaymentSettings;
import com.fenlenix.mwalletsdk.utils.AndroidUtils;

import info.androidhive.fontawesome.FontDrawable;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

import uk.co.chrisjenx.calligraphy.CalligraphyTypefaceSpan;
import uk.co.chrisjenx.calligraphy.TypefaceUtils;

/**
 * Activity whose state is spread over view fields, localized strings filled by setLocalization,
 * and the card list plus selection shared between the loaders, the pager listener and the action
 * handlers.
 */
public class EligibleCardsActivity extends CBQBaseActivity {

    private Toolbar toolbar;
    private CoordinatorLayout themer;
    private HorizontalStepView stepper;
    private LinearLayout header_view;

    private RelativeLayout emptySection;
    private RelativeLayout enrollSection;
    private RelativeLayout digitalizedSection;

    private ImageButton leftNav;
    private ImageButton rightNav;

    private WormDotsIndicator cardIndicator;
    private Button button_show_more;

    /**
     * Set only when the phone-state permission is permanently denied during enrollment, and
     * cleared when it is granted; it holds the card the user tried to digitize.
     */
    private WalletCard pendingEnrollableCard;
    private Button enroll_button;
    private Button pay_now;
    private Button transaction_btn;
    private Button card_control_btn;
    private Button address_btn;
    private TextView paynowtext;
    TextView subtitle;

    TextView logoutButton;
    private RelativeLayout isDefaultSection;
    Typeface boldface;
    ProgressBar balance_progress_animation;
    TextView  balance_point,emptySection_label,balance_label;
    TextView  section_card_name, section_user_name, section_card_type, balance_hide;
    LinearLayout balance_section;
    TextView  balance_amount;
    LinearLayout card_details_section;

    LinearLayout card_balance_section;
    LinearLayout intro_text;
    TextView intro_text_desc;
    FontDrawable balanceIcon ,balanceHide;
   ImageView balance_icon;
    /**
     * Created lazily by getPaymentListener and reused for every startPay call, so all payment
     * callbacks go through one object.
     */
    private StartPaymentListener paymentStartListener;
    CardViewPager viewPager;
    CardListPagerAdapter cardPagerAdapter;
    /**
     * The card on the visible pager page; cardMerger and onPageSelected set it, and the enroll,
     * pay, balance and error dialogs all read it, so it is null until the first card list arrives.
     */
    private WalletCard CurrentCard;
    /**
     * Filled by appending only, in the order enrolled default cards, other enrolled cards, then
     * eligible cards; nothing in this class clears it, and a fresh list comes from relaunching the
     * activity.
     */
    private List< WalletCard > cardList = new ArrayList< WalletCard >();
    Intent intent;
    String nfc_error,hce_msg,login_msg ;
    String eligible_card_info,digitized_card_info,default_digitize_card_info,addon_card,primary_card,credit_card,debit_card,balance_error;
    String security_error;
    /**
     * Single progress dialog shared by every SDK call; each success and error path must dismiss it
     * or it stays on screen.
     */
    ProgressDialog myDialog;
    TextView section_card_limit_label,section_card_limit,section_outstanding_label,section_outstanding;
    private LinearLayout.LayoutParams imageParam;
    private LinearLayout cardSection;
    String digitize_card,digitize_msg,digitize,digitize_fail,payment_aborted;
    HashMap< String, ArrayList< TransactionItem > > listDataChild;
    private String TAG = "EligibleCardActivity: -";

    /**
     * Steps from the server manager, kept so setLocalization can rename the first three; null when
     * onboarding is already done, because setStepper is not called then.
     */
    List<Step> steps;

    /**
     * True once the SDK reports at least one enrolled card; cardMerger reads it to decide whether
     * to show only the first card with a "show more" button.
     */
    Boolean isDigitizedCardExist;

    /**
     * False for the normal in-app mode; true when the launcher extra is present, which turns the
     * account buttons into a login prompt, hides balances and skips loading eligible cards.
     */
    private boolean themeSwitch = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        intent = getIntent();
        // An empty or missing launcher extra selects the inside theme; any non-empty value selects
        // the outside theme and turns on themeSwitch.
        if(TextUtils.isEmpty(intent.getStringExtra(CBQMainActivity.walletlauncher)))
        {
            setTheme(R.style.AppTheme_NoActionBar_Inside);
            themeSwitch = false;
        }
        else
        {
            setTheme(R.style.AppTheme_NoActionBar_Outside);
            themeSwitch = true;
        }
        // setTheme above has to run before the layout is inflated here, since views take their
        // theme attributes at inflation time.
        setContentView(R.layout.activity_eligible_cards);
        toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        getSupportActionBar().setDisplayShowTitleEnabled(false);
        TextView backButton = (TextView) toolbar.findViewById(R.id.back_button);
        logoutButton = (TextView) toolbar.findViewById(R.id.logout_button);
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                setBackProcess();
            }
        });
        logoutButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                setLogoutProcess();
            }
        });

        themer = (CoordinatorLayout) findViewById(R.id.themer);
        stepper =  (HorizontalStepView) findViewById(R.id.card_step_view);
        subtitle = (TextView) findViewById(R.id.subtitle);
        header_view =   (LinearLayout) findViewById(R.id.card_header_view);

        enroll_button=(Button) findViewById(R.id.enroll_button);
        pay_now=(Button) findViewById(R.id.paynow);
        paynowtext=(TextView) findViewById(R.id.paynowtext);
        emptySection = (RelativeLayout) findViewById(R.id.emptySection);
        cardSection = (LinearLayout) findViewById(R.id.cardSection);
        enrollSection = (RelativeLayout) findViewById(R.id.enroll_section);
        digitalizedSection = (RelativeLayout) findViewById(R.id.digitalized_section);
        boldface = Typeface.createFromAsset(getAssets(), "fonts/tanseek_bold.otf");
        section_card_name = (TextView) findViewById(R.id.section_card_name);
        section_user_name = (TextView) findViewById(R.id.section_user_name);
        balance_point = (TextView) findViewById(R.id.balance_point);
        balance_hide = (TextView) findViewById(R.id.balance_hide);
        section_card_type = (TextView) findViewById(R.id.section_card_type);



        section_card_limit_label= (TextView) findViewById(R.id.section_card_limit_label);
        section_card_limit= (TextView) findViewById(R.id.section_card_limit);
        section_outstanding_label= (TextView) findViewById(R.id.section_outstanding_label);
        section_outstanding= (TextView) findViewById(R.id.section_outstanding);

        isDefaultSection = (RelativeLayout) findViewById(R.id.isDefaultSection);
        transaction_btn = (Button) findViewById(R.id.transaction_btn);
        card_control_btn = (Button) findViewById(R.id.card_control_btn);
        address_btn = (Button) findViewById(R.id.address_btn);
        button_show_more = (Button) findViewById(R.id.button_show_more);
        section_user_name.setTypeface(boldface);
        section_card_type.setTypeface(boldface);

        section_card_limit.setTypeface(boldface);
        section_outstanding.setTypeface(boldface);
        paynowtext.setTypeface(boldface);
        balance_point.setTypeface(boldface);
        balance_hide.setTypeface(boldface);
        balance_progress_animation = (ProgressBar) findViewById(R.id.balance_progress_animation);
        balance_section = (LinearLayout) findViewById(R.id.balance_section);
        balance_amount = (TextView) findViewById(R.id.balance_amount);

        card_details_section = (LinearLayout) findViewById(R.id.card_details_section);

        card_balance_section=(LinearLayout) findViewById(R.id.card_balance_section);
        intro_text=(LinearLayout) findViewById(R.id.intro_text);
        intro_text_desc=(TextView) findViewById(R.id.intro_text_desc);
        balance_icon= (ImageView) findViewById(R.id.balance_icon);
        balance_label=(TextView) findViewById(R.id.balance_label);
        emptySection_label=(TextView) findViewById(R.id.emptySection_label);
        // Each FontDrawable renders an icon glyph from a string resource as a drawable, coloured
        // and sized just below; some of them are built here but not attached to a view in this
        // method.
        FontDrawable icon = new FontDrawable(this, R.string.fa_star, true, false );
        icon.setTextColor( ContextCompat.getColor(this, R.color.colorAccent ) );
        icon.setTextSize( 20 );

        FontDrawable empty_section_icon = new FontDrawable(this, R.string.fa_unlink_solid, true, false );
        empty_section_icon.setTextColor( ContextCompat.getColor(this, R.color.colorAccent ) );
        empty_section_icon.setTextSize( 20 );

        FontDrawable pay_icon = new FontDrawable(this, R.string.fa_exclamation_solid, true, false );
        pay_icon.setTextColor( ContextCompat.getColor(this, R.color.colorAccent ) );
        pay_icon.setTextSize( 20 );


        //set transaction button icon
         FontDrawable transaction_icon = new FontDrawable(this, R.string.fa_exchange_alt_solid, true, false );
         transaction_icon.setTextColor(ContextCompat.getColor(this, R.color.colorAccent) );
         transaction_icon.setTextSize(24 );

        //set card control icon
        FontDrawable card_control_icon = new FontDrawable(this, R.string.fa_credit_card, true, false );
        card_control_icon.setTextColor(ContextCompat.getColor(this, R.color.colorAccent) );
        card_control_icon.setTextSize(24 );

        //set address control
        FontDrawable address_control_icon = new FontDrawable(this, R.string.fa_map_marker_alt_solid, true, false );
        address_control_icon.setTextColor(ContextCompat.getColor(this, R.color.colorAccent) );
        address_control_icon.setTextSize(24 );

        FontDrawable card_wifi_icon = new FontDrawable(this, R.string.fa_wifi_solid, true, false );
        card_wifi_icon.setTextColor(ContextCompat.getColor(this,android.R.color.white) );
        card_wifi_icon.setTextSize(24 );

        //set balance
         balanceIcon = new FontDrawable(this, R.string.fa_caret_right_solid, true, false );
        balanceIcon.setTextColor(ContextCompat.getColor(this,R.color.colorAccent) );
        balanceIcon.setTextSize(20 );

         balanceHide = new FontDrawable(this, R.string.fa_caret_down_solid, true, false );
        balanceHide.setTextColor(ContextCompat.getColor(this,R.color.colorAccent) );
        balanceHide.setTextSize(20 );



        /*set layout*/
        transaction_btn.setCompoundDrawablesWithIntrinsicBounds(null , transaction_icon , null , null);
        card_control_btn.setCompoundDrawablesWithIntrinsicBounds(null , card_control_icon , null , null);
        address_btn.setCompoundDrawablesWithIntrinsicBounds(null , address_control_icon , null , null);


        transaction_btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // In launcher mode the account screens are not opened directly; backtologin asks
                // the user to sign in through the app instead.
                if(!themeSwitch) {
                    Intent i = new Intent(EligibleCardsActivity.this, TransactionActivity.class);
                    // Request codes 6, 7 and 8 tell the three screens apart in onActivityResult;
                    // only 7 (card controls) has handling there.
                    startActivityForResult(i,6);
                }
                else
                {
                    backtologin();
                }
            }
        });

        card_control_btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(!themeSwitch) {
                    Intent i = new Intent(EligibleCardsActivity.this, CardControlActivity.class);
                    startActivityForResult(i, 7);
                }
                else
                {
                    backtologin();
                }
            }
        });
        address_btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(!themeSwitch) {
                    Intent i = new Intent(EligibleCardsActivity.this, AddressManageActivity.class);
                    startActivityForResult(i, 8);
                }
                else
                {
                    backtologin();
                }
            }
        });

        pay_now.setCompoundDrawablesWithIntrinsicBounds(0,R.drawable.nfc_icon,0,0);

        enroll_button.setOnClickListener((View v) -> {
            requestEnrollConfirmation(CurrentCard);
        });
        pay_now.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The button is turned off during the click and turned back on 50 ms later by the
                // Handler below, so taps that land in that window are ignored.
                pay_now.setEnabled(false);
                NfcManager nfcManager = (NfcManager) getApplicationContext().getSystemService(Context.NFC_SERVICE);
                NfcAdapter nfcAdapter = nfcManager.getDefaultAdapter();
                // A device without NFC hardware gives a null adapter, and one with NFC turned off
                // gives isEnabled false; both get the same NFC error dialog instead of a payment
                // attempt.
                if(nfcAdapter == null || !nfcAdapter.isEnabled())
                {
                    NFCDisabled();
                }
                else
                {
                    requestPaymentConfirmation(CurrentCard);
                }
                new Handler().postDelayed(new Runnable() {
                    public void run() {
                        pay_now.setEnabled(true);
                        Log.d(TAG,"resend1");
                    }
                }, 50);
            }
        });

        button_show_more.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick( View v )
            {
                // Leaves the locked single-card view: enables swiping, shows the page indicator
                // and brings back the right arrow when there is more than one card.
                primaryCardUI(false);
            }
        });

        Typeface.createFromAsset(getAssets(), "fonts/tanseek_bold.otf");

        viewPager = (CardViewPager) findViewById(R.id.cardViewPager);

        viewPager.addOnPageChangeListener( new ViewPager.OnPageChangeListener() {

            @Override
            public void onPageScrollStateChanged( int i ) {
                Log.d( "CHECKED",String.valueOf(i));
            }

            @Override
            public void onPageScrolled( int position, float v, int i1 ) {
                Log.d( "CHECKED",String.valueOf(position));
            }

            @Override
            public void onPageSelected( int position )
            {
                Log.d( "CHECKED",String.valueOf(position));
                // Moves the selection to the new page; the index is also stored in
                // Config.CURRENT_INDEX so a relaunch of this activity, for example after card
                // controls, opens on the same card.
                CurrentCard = cardPagerAdapter.getCurrentCardResource(position);
                Config.CURRENT_INDEX = position;

                setUpCardView();
                // Hides the arrow on whichever edge has been reached; with 3 cards, position 2
                // hides the right arrow, position 0 hides the left, and position 1 shows both.
                if( position == (viewPager.getAdapter().getCount() - 1 ) )
                {
                    rightNav.setVisibility( View.GONE );
                }
                else
                {
                    rightNav.setVisibility( View.VISIBLE );
                }
                if( position == 0 )
                {
                    leftNav.setVisibility( View.GONE );
                }
                else
                {
                    leftNav.setVisibility( View.VISIBLE );
                }
            }
        } );

        // The arrows are looked up only here, after the page listener is registered, so the
        // listener must not fire before this point; it first fires on a page change once the
        // adapter is set.
        leftNav = ( ImageButton ) findViewById( R.id.left_nav );
        rightNav = ( ImageButton ) findViewById( R.id.right_nav );

        leftNav.setOnClickListener( new View.OnClickListener()
        {
            @Override
            public void onClick( View v )
            {
                // Ignores clicks when no adapter is set yet or the list is empty, and stops at the
                // first page instead of moving to index -1.
                if( viewPager.getAdapter() != null && viewPager.getAdapter().getCount() != 0 )
                {
                    if( viewPager.getCurrentItem() != 0 )
                    {
                        viewPager.setCurrentItem( viewPager.getCurrentItem() - 1 );
                    }
                }
            }
        } );

        rightNav.setOnClickListener( new View.OnClickListener()
        {
            @Override
            public void onClick( View v )
            {
                if( viewPager.getAdapter() != null && viewPager.getAdapter().getCount() != 0 )
                {
                    // Stops at the last page; with 4 cards, clicks on page 3 do nothing.
                    if( viewPager.getCurrentItem() != (viewPager.getAdapter().getCount() - 1  ) )
                    {
                        viewPager.setCurrentItem( viewPager.getCurrentItem() + 1 );
                    }
                }
            }
        } );

        cardIndicator = (WormDotsIndicator) findViewById(R.id.card_indicator);

        isDigitizedCardExist = false;

        // Both values pass through convertPixelsToDp, so on a 480 dpi screen the margin becomes 1
        // and the size becomes 2.
        int marginInDp = convertPixelsToDp(5, this);
        int sizeInDp = convertPixelsToDp(8, this);

        imageParam = new LinearLayout.LayoutParams(sizeInDp,sizeInDp);
        imageParam.setMargins(marginInDp,marginInDp,marginInDp,marginInDp);

        // Order matters: setHeaderView fills steps before setLocalization renames them,
        // setLocalization fills the message strings that the loaders' error dialogs use, and
        // loadCards comes last.
        myDialog= DialogUtils.showProgressDialog(EligibleCardsActivity.this, getString(R.string.loading));
        setHeaderView();
        setLocalization();
        walletThemeLauncher();
        loadCards();
        CBQMainActivity.getInstance().restartSessionTimeOut();

    }

    @Override
    protected int getLayoutResourceId()
    {
        return R.layout.activity_eligible_cards;
    }

    @Override
    protected void loadPushView()
    {

    }



    @Override
    protected void logoutProcess()
    {

    }
    @Override
    protected void loginProcess() {
        super.login(EligibleCardsActivity.this);
    }
   @Override
    protected void navigationWalletProcess(Intent intent)
    {

    }

    /**
     * Starts the load chain: enrolled cards, then eligible cards, then cardMerger builds the
     * pager.
     */
    private void loadCards() {
        loadDigitalizedCards();
    }

    private void loadDigitalizedCards()
    {
        myDialog.show();
        // Clears the pager while the lists load, so page-change callbacks do not run against a
        // stale adapter.
        viewPager.setAdapter( null );
        try{
            MWallet.getCardService().getEnrolledCards(new CardListResultListener() {
                @Override
                public void onCardsAvailable(List < WalletCard > list)
                {
                    EligibleCardsActivity.this.myDialog.dismiss();
                    // Records in the server manager whether any card is digitized, then fills the
                    // list with the default payment card first: enrolled [A, B(default), C]
                    // becomes [B, A, C].
                    if(!list.isEmpty()){
                        isDigitizedCardExist = true;
                        CBQServerManager.getInstance(getApplicationContext()).setIsDigitized(true);
                        for (WalletCard wallet: list) {
                            if( wallet.isDefaultForPayment() )
                            {
                                cardList.add(wallet);
                            }
                        }
                        for (WalletCard wallet: list) {
                            if( !wallet.isDefaultForPayment() )
                            {
                                cardList.add(wallet);
                            }
                        }
                        Log.i(TAG, "Enrolled cards: " + list.size());
                    }else{
                        CBQServerManager.getInstance(getApplicationContext()).setIsDigitized(false);
                    }

                    // Called on both the empty and the non-empty result, so eligible cards always
                    // load after enrolled ones.
                    loadEligibleCards();
                    Log.i(TAG, "Enrolled cards: " + list.size());
                }



                @Override
                public void onError( IWalletError iWalletError )
                {
                    myDialog.dismiss();
                    // An error while listing enrolled cards still goes on to load eligible cards,
                    // so those remain selectable.
                    loadEligibleCards();
                    Log.e(TAG, iWalletError.toString());
                }
            });
        }catch (Exception e){

            // Reached only when the SDK call throws before it can report through the listener; the
            // dialog's button then finishes the activity.
            myDialog.dismiss();
            showWalletErrorMsg(getString(R.string.information), security_error, getString(R.string.cancel));
            Toast.makeText(getApplicationContext(),e.toString(),Toast.LENGTH_LONG).show();

        }
    }

    /**
     * Collapsed state: shows the "show balance" label with the right-caret icon and hides the
     * amount; showBalance is the exact reverse.
     */
    public void hideBalance()
    {
        balance_point.setVisibility( View.VISIBLE );
        balance_hide.setVisibility( View.GONE );
        balance_section.setVisibility(View.GONE);
        balance_icon.setImageDrawable(balanceIcon);
    }
    public void showBalance()
    {
        balance_point.setVisibility( View.GONE );
        balance_hide.setVisibility( View.VISIBLE );
        balance_section.setVisibility(View.VISIBLE);
        balance_icon.setImageDrawable(balanceHide);
    }

    /**
     * Its View parameter matches the signature the framework needs for a layout onClick handler.
     */
    public void getHideBalance(View v)
    {
        hideBalance();
    }

    /***
     * get Card Balance
     */
    public void getCardBalance(View v)
    {
        try
        {
            balance_progress_animation.setVisibility(View.VISIBLE);
            hideBalance();
            CBQMainActivity.getInstance().restartSessionTimeOut();
            String accountsController = CBQServerManager.getInstance( getApplicationContext() ).getModeURL();
            String user_id = CBQServerManager.getInstance( getApplicationContext() ).getUserId();
            try
            {
                // The stored user id is a JSON string carrying both the userID used in the path
                // and the sessionID sent as the Authorization header.
                JSONObject objUserLogin = new JSONObject(user_id);
                String userID = objUserLogin.getString("userID");
                String sessionID = objUserLogin.getString("sessionID");

                // With base URL B, userID "u1" and issuer instrument id "i9" this gives
                // B/users/u1/GetCardBalance/i9; a null CurrentCard throws here and lands in the
                // outer catch.
                String API = accountsController+"/users/"+userID+"/GetCardBalance/"+CurrentCard.getIssuerInstrumentId();

                RequestQueue requestJson = CBQServerManager.getInstance( getApplicationContext() ).getRequestQueue();
                String jsonUrl = API;
                StringRequest postRequest =  new StringRequest( Request.Method.GET, jsonUrl,
                        new Response.Listener< String >() {
                            @Override
                            public void onResponse( String response)
                            {

                                try
                                {
                                    JSONObject obj = new JSONObject(response);

                                    // Only errorCode "0" shows an amount; any other code leaves
                                    // the balance collapsed and silently hides the spinner.
                                    if(obj.getString("errorCode").equals("0")) {
                                        showBalance();
                                        // Formats with grouping and two decimals in the default
                                        // locale: "1234.5" becomes "1,234.50" in an English
                                        // locale, shown after the currency code.
                                        String finalamounts_decimal = String.format("%,.2f",Double.parseDouble(obj.getString("AvailableBalance")));
                                        balance_amount.setText(obj.getString("CreditCardCurrency")+" "+finalamounts_decimal);
                                        balance_amount.setTypeface(boldface);
                                    }
                                }
                                catch( Throwable t )
                                {
                                    hideBalance();
                                    Toast.makeText(getApplicationContext() , balance_error , Toast.LENGTH_LONG).show();
                                    Log.e( "Volley",
                                            "Could not parse malformed JSON: \"" + response + "\"" );
                                }
                                balance_progress_animation.setVisibility(View.GONE);

                            }
                        } , new Response.ErrorListener()
                {
                    @Override
                    public void onErrorResponse( VolleyError error )
                    {
                        Toast.makeText(getApplicationContext() , balance_error , Toast.LENGTH_LONG).show();
                        balance_progress_animation.setVisibility(View.GONE);
                        if (error.networkResponse != null) {
                            Log.d("checkstrerr",error.networkResponse.headers.toString());
                        }
                        hideBalance();


                    }
                } )
                {
                    @Override
                    public Map< String, String > getHeaders() throws AuthFailureError
                    {
                        Map< String, String > headers = new HashMap< String, String >();
                        headers.put( "Content-Type"   , "application/json" );
                        headers.put( "Authorization" , sessionID);
                        return headers;
                    }
                };
                // Volley's DefaultRetryPolicy here means a 75000 ms timeout, one retry and a
                // backoff multiplier of 1.0, so the retry also waits 75000 ms.
                postRequest.setRetryPolicy(new DefaultRetryPolicy(75000,1,1.0f));
                requestJson.add( postRequest );
            }
            catch (JSONException e)
            {
                Toast.makeText(getApplicationContext() , balance_error , Toast.LENGTH_LONG).show();
                balance_progress_animation.setVisibility(View.GONE);
                hideBalance();
                Log.e("Popup", "Could not parse malformed user JSON");
            }
        }
        catch (Exception e)
        {
            e.printStackTrace();
            Toast.makeText(getApplicationContext() , balance_error , Toast.LENGTH_LONG).show();
            balance_progress_animation.setVisibility(View.GONE);
            hideBalance();

        }


    }

    private void loadEligibleCards()
    {
        // In launcher mode eligible cards are not fetched, so the pager holds only enrolled cards.
        if( !themeSwitch )
        {
        myDialog.show();
        MWallet.getCardService().getEligibleCards(new CardListResultListener() {
            @Override
            public void onCardsAvailable( List< WalletCard > list )
            {
                EligibleCardsActivity.this.myDialog.dismiss();
                if(!list.isEmpty())
                {

                    // Appends after the enrolled cards already in cardList, so digitized cards
                    // come first in the pager.
                    for( WalletCard wallet: list )
                    {
                        cardList.add(wallet);
                    }

                    Log.i(TAG, "Eligible cards: " + list.size());
                }
                cardMerger();
                Log.i(TAG, "Eligible cards: " + list.size());
            }

            @Override
            public void onError( IWalletError iWalletError ) {
                EligibleCardsActivity.this.myDialog.dismiss();
                // An error still runs cardMerger, so the enrolled cards already collected are
                // shown.
                cardMerger();
                Log.e(TAG, iWalletError.toString());
            }
        });
        }
        else
        {
            cardMerger();
        }

    }


    /**
     * Builds the pager from cardList and selects the card at Config.CURRENT_INDEX, or shows the
     * empty section when there are no cards. It then resets the index to 0, so a saved index is
     * used only once.
     */
    private void cardMerger()
    {
        try
        {
            if(!cardList.isEmpty())
            {
                // If CURRENT_INDEX is past the end of a shorter list, get throws, the catch only
                // logs, and the index is not reset to 0.
                CurrentCard = cardList.get( Config.CURRENT_INDEX );
                cardPagerAdapter  = new CardListPagerAdapter( getApplicationContext() , cardList,themeSwitch);
                viewPager.setAdapter(  cardPagerAdapter );
                viewPager.setCurrentItem( Config.CURRENT_INDEX , false );
                cardSection.setVisibility(View.VISIBLE);
                emptySection.setVisibility(View.GONE);
                // Position 0 has no left neighbour; onPageSelected keeps the arrows in step
                // afterwards.
                if( viewPager.getCurrentItem() == 0 )
                {
                    leftNav.setVisibility( View.GONE );
                }
                if(cardList.size() == 1)
                {
                    leftNav.setVisibility( View.GONE );
                    rightNav.setVisibility( View.GONE );


                }
                cardIndicator.setViewPager(viewPager);
                setUpCardView();

                // When no card is digitized and several are eligible, only the first is shown and
                // swiping is locked until "show more" is tapped; once any card is digitized the
                // full pager is shown.
                if(!isDigitizedCardExist) {
                    if (cardList.size() > 1) {
                        primaryCardUI(true);
                    } else {
                        primaryCardUI(false);
                    }
                }
                else
                {
                    primaryCardUI(false);
                }

            }
            else
            {
                // With no cards, primaryCardUI(false) still runs to reset scrolling and buttons
                // before the empty section replaces the card section.
                primaryCardUI(false);
                cardSection.setVisibility(View.GONE);
                emptySection.setVisibility(View.VISIBLE);

            }

            Config.CURRENT_INDEX  = 0;
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }


    /**
     * Divides by the whole-number density bucket, with integer division: at 480 dpi the divisor is
     * 480/160 = 3, so 8 px becomes 2; at 120 or 240 dpi the divisor rounds to 0 or 1, giving 1, so
     * the value is unchanged.
     */
    private static int convertPixelsToDp(int px, Context context){
        Resources resources = context.getResources();
        DisplayMetrics metrics = resources.getDisplayMetrics();
        int dp = px / Math.max(1, metrics.densityDpi / DisplayMetrics.DENSITY_DEFAULT);

        return dp;
    }


    /**
     * Logs the tap and goes straight to makePayment; no confirmation dialog is shown.
     */
    private void requestPaymentConfirmation(WalletCard card)
    {
        Log.e( "WALLET PAYMENT - " ,"INITIATED PAY BUTTON CLICK");
        makePayment(card  );
    }

    /**
     * Asks the user to confirm digitizing the card, then enrollCard requests the phone-state
     * permission and enrolls. The message template's XXXX and YYYY placeholders get the lowercased
     * scheme and card type name: for scheme "ABC" and type "DebitCard" they become "abc" and
     * "debitcard".
     */
    private void requestEnrollConfirmation(WalletCard card)
    {
        AlertDialog.Builder builder;
        // On API 23 and above the device's light alert theme is used; older versions use the
        // activity's default dialog theme.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            builder = new AlertDialog.Builder(EligibleCardsActivity.this, android.R.style.Theme_DeviceDefault_Light_Dialog_Alert);
        } else {
            builder = new AlertDialog.Builder(EligibleCardsActivity.this);
        }
        String scheme = card.getOriginalScheme();
        String cardType= card.getCardType().name();

        scheme = scheme.toLowerCase();
        cardType=cardType.toLowerCase();

        builder.setTitle(digitize_card);
        String msg = this.digitize_msg.replace("XXXX",scheme);
        msg = msg.replace("YYYY",cardType);
        builder.setMessage(msg);

        builder.setPositiveButton(digitize, new DialogInterface.OnClickListener()
        {
            public void onClick( DialogInterface dialog, int which )
            {
                dialog.dismiss();
                enrollCard( card );
            }
        });

        builder.setNegativeButton(getString(R.string.cancel), new DialogInterface.OnClickListener()
        {
            public void onClick( DialogInterface dialog, int which )
            {
                dialog.dismiss();
            }
        });

        builder.setCancelable( false );

        //UI Alert Design
        String message = this.getString(R.string.Confirmation);
        // The custom title is a TextView with the bold font applied through a span, 28 sp text and
        // fixed padding, so it replaces the plain setTitle text.
        TextView titleView = new TextView(this.getApplicationContext());
        titleView.setTextSize( TypedValue.COMPLEX_UNIT_SP,28);
        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        layoutParams.setMargins( 0, 0, 0, 0);
        SpannableStringBuilder spannableString = new SpannableStringBuilder();
        spannableString.append(message);
        spannableString.setSpan(new CalligraphyTypefaceSpan(TypefaceUtils.load(getAssets(), "fonts/tanseek_bold.otf")), 0, message.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        titleView.setPadding(74,0,74,0);
        titleView.setLayoutParams(layoutParams);
        titleView.setLineSpacing(0.7f,0.8f);
        titleView.setText(spannableString, TextView.BufferType.SPANNABLE);
        titleView.setTextColor(Color.parseColor("#831031"));
        builder.setCustomTitle(titleView);

        AlertDialog alert = builder.create();

        alert.show();
        alert.getWindow().getAttributes();
        // The message and button views exist only after show(), so the size and colour changes
        // have to come after it.
        TextView textView = (TextView) alert.findViewById(android.R.id.message);
        textView.setTextSize(25);

        //Alert Button modification
        Button btn = alert.getButton(DialogInterface.BUTTON_POSITIVE);
        btn.setTextSize(25);
        btn.setTextColor(Color.parseColor("#831031"));
        btn = alert.getButton(DialogInterface.BUTTON_NEGATIVE);
        btn.setTextSize(25);
        btn.setTextColor(Color.parseColor("#831031"));

    }

    private void enrollCard(WalletCard card)
    {
       CBQMainActivity.getInstance().restartSessionTimeOut();
        // Dexter asks for READ_PHONE_STATE at runtime; enrollment runs only after it is granted.
        Dexter.withActivity(EligibleCardsActivity.this)
                .withPermission(Manifest.permission.READ_PHONE_STATE)
                .withListener(new com.karumi.dexter.listener.single.PermissionListener() {
                    @Override
                    public void onPermissionGranted(PermissionGrantedResponse response) {
                        pendingEnrollableCard = null;
                        enrollCardImpl( card );
                    }

                    @Override
                    public void onPermissionDenied(PermissionDeniedResponse response) {
                        // A one-time denial does nothing; only a permanent denial keeps the card
                        // in pendingEnrollableCard.
                        if (response.isPermanentlyDenied()) {
                            pendingEnrollableCard = card;
                        }
                    }


                    @Override
                    public void onPermissionRationaleShouldBeShown(PermissionRequest request, PermissionToken token) {
                        // Continues to the system prompt without showing a rationale of its own.
                        token.continuePermissionRequest();
                    }
                }).check();
    }

    /*
    * Call the Payment Listener and Set App as Default Wallet
    * */
    private void makePayment(WalletCard card)

    {
        // Whether this app is the default tap-to-pay app is read before it is made the preferred
        // HCE service, so the preferred-service call does not change which branch runs.
        Boolean isDefaultApp = AndroidUtils.isDefaultPaymentApp(getApplicationContext(), HCEService.class);
        MWallet.getPaymentService().setAppAsPreferredHCEService(this, true);
        PaymentSettings paymentSetting = new PaymentSettings(60000);
        if(isDefaultApp)
        {
          try{
              myDialog.show();

              // Throws WalletCardNotFoundException for an unknown instrument, which aborts before
              // startPay; its return value is not used. The result of startPay arrives in
              // getPaymentListener.
              MWallet.getPaymentService().canPay(card.getInstrumentId());
              MWallet.getPaymentService().startPay(card.getInstrumentId(), paymentSetting, getPaymentListener());

          } catch (WalletCardNotFoundException e) {
              e.printStackTrace();
              myDialog.dismiss();
              showErrorMsg(getString(R.string.information), payment_aborted, getString(R.string.cancel));
          }
        }
        else
        {
            // When another app is the default, the user is offered the NFC payment settings
            // instead of starting a payment.
            setWalletAsDefaultPayment();
        }



    }


    /*  Enroll the Card into the Digital wallet */
    private void enrollCardImpl(WalletCard card)
    {
        myDialog.show();
        // On success the dialog is kept up for 2000 ms more before onCardEnrolled runs; on failure
        // it is dismissed at once and the localized failure text is toasted.
        MWallet.getCardService().enrollCard(card, new CardOperationListener()
        {
            @Override
            public void onOperationDone()
            {
                Log.i("EligibleCards", "enroll done");
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        myDialog.dismiss();
                        onCardEnrolled(card);
                        Log.e(TAG, "Awaiting notification process");
                    }
                }, 2000);
            }

            @Override
            public void onOperationFail(CardOperation operation, IWalletError iWalletError) {
                myDialog.dismiss();
                Log.e("EligibleCards", "enroll failed");
                Toast.makeText(getApplicationContext(),digitize_fail, Toast.LENGTH_SHORT).show();
            }
        });
    }





    /*
       * When card is enrolled mark the wallet onboarding as done and open the success page
     */
    private void onCardEnrolled( WalletCard card )
    {
        try
        {

            SharedPreferences preference = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
            String onBoarding = preference.getString("WALLET_ONBOARDING", "WALLET_PENDING");
            Config.CURRENT_INDEX = 0;
            // 33 relaunches this screen; with a stored checkout id, 34 (checkout path) just
            // finishes and 35 finishes and opens checkout management.
            int requestCode = 33;
            String checkoutID = CBQServerManager.getInstance( getApplicationContext() ).getCheckoutID();
            if(checkoutID != null && !checkoutID.isEmpty())
            {
                if( Config.IS_CHECKOUT_PATH )
                {
                    requestCode = 34;
                }else
                    {
                        requestCode = 35;
                    }
            }
            // Only the first enrollment writes WALLET_DONE and status S4; commit writes them at
            // once, so the relaunched screen shows the header instead of the stepper.
            if(onBoarding.equals("WALLET_PENDING"))
            {
                SharedPreferences.Editor preferenceEditor = preference.edit();
                preferenceEditor.putString("WALLET_ONBOARDING", "WALLET_DONE");
                preferenceEditor.putString("WALLET_STATUS", "S4");
                preferenceEditor.commit();
                Intent intent = new Intent( EligibleCardsActivity.this, WalletSuccessActivity.class );
                intent.putExtra("instrument",card.getInstrumentId());
                startActivityForResult(intent,requestCode);

            } else
                {
                    Intent intent = new Intent( EligibleCardsActivity.this, WalletSuccessActivity.class );
                    intent.putExtra("instrument", card.getInstrumentId());
                    startActivityForResult(intent,requestCode);
            }

        }
        catch ( Exception e )
        {
            e.printStackTrace();
        }
    }

    /*
    * Setting Up the card details view and the button action based on card status and default wallet card
    * */

    private void setUpCardView() {
        try {
            if (CurrentCard != null) {
                String scheme = CurrentCard.getOriginalScheme();
                String number = CurrentCard.getMaskedPan();
                String name = CurrentCard.getCardHolder();
                // Stores the selected card in the server manager, where other code can read it.
                CBQServerManager.getInstance(getApplicationContext()).setCurrentWalletCard(CurrentCard);
                section_card_name.setText(scheme + " " + number);
                section_user_name.setText(name);
                // A card without metadata counts as an add-on card, since only the exact flag "Y"
                // marks it as primary.
                String primaryflag = CurrentCard.getMetadata() != null ?
                        CurrentCard.getMetadata().getString("isPrimaryFlag") : "";


                String isCreditDebit = CurrentCard.getCardType().name();
                // Three spellings of the card type name count as debit, and launcher mode treats
                // every card as debit, so the balance controls are hidden in all those cases.
                if (isCreditDebit.equals("DebitCard") ||
                        isCreditDebit.equals("Debit Card") ||
                        isCreditDebit.equals("Debit")
                        || themeSwitch)
                {
                    isCreditDebit = debit_card;
                    balance_point.setVisibility(View.GONE);
                    balance_hide.setVisibility(View.GONE);
                    balance_section.setVisibility(View.GONE);
                    balance_icon.setVisibility(View.GONE);

                }
                else
                {
                    isCreditDebit = credit_card;
                    balance_point.setVisibility( View.VISIBLE );
                    balance_hide.setVisibility( View.GONE );
                    balance_section.setVisibility(View.GONE);
                    balance_icon.setVisibility(View.VISIBLE);
                    balance_icon.setImageDrawable(balanceIcon);
                }

                if( primaryflag.equals("Y") ){
                    section_card_type.setText( isCreditDebit + " (" + primary_card + ") " );
                }else{

                    section_card_type.setText( isCreditDebit + " (" + addon_card + ") " );
                }

                // A non-null digitization type marks the card as already enrolled in the wallet.
                if( CurrentCard.getDigitizationType() != null )
                {
                    listDataChild = new HashMap<>();
                    enrollSection.setVisibility(View.GONE);
                    digitalizedSection.setVisibility(View.VISIBLE);
                    pay_now.setVisibility(View.VISIBLE);
                    paynowtext.setVisibility(View.VISIBLE);
                    // Launcher mode hides the extra digitized-card actions but keeps the pay
                    // button, with white text to match the login background.
                    if( themeSwitch )
                    {
                        digitalizedSection.setVisibility(View.GONE);
                        paynowtext.setTextColor(ContextCompat.getColor(getApplicationContext(),android.R.color.white));
                    }

                    // Blocked cards get no intro text, and buttonActionSetting then hides the pay
                    // button; otherwise the text depends on whether the card is the default for
                    // payment.
                    if(CurrentCard.getCardStatus().name().equals("Blocked"))
                    {
                        intro_text_desc.setText("");
                    }else if (CurrentCard.isDefaultForPayment()) {
                        intro_text_desc.setText(default_digitize_card_info);

                    } else {
                        intro_text_desc.setText( digitized_card_info );
                    }

                    buttonActionSetting();
                } else
                {
                    digitalizedSection.setVisibility(View.GONE);
                    enrollSection.setVisibility(View.VISIBLE);
                    pay_now.setVisibility(View.GONE);
                    paynowtext.setVisibility(View.GONE);
                    intro_text_desc.setText( eligible_card_info );
                }
            }

        } catch ( Exception e )
        {
            e.printStackTrace();
        }
    }

    /**
     * Synchronized lazy creation, so concurrent callers get the same listener instance.
     */
    private synchronized StartPaymentListener getPaymentListener()
    {
        if(paymentStartListener == null)
        {
            paymentStartListener = new StartPaymentListener()
            {
                @Override
                public void startPaymentSuccess(WalletCard card)
                {
                    Log.i("FENLENIX_TEST","PAYMENT LISTENER STARTED");
                    // Shows the digitized masked PAN as a toast before moving on to the payment
                    // screen.
                    Toast.makeText(getApplicationContext(), "TOKEN : " + card.getDigitizedMaskedPan(), Toast.LENGTH_LONG).show();
                    openPaymentActivity( card );
                }

                @Override
                public void startPaymentFailed( IWalletError iWalletError )
                {
                    myDialog.dismiss();
                    // The error code enum is compared by its string form; only
                    // DEVICE_LOCKED_OR_NOT_SECURE gets the localized dialog, and any other code is
                    // toasted as raw error text.
                    final String errorCode = iWalletError.getErrorCode().toString();
                    switch (errorCode) {

                        case "DEVICE_LOCKED_OR_NOT_SECURE" :
                            showErrorMsg(getString(R.string.information), security_error, getString(R.string.cancel));
                            break;

                        default: Toast.makeText(getApplicationContext(),iWalletError.toString(),Toast.LENGTH_LONG).show();

                    }

                }

            };
        }


        return paymentStartListener;
    }

    /*
    * move to payment page after payment is enabled
    * */

    private void openPaymentActivity( WalletCard card )
    {
            myDialog.dismiss();
            // Request code 4 falls into a case in onActivityResult that does nothing.
            startActivityForResult( PaymentActivity.createCountdown( this ) , 4 );

    }

    /**
     * Configures the onboarding stepper with steps from the server manager, an all-white theme,
     * check icons for completed and current steps and a different icon for pending ones.
     */
    private void setStepper()
    {

        FontDrawable completedIcon = new FontDrawable(this, R.string.fa_check_circle_solid, true, false );
        completedIcon.setTextColor( ContextCompat.getColor(this,android.R.color.white) );
        completedIcon.setTextSize( 20 );

        FontDrawable CurrentCardIcon = new FontDrawable(this, R.string.fa_check_circle_solid, true, false );
        CurrentCardIcon.setTextColor( ContextCompat.getColor(this,android.R.color.white) );
        CurrentCardIcon.setTextSize( 20 );

        FontDrawable incompleteIcon = new FontDrawable(this, R.string.fa_adjust_solid, true, false );
        incompleteIcon.setTextColor( ContextCompat.getColor(this, android.R.color.white) );
        incompleteIcon.setTextSize( 20 );

        steps = CBQServerManager.getInstance( getApplicationContext() ).getWalletSteps();

        stepper.setSteps(steps)
                .setCompletedStepIcon(completedIcon)
                .setNotCompletedStepIcon(incompleteIcon)
                .setCurrentStepIcon(CurrentCardIcon)
                .setCompletedStepTextColor(Color.parseColor("#ffffff"))
                .setNotCompletedStepTextColor(Color.parseColor("#ffffff"))
                .setCurrentStepTextColor(Color.parseColor("#ffffff"))
                .setCompletedLineColor(Color.parseColor("#ffffff"))
                .setNotCompletedLineColor(Color.parseColor("#ffffff"))
                .setTextSize( 12 )
                .setLineLength(95);
    }
    /**
     * While onboarding is pending the stepper replaces the header; this also fills steps, which
     * setLocalization then renames.
     */
    public void setHeaderView()
    {
        SharedPreferences myPrefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
        String status = myPrefs.getString("WALLET_ONBOARDING", "WALLET_PENDING");
        if(status.equals("WALLET_PENDING") )
        {
            header_view.setVisibility(View.GONE);
            stepper.setVisibility(View.VISIBLE);
            setStepper();
        }
        else
        {
            stepper.setVisibility(View.GONE);
            header_view.setVisibility(View.VISIBLE);

        }
    }

    private void setBackProcess()
    {
        // Resets the saved pager index so the next open of this screen starts on the first card.
        Config.CURRENT_INDEX = 0;
        if(themeSwitch) {
            this.finish();
        }
        else
        {
            this.finish();
        }
    }

    private void setLogoutProcess()
    {
        // Marks the user as logged out first; launcher mode then ends the whole process, while the
        // in-app mode uses the base class logout.
        CBQServerManager.getInstance( getApplicationContext() ).setIsLogged( false );
        if( themeSwitch )
        {
            moveTaskToBack(true);
            android.os.Process.killProcess(android.os.Process.myPid());
            System.exit(1);
        }
        else
        {
            super.logout();
        }
    }

    @Override
    protected void onActivityResult( int requestCode, int resultCode, Intent data )
    {
        super.onActivityResult(requestCode, resultCode, data);
        switch (requestCode)
        {
            // Relaunching with the same intent rebuilds cardList from the SDK, because this class
            // never clears the list in place.
            case 33:
                finish();
                startActivity(getIntent());
                break;
            case 34:
                finish();
                break;
            case 35:
                finish();
                startActivity( new Intent( this , CheckoutManageActivity.class ) );
                break;

            // Result from card controls: an "operation" extra relaunches this screen, and a
            // "goToWalletNavigation" extra is turned into a navigation intent; both can apply to
            // one result.
            case 7:
                try
                {
                    if( data != null )
                    {
                        if( data.getStringExtra( "operation" ) != null ) {
                            if( data.getStringExtra( "operation" ) != null )
                            {
                                finish();
                                startActivity(getIntent());
                            }
                        }
                        if( data.getStringExtra( "goToWalletNavigation" ) != null ) {
                            String getGoToWalletNavigation = data.getStringExtra( "goToWalletNavigation" );
                            if (getGoToWalletNavigation != null)
                            {
                                Intent intent = new Intent();
                                // "goToTravelPlan" is mapped to "goToWalletTravelPlan", and
                                // "goToAddOnCardLimit" is passed through with the card type and
                                // account number; any other value yields an intent with no
                                // navigation extra.
                                if ( getGoToWalletNavigation.equals( "goToTravelPlan" ) ){
                                    intent.putExtra( "goToNavigationProcess", "goToWalletTravelPlan" );
                                } else if ( getGoToWalletNavigation.equals( "goToAddOnCardLimit" ) ){
                                    intent.putExtra( "goToNavigationProcess", "goToAddOnCardLimit" );
                                    String getCardtype = data.getStringExtra( "goToWallet_CardType" );
                                    String getAccountNumber = data.getStringExtra( "goToWallet_AccountNo" );
                                    intent.putExtra( "goToWallet_CardType" , getCardtype );
                                    intent.putExtra( "goToWallet_AccountNo" , getAccountNumber );
                                }
                                // Gives the new intent to the base class's onNewIntent and stores
                                // it as this activity's intent, so later getIntent calls see it.
                                super.onNewIntent(intent);
                                setIntent(intent);
                            }
                        }

                    }
                }
                catch (Exception e)
                {
                    e.printStackTrace();
                }
            // Case 7 falls through into this case, which only breaks.
            case 4:

                break;

            default:
                break;

        }
    }

    /**
     * Applies launcher-mode styling: the login background, a transparent toolbar, and the account
     * details, intro and logout hidden.
     */
    public void walletThemeLauncher()
    {
        /*
         *Content Themner and enable external wallet
         */
        if(themeSwitch)
        {
            themer.setBackground(ContextCompat.getDrawable(getApplicationContext(),R.drawable.login));
            LinearLayout ll = (LinearLayout) findViewById(R.id.pay_btn_section);
            // A width of 0 with weight 3.0 sizes the pay section by weight inside its parent row.
            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
                    0,
                    ViewGroup.LayoutParams.MATCH_PARENT, 3.0f);
            ll.setLayoutParams(lp);
            toolbar.setBackgroundColor(Color.TRANSPARENT);
            card_details_section.setVisibility(View.GONE);
            // INVISIBLE rather than GONE keeps the balance area's space, so the layout below does
            // not shift.
            card_balance_section.setVisibility(View.INVISIBLE);
            logoutButton.setVisibility(View.GONE);
            paynowtext.setTextColor(ContextCompat.getColor(getApplicationContext(),android.R.color.white));
            intro_text.setVisibility(View.GONE);
        }
    }

    /**
     * Tells the user NFC is unavailable or off; its only button is a dismiss, built with the same
     * custom title style as the other alerts.
     */
    private void NFCDisabled()
    {
        String alert =getString(R.string.information);
        AlertDialog.Builder builder;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            builder = new AlertDialog.Builder(this, android.R.style.Theme_DeviceDefault_Light_Dialog_Alert);
        } else {
            builder = new AlertDialog.Builder(this);
        }
        builder.setTitle(alert);
        //Alert Message
        builder.setMessage(nfc_error);
        builder.setNegativeButton(getString(R.string.ok), new DialogInterface.OnClickListener()
        {
            public void onClick( DialogInterface dialog, int which ) {
                dialog.dismiss();
            }
        });
        builder.setCancelable( false );

        TextView titleView = new TextView(getApplicationContext());
        titleView.setTextSize( TypedValue.COMPLEX_UNIT_SP,28);
        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        layoutParams.setMargins( 0, 0, 0, 0);
        SpannableStringBuilder spannableString = new SpannableStringBuilder();
        spannableString.append(alert);
        spannableString.setSpan(new CalligraphyTypefaceSpan(TypefaceUtils.load(getAssets(), "fonts/tanseek_bold.otf")), 0, alert.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        titleView.setPadding(74,0,74,0);
        titleView.setLayoutParams(layoutParams);
        titleView.setLineSpacing(0.7f,0.8f);
        titleView.setText(spannableString, TextView.BufferType.SPANNABLE);
        titleView.setTextColor(Color.parseColor("#831031"));
        builder.setCustomTitle(titleView);

        AlertDialog alert11 = builder.create();

        alert11.show();
        alert11.getWindow().getAttributes();
        TextView textView = (TextView) alert11.findViewById(android.R.id.message);
        textView.setTextSize(25);

        //Alert Button modification
        Button btn = alert11.getButton(DialogInterface.BUTTON_POSITIVE);
        btn.setTextSize(25);
        btn.setTextColor(Color.parseColor("#831031"));
        btn = alert11.getButton(DialogInterface.BUTTON_NEGATIVE);
        btn.setTextSize(25);
        btn.setTextColor(Color.parseColor("#831031"));
    }


    /**
     * Explains that this app is not the default payment app; "yes" opens the system NFC payment
     * settings with request code 400, which onActivityResult handles in its default case.
     */
    private void setWalletAsDefaultPayment()
    {
        String alert =getString(R.string.information);
        AlertDialog.Builder builder;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            builder = new AlertDialog.Builder(this, android.R.style.Theme_DeviceDefault_Light_Dialog_Alert);
        } else {
            builder = new AlertDialog.Builder(this);
        }
        builder.setTitle(alert);
        //Alert Message
        builder.setMessage(hce_msg);

        builder.setPositiveButton(getString(R.string.yes), new DialogInterface.OnClickListener()
        {
            public void onClick( DialogInterface dialog, int which )
            {
                dialog.dismiss();
                startActivityForResult(new Intent( Settings.ACTION_NFC_PAYMENT_SETTINGS ), 400);
            }
        });

        builder.setNegativeButton(getString(R.string.cancel), new DialogInterface.OnClickListener()
        {
            public void onClick( DialogInterface dialog, int which )
            {
                dialog.dismiss();
            }
        });
        builder.setCancelable( false );
        TextView titleView = new TextView(getApplicationContext());
        titleView.setTextSize( TypedValue.COMPLEX_UNIT_SP,28);
        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        layoutParams.setMargins(0 , 0 , 0 , 0);
        SpannableStringBuilder spannableString = new SpannableStringBuilder();
        spannableString.append(alert);
        spannableString.setSpan(new CalligraphyTypefaceSpan(TypefaceUtils.load(getAssets(), "fonts/tanseek_bold.otf")), 0, alert.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        titleView.setPadding(74,0,74,0);
        titleView.setLayoutParams(layoutParams);
        titleView.setLineSpacing(0.7f,0.8f);
        titleView.setText(spannableString, TextView.BufferType.SPANNABLE);
        titleView.setTextColor(Color.parseColor("#831031"));
        builder.setCustomTitle(titleView);

        AlertDialog alert11 = builder.create();
        alert11.show();
        alert11.getWindow().getAttributes();

        TextView textView = (TextView) alert11.findViewById(android.R.id.message);
        textView.setTextSize(25);

        //Alert Button modification
        Button btn = alert11.getButton(DialogInterface.BUTTON_POSITIVE);
        btn.setTextSize(25);
        btn.setTextColor(Color.parseColor("#831031"));
        btn = alert11.getButton(DialogInterface.BUTTON_NEGATIVE);
        btn.setTextSize(25);
        btn.setTextColor(Color.parseColor("#831031"));
    }

    /**
     * Hides the pay button and its label for a blocked card; it never shows them again, since
     * setUpCardView does that before calling it.
     */
    public void buttonActionSetting()
    {
        try
        {
            if(null != CurrentCard)
            {
                if (CurrentCard.getCardStatus().name().equals("Blocked")) {
                    pay_now.setVisibility(View.GONE);
                    paynowtext.setVisibility(View.GONE);
                }
            }
         }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }


    /**
     * Shown in launcher mode instead of the account screens; OK closes this activity and cancel
     * stays. Nothing is shown when no card has loaded.
     */
    private void backtologin()
    {
        try
        {
            if(CurrentCard != null) {
                String alert = getString(R.string.information);
                AlertDialog.Builder builder;
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    builder = new AlertDialog.Builder(this, android.R.style.Theme_DeviceDefault_Light_Dialog_Alert);
                } else {
                    builder = new AlertDialog.Builder(this);
                }
                builder.setTitle(alert);
                //Alert Message
                builder.setMessage(login_msg);

                builder.setPositiveButton(getString(R.string.ok), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        EligibleCardsActivity.this.finish();
                    }
                });

                builder.setNegativeButton(getString(R.string.cancel), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                });
                builder.setCancelable(false);
                TextView titleView = new TextView(getApplicationContext());
                titleView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 28);
                LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(
                        LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                layoutParams.setMargins(0, 0, 0, 0);
                SpannableStringBuilder spannableString = new SpannableStringBuilder();
                spannableString.append(alert);
                spannableString.setSpan(new CalligraphyTypefaceSpan(TypefaceUtils.load(getAssets(), "fonts/tanseek_bold.otf")), 0, alert.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                titleView.setPadding(74,0,74,0);
                titleView.setLayoutParams(layoutParams);
                titleView.setLineSpacing(0.7f,0.8f);
                titleView.setText(spannableString, TextView.BufferType.SPANNABLE);
                titleView.setTextColor(Color.parseColor("#831031"));
                builder.setCustomTitle(titleView);

                AlertDialog alert11 = builder.create();
                alert11.show();
                alert11.getWindow().getAttributes();

                TextView textView = (TextView) alert11.findViewById(android.R.id.message);
                textView.setTextSize(25);

                //Alert Button modification
                Button btn = alert11.getButton(DialogInterface.BUTTON_POSITIVE);
                btn.setTextSize(25);
                btn.setTextColor(Color.parseColor("#831031"));
                btn = alert11.getButton(DialogInterface.BUTTON_NEGATIVE);
                btn.setTextSize(25);
                btn.setTextColor(Color.parseColor("#831031"));
            }
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }

    /**
     * true locks the pager on its current card and swaps the arrows and indicator for the "show
     * more" button; false unlocks swiping, scrolls to Config.CURRENT_INDEX and shows the indicator
     * with only the right arrow.
     */
    private void primaryCardUI(Boolean show_primary_only ){
        if( show_primary_only )
        {
            viewPager.disableScroll( true );
            leftNav.setVisibility( View.GONE );
            rightNav.setVisibility( View.GONE );
            button_show_more.setVisibility(View.VISIBLE);
            cardIndicator.setVisibility(View.GONE);
        }
        else
        {
            viewPager.disableScroll( false );
            viewPager.setCurrentItem( Config.CURRENT_INDEX, true);
            if(cardList.size() == 1)
            {
                leftNav.setVisibility( View.GONE );
                rightNav.setVisibility( View.GONE );
            }
            else
            {
                leftNav.setVisibility( View.GONE );
                rightNav.setVisibility( View.VISIBLE );
            }
            button_show_more.setVisibility(View.GONE);
            cardIndicator.setVisibility(View.VISIBLE);

        }
        // Whatever mode was asked for, a single card never gets the "show more" button or the
        // indicator.
        if( ! cardList.isEmpty() )
        {
            if( cardList.size() == 1 )
            {
                button_show_more.setVisibility(View.GONE);
                cardIndicator.setVisibility(View.GONE);

            }
        }

    }
    /**
     * Styled informational alert with one dismiss button; it is shown only when CurrentCard is
     * set.
     */
    private void showErrorMsg(String title, String errorMessage, String ok) {
        try {
            if (CurrentCard != null) {
                AlertDialog.Builder builder;
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    builder = new AlertDialog.Builder(this, android.R.style.Theme_DeviceDefault_Light_Dialog_Alert);
                } else {
                    builder = new AlertDialog.Builder(this);
                }
                builder.setTitle(title);
                //Alert Message
                builder.setMessage(errorMessage);


                builder.setNegativeButton(ok, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                });
                builder.setCancelable(false);
                TextView titleView = new TextView(getApplicationContext());
                titleView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 28);
                LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(
                        LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                layoutParams.setMargins( 0, 0, 0, 0 );
                SpannableStringBuilder spannableString = new SpannableStringBuilder();
                spannableString.append(title);
                spannableString.setSpan(new CalligraphyTypefaceSpan(TypefaceUtils.load(getAssets(), "fonts/tanseek_bold.otf")), 0, title.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                titleView.setPadding(74,0,74,0);
                titleView.setLayoutParams(layoutParams);
                titleView.setLineSpacing(0.7f,0.8f);
                titleView.setText(spannableString, TextView.BufferType.SPANNABLE);
                titleView.setTextColor(Color.parseColor("#831031"));
                builder.setCustomTitle(titleView);

                AlertDialog alert11 = builder.create();
                alert11.show();
                alert11.getWindow().getAttributes();

                TextView textView = (TextView) alert11.findViewById(android.R.id.message);
                textView.setTextSize(25);

                //Alert Button modification
                Button btn = alert11.getButton(DialogInterface.BUTTON_POSITIVE);
                btn.setTextSize(25);
                btn.setTextColor(Color.parseColor("#831031"));
                btn = alert11.getButton(DialogInterface.BUTTON_NEGATIVE);
                btn.setTextSize(25);
                btn.setTextColor(Color.parseColor("#831031"));
            }
        } catch (Exception e) {

            e.printStackTrace();

        }
    }

    /**
     * Same styled alert as showErrorMsg but with no CurrentCard check, and its button also
     * finishes the activity.
     */
    private void showWalletErrorMsg(String title, String errorMessage, String ok) {
        try {

                AlertDialog.Builder builder;
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    builder = new AlertDialog.Builder(this, android.R.style.Theme_DeviceDefault_Light_Dialog_Alert);
                } else {
                    builder = new AlertDialog.Builder(this);
                }
                builder.setTitle(title);
                //Alert Message
                builder.setMessage(errorMessage);


                builder.setNegativeButton(ok, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        EligibleCardsActivity.this.finish();
                    }
                });
                builder.setCancelable(false);
                TextView titleView = new TextView(getApplicationContext());
                titleView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 28);
                LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(
                        LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                layoutParams.setMargins( 0, 0, 0, 0 );
                SpannableStringBuilder spannableString = new SpannableStringBuilder();
                spannableString.append(title);
                spannableString.setSpan(new CalligraphyTypefaceSpan(TypefaceUtils.load(getAssets(), "fonts/tanseek_bold.otf")), 0, title.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                titleView.setPadding(74,0,74,0);
                titleView.setLayoutParams(layoutParams);
                titleView.setLineSpacing(0.7f,0.8f);
                titleView.setText(spannableString, TextView.BufferType.SPANNABLE);
                titleView.setTextColor(Color.parseColor("#831031"));
                builder.setCustomTitle(titleView);

                AlertDialog alert11 = builder.create();
                alert11.show();
                alert11.getWindow().getAttributes();

                TextView textView = (TextView) alert11.findViewById(android.R.id.message);
                textView.setTextSize(25);

                //Alert Button modification
                Button btn = alert11.getButton(DialogInterface.BUTTON_POSITIVE);
                btn.setTextSize(25);
                btn.setTextColor(Color.parseColor("#831031"));
                btn = alert11.getButton(DialogInterface.BUTTON_NEGATIVE);
                btn.setTextSize(25);
                btn.setTextColor(Color.parseColor("#831031"));

        } catch (Exception e) {

            e.printStackTrace();

        }
    }
    /**
     * Copies server-supplied strings into views and fields. If any key is missing, getString
     * throws and every assignment after it is skipped, leaving those fields null or the views
     * unchanged.
     */
    public void setLocalization()
    {
        try
        {
            JSONObject localization = CBQServerManager.getInstance(getApplicationContext()).getLocalization();
            if(localization != null) {
                // Assumes at least three steps; fewer makes get throw and stops the rest of the
                // localization.
                if(steps != null) {
                    steps.get(0).setName(localization.getString("dw_initialize_wallet"));
                    steps.get(1).setName(localization.getString("dw_add_address"));
                    steps.get(2).setName(localization.getString("dw_digitalize_card"));
                }

                subtitle.setText(localization.getString("dw_wallet"));
                button_show_more.setText(localization.getString("dw_show_more"));
                eligible_card_info = localization.getString("dw_first_digitize");
                digitized_card_info = localization.getString("dw_success_digitize");
                default_digitize_card_info = localization.getString("dw_setDefault_digitize");
                debit_card = localization.getString("dw_debit_card");
                credit_card = localization.getString("dw_credit_card");
                primary_card= localization.getString("dw_primary_card");
                addon_card= localization.getString("dw_addon_card");
                enroll_button.setText(localization.getString("dw_digitalize"));
                balance_point.setText(localization.getString("dw_show_balance"));
                balance_hide.setText(localization.getString("dw_hide_balance"));
                digitize_card=localization.getString("dw_digitalize_card");
                digitize_msg=localization.getString("dw_digitalize_success_msg");
                digitize=localization.getString("dw_digitalize");
                digitize_fail=localization.getString("dw_enroll_failed");
                transaction_btn.setText(localization.getString("dw_transactions"));
                card_control_btn.setText(localization.getString("dw_card_controls"));
                address_btn.setText(localization.getString("dw_manage_address"));
                paynowtext.setText(localization.getString("dw_pay"));
                balance_label.setText(localization.getString("dw_available_balance"));
                emptySection_label.setText(localization.getString("dw_no_cards_digitize"));
                nfc_error=localization.getString("dw_nfc_error");
                hce_msg=localization.getString("dw_cbq_hce");
                login_msg=localization.getString("dw_authorize_login");
                balance_error=localization.getString("dw_balance_error");
                security_error= localization.getString("dw_security_error");
                payment_aborted= localization.getString("dw_payment_aborted");

                // For Arabic, the card name and holder name are aligned to the end.
                if(CBQServerManager.getInstance(getApplicationContext()).getLanguage().equals("ar")) {
                    section_card_name.setGravity(Gravity.END);
                    section_user_name.setGravity(Gravity.END);
                }
            }
        }catch( JSONException e )
        {
            e.printStackTrace();
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

    }

    @Override
    protected void onResume() {
        super.onResume();
        // Suspends the SDK's default-card payments while this screen is in front; onPause lifts
        // the suspension when the screen leaves the foreground.
        MWallet.getPaymentService().suspendDefaultCardsPayments(true);
    }

    @Override
    protected void onPause() {
        super.onPause();
        MWallet.getPaymentService().suspendDefaultCardsPayments(false);

    }
}
