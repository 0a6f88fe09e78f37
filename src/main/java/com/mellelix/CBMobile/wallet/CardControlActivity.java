/*
 * Shows controls for one wallet card: default for payment, block or unblock, and unenroll. It
 * sends each choice the user confirms to MWallet's card service and reports the outcome to the
 * launching screen through the activity result. onCreate wires the toolbar and rows and fills the
 * localized texts through setLocalization; then cardControlSetup reads the current card from
 * CBQServerManager, sets the switches to match it, and only then attaches the switch listeners.
 * Each listener opens a confirmation dialog, and accepting it shows the shared progress dialog and
 * calls the SDK. The SDK callbacks either show a success dialog, which finishes the activity with
 * an "operation" extra, or report the error and put the switch back. The CurrentCard field, the
 * localized strings and myDialog are shared by all these steps, and the block switch listener is
 * detached and reattached around the switch changes the code makes itself.
 */
package com.mellelix.CBMobile.wallet;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.util.Log;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.Toolbar;

import com.mellelix.CBMobile.CBQBaseActivity;
import com.mellelix.CBMobile.CBQMainActivity;
import com.mellelix.CBMobile.CBQServerManager;
import com.mellelix.CBMobile.R;
import com.mellelix.CBMobile.helper.Config;
import com.mellelix.CBMobile.utils.DialogUtils;
import com.fenlenix.mwalletsdk.MWallet;
import com.fenlenix.mwalletsdk.errors.IWalletError;
import com.fenlenix.mwalletsdk.listeners.CardOperationListener;
import com.fenlenix.mwalletsdk.model.CardOperation;
import com.fenlenix.mwalletsdk.model.card.WalletCard;

import org.json.JSONException;
import org.json.JSONObject;

import uk.co.chrisjenx.calligraphy.CalligraphyTypefaceSpan;
import uk.co.chrisjenx.calligraphy.TypefaceUtils;

/**
 * Holds no card state of its own beyond the fields below; the card is read from CBQServerManager
 * when the screen is set up, and every result goes back to the caller through setResult.
 */
public class CardControlActivity extends CBQBaseActivity {

    /**
     * Localized dialog texts filled by setLocalization before any switch listener exists. The
     * success texts are templates in which "XXXX" is replaced with the card's original scheme and
     * "YYYY" with its masked PAN. If a key is missing, setLocalization stops at that key, so that
     * field and every field assigned after it stay null.
     */
    String default_title,default_msg_info, default_msg, default_success,default_error,default_block_msg;
    /**
     * Block-flow texts: block_default_msg replaces the confirmation when the card is the default
     * payment card, and block_failure is shown in a toast rather than a dialog.
     */
    String block_title,block_msg, block_default_msg,block_success,block_failure;
    /**
     * Unblock-flow texts, used by unBlockCard when the card's status name is "Blocked".
     */
    String activate_title,activate_msg, activate_success,activate_error;
    /**
     * Unenroll-flow texts; unenroll_title is read from the same key as the unenroll row label, so
     * the dialog title matches the row.
     */
    String unenroll_title,unenroll_msg, unenroll_success,unenroll_error;

    /**
     * The switches mirror the card's state. Only blockCardSwitch has its listener removed and
     * reattached during an operation; the other two keep theirs and rely on their listeners
     * ignoring the false value that cancel and failure paths set.
     */
    private Switch  defaultCardSwitch, blockCardSwitch, enrollCardSwitch;
    TextView subtitle, default_control_label, enroll_control_label, block_control_label, travel_control_label, limit_control_label;
    /**
     * Card all controls act on. It is read from CBQServerManager in cardControlSetup and again on
     * every change of the default switch; the other methods use the field as it stands. When it is
     * null no switch listener is attached, and the travel-plan and limit rows do nothing.
     */
    WalletCard CurrentCard;
    /**
     * Log tag used when an SDK operation fails, followed by the error's toString.
     */
    private String TAG="Card control Activity:";
    /**
     * Progress dialog from DialogUtils, shared by all four wallet operations: shown once a
     * confirmation is accepted and dismissed in the SDK callbacks and in the cancel handlers.
     */
    ProgressDialog myDialog;
    /**
     * Layout resource id handed to CBQBaseActivity for this screen.
     */
    @Override
    protected int getLayoutResourceId() {
        return R.layout.activity_card_control;
    }

    /**
     * Wallet navigation intents are not handled here; navigation requests leave this screen as an
     * activity result built by setTravelPlanAction or goToAddOnCardLimitAction.
     */
    @Override
    protected void navigationWalletProcess(Intent intent) {
        /* Empty Implementation */
    }

    @Override
    protected void loadPushView() { /* Empty Implementation */ }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        //Custom ActionBar
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        // The toolbar stands in for the action bar, and its built-in title is hidden because the
        // toolbar's own back and logout views provide the header.
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayShowTitleEnabled(false);

        // The back view finishes the activity through goBack without setting a result, so the
        // caller gets no RESULT_OK on this path.
        TextView customTitle = toolbar.findViewById(R.id.back_button);
        customTitle.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick (View view){
                goBack();
            }
        });

        // The logout view goes through logoutProcess, which calls the base class logout.
        TextView customTitle2 = toolbar.findViewById(R.id.logout_button);
        customTitle2.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick (View view){
                logoutProcess();
            }
        });

        // Created before any listener is attached, so every confirmation handler and SDK callback
        // below can show and dismiss the same instance.
        myDialog = DialogUtils.showProgressDialog(this, getString(R.string.loading));

        subtitle = (TextView) findViewById(R.id.subtitle);
        default_control_label = (TextView) findViewById(R.id.default_control_label);
        enroll_control_label = (TextView) findViewById(R.id.enroll_control_label);
        block_control_label = (TextView) findViewById(R.id.block_control_label);
        travel_control_label = (TextView) findViewById(R.id.travel_control_label);
        limit_control_label = (TextView) findViewById(R.id.limit_control_label);
        // The switch references must be assigned before cardControlSetup, which sets their initial
        // checked state and attaches listeners to them.
        defaultCardSwitch =(Switch) findViewById(R.id.defaultCardSwitch);
        blockCardSwitch =(Switch) findViewById(R.id.blockCardSwitch);
        enrollCardSwitch =(Switch) findViewById(R.id.enrollCardSwitch);

        // The travel-plan row returns a navigation request to the caller and closes this screen;
        // nothing is sent to the wallet SDK.
        LinearLayout setTravelPlanAct = (LinearLayout) findViewById(R.id.setTravelPlanAction);
        setTravelPlanAct.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick (View view){
                setTravelPlanAction();
            }
        });

        // The add-on card limit row passes the card's type and masked PAN back to the caller along
        // with the navigation request.
        LinearLayout goToAddOnCardLimitAction = (LinearLayout) findViewById(R.id.goToAddOnCardLimitAction);
        goToAddOnCardLimitAction.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick (View view){
                goToAddOnCardLimitAction();
            }
        });

        // Calls the same method as the add-on card limit row, so the caller receives the same
        // "goToAddOnCardLimit" request with the same extras.
        LinearLayout goToATMWithdrawalLimitAction = (LinearLayout) findViewById(R.id.goToATMWithdrawalLimitAction);
        goToATMWithdrawalLimitAction.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick (View view){
                goToAddOnCardLimitAction();
            }
        });
        // This row also calls goToAddOnCardLimitAction, giving the caller the identical result as
        // the two rows above.
        LinearLayout goToAddOnMobile = (LinearLayout) findViewById(R.id.goToAddOnMobileAction);
        goToAddOnMobile.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick (View view){
                goToAddOnCardLimitAction();
            }
        });

        // Must run before cardControlSetup: the listeners attached there build their dialogs from
        // the strings this fills, and the row labels come from the same localization JSON.
        this.setLocalization();

        // Reads the card, syncs the switches with its status, and only then attaches the
        // listeners, so the initial values start no operation.
        cardControlSetup();

        // Restarts the session timeout through the shared CBQMainActivity instance each time this
        // screen is created.
        CBQMainActivity.getInstance().restartSessionTimeOut();
    }

    /**
     * Both auth hooks delegate to the base class; login passes this activity as its argument.
     */
    @Override
    protected void logoutProcess() {
        super.logout();
    }
    @Override
    protected void loginProcess() {
        super.login(this);
    }


    /**
     * Plain finish without setResult; the result-producing exits are showSnack and the two
     * navigation methods.
     */
    private void goBack()
    {
        this.finish();
    }

    /**
     * Attaches the default-switch listener, which re-reads CurrentCard and picks one of three
     * cases. A default card that is not blocked is forced back on and default_msg is shown. A
     * blocked non-default card switched on is switched back off and default_block_msg is shown.
     * Any other card switched on opens the set-default confirmation. Example: an active
     * non-default card switched on reaches setAsDefaultCard; the same card switched off matches no
     * case, and nothing happens.
     */
    private void defaultCardListerner(){

        defaultCardSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // Refreshing here makes the decision use the card CBQServerManager holds at the
                // moment of the change, and every later dialog and SDK call uses this refreshed
                // object.
                CurrentCard = CBQServerManager.getInstance(getApplicationContext()).getCurrentWalletCard();
                try {
                    if( CurrentCard != null) {
                        String status = CurrentCard.getCardStatus().name();
                        // Status is compared by enum constant name, so only a constant named
                        // exactly "Blocked" counts as blocked anywhere in this class.
                        if (CurrentCard.isDefaultForPayment() && status.equals("Blocked") == false) {
                            // The listener stays attached, so when the user had switched it off
                            // this call runs the listener again with isChecked true before the
                            // message below is shown.
                            defaultCardSwitch.setChecked(true);
                            defaultCardInfoMessage();
                        } else if (!CurrentCard.isDefaultForPayment() && status.equals("Blocked")) {
                            if (isChecked) {
                                // This re-runs the listener with false, which lands in this same
                                // branch and does nothing because isChecked is false.
                                defaultCardSwitch.setChecked(false);
                                defaultCardBlockMessage();
                            }
                        } else if(isChecked == true){
                            setAsDefaultCard();
                        }
                    }
                } catch (Exception ex) {
                    ex.printStackTrace();
                }

            }
        });
    }

    /**
     * The block listener ignores isChecked; cardBlockerProcess picks block or unblock from the
     * card status. Other methods call this again after resetting the switch to reattach the
     * listener that cardBlockerProcess removes.
     */
    private void blockCardListerner(){

        blockCardSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                cardBlockerProcess();
            }
        });
    }

    /**
     * Only switching the enroll switch on starts unenroll; switching it off, including the resets
     * after cancel or failure, is ignored.
     */
    private void enrollCardListerner(){

        enrollCardSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if(isChecked)
                    unEnrollCard();

            }
        });
    }

    /**
     * Informational dialog for a card that is already default: one OK button that only dismisses
     * it, and nothing is sent to the wallet. Its title and text styling match every other dialog
     * in this class.
     */
    private void  defaultCardInfoMessage(){
        try {
            if( CurrentCard != null) {
                //build message
                String title = getString(R.string.information);
                String msg = default_msg;

                AlertDialog.Builder builder;
                // The device-default light alert theme is used from API 23 (M) on; older versions
                // fall back to the activity's own dialog theme.
                if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
                    builder = new AlertDialog.Builder(this, android.R.style.Theme_DeviceDefault_Light_Dialog_Alert);
                else
                    builder = new AlertDialog.Builder(this);

                builder.setTitle(title);
                builder.setMessage(msg);
                builder.setPositiveButton(getString(R.string.ok), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                });
                // Create the TextView
                TextView textView = new TextView(getApplicationContext());
                textView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 28);  // Set the text size in SP
                LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
                        ViewGroup.LayoutParams.WRAP_CONTENT,
                        ViewGroup.LayoutParams.WRAP_CONTENT);
                lp.setMargins(0, 0, 0, 0);
                SpannableStringBuilder biggerText = new SpannableStringBuilder();
                biggerText.append(title);
                // The typeface span covers the whole title, from index 0 to title.length(); a
                // 12-character title is spanned over 0 to 12. A null title throws here, the catch
                // below swallows it, and no dialog appears.
                biggerText.setSpan(new CalligraphyTypefaceSpan(TypefaceUtils.load(getAssets(), "fonts/tanseek_bold.otf")), 0, title.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                // Padding is in pixels (74 left and right, none top or bottom), so its physical
                // width depends on screen density.
                textView.setPadding(74, 0, 74, 0);
                textView.setLayoutParams(lp);
                // Adds 0.7 pixels to each line and scales line height by 0.8, tightening a title
                // that wraps onto several lines.
                textView.setLineSpacing(0.7f, 0.8f);
                textView.setText(biggerText, TextView.BufferType.SPANNABLE);
                textView.setTextColor(Color.parseColor("#831031"));
                // Replaces the plain title given to setTitle above, so the header shows the
                // spanned bold-font title at 28sp in the given colour.
                builder.setCustomTitle(textView);

                AlertDialog dialog = builder.create();
                // The dialog must be shown before the lookups below, because its message view and
                // buttons are only created then; before that findViewById and getButton return
                // null.
                dialog.show();
                WindowManager.LayoutParams layoutParams = dialog.getWindow().getAttributes();
                // Adjust the message text size
                TextView messageTextView = dialog.findViewById(android.R.id.message);
                // The one-argument setTextSize uses sp, so the message and the buttons are set to
                // 25sp.
                messageTextView.setTextSize(25);
                // Adjust the button text size
                Button positiveButton = dialog.getButton(AlertDialog.BUTTON_POSITIVE);
                positiveButton.setTextSize(25);
                positiveButton.setTextColor(Color.parseColor("#831031"));
                Button negativeButton = dialog.getButton(AlertDialog.BUTTON_NEGATIVE);
                negativeButton.setTextSize(25);
                negativeButton.setTextColor(Color.parseColor("#831031"));
            }
        }
        catch (Exception e){
            e.printStackTrace();
        }

    }

    /**
     * Same styled single-button dialog as defaultCardInfoMessage, but showing default_block_msg;
     * used when a blocked card that is not default is switched on as default.
     */
    private void  defaultCardBlockMessage(){
        try {
            if( CurrentCard != null) {
                //build message
                String title = getString(R.string.information);
                String msg = default_block_msg;

                AlertDialog.Builder builder;
                if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
                    builder = new AlertDialog.Builder(this, android.R.style.Theme_DeviceDefault_Light_Dialog_Alert);
                else
                    builder = new AlertDialog.Builder(this);

                builder.setTitle(title);
                builder.setMessage(msg);
                builder.setPositiveButton(getString(R.string.ok), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                });
                // Create the TextView
                TextView textView = new TextView(getApplicationContext());
                textView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 28);  // Set the text size in SP
                LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
                        ViewGroup.LayoutParams.WRAP_CONTENT,
                        ViewGroup.LayoutParams.WRAP_CONTENT);
                lp.setMargins(0, 0, 0, 0);
                SpannableStringBuilder biggerText = new SpannableStringBuilder();
                biggerText.append(title);
                biggerText.setSpan(new CalligraphyTypefaceSpan(TypefaceUtils.load(getAssets(), "fonts/tanseek_bold.otf")), 0, title.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                textView.setPadding(74, 0, 74, 0);
                textView.setLayoutParams(lp);
                textView.setLineSpacing(0.7f, 0.8f);
                textView.setText(biggerText, TextView.BufferType.SPANNABLE);
                textView.setTextColor(Color.parseColor("#831031"));
                builder.setCustomTitle(textView);

                AlertDialog dialog = builder.create();
                dialog.show();
                WindowManager.LayoutParams layoutParams = dialog.getWindow().getAttributes();
                // Adjust the message text size
                TextView messageTextView = dialog.findViewById(android.R.id.message);
                messageTextView.setTextSize(25);
                // Adjust the button text size
                Button positiveButton = dialog.getButton(AlertDialog.BUTTON_POSITIVE);
                positiveButton.setTextSize(25);
                positiveButton.setTextColor(Color.parseColor("#831031"));
                Button negativeButton = dialog.getButton(AlertDialog.BUTTON_NEGATIVE);
                negativeButton.setTextSize(25);
                negativeButton.setTextColor(Color.parseColor("#831031"));
            }
        }
        catch (Exception e){
            e.printStackTrace();
        }

    }

    /**
     * Syncs both switches with CurrentCard before attaching the listeners: the block switch is
     * checked only when the status name is "Blocked", and the default switch mirrors
     * isDefaultForPayment. Attaching the listeners first would make these setChecked calls start
     * dialogs. A null card leaves the switches at their layout defaults with no listeners.
     */
    private void cardControlSetup(){

        // set current card
        CurrentCard = CBQServerManager.getInstance(getApplicationContext()).getCurrentWalletCard();
        if (CurrentCard != null) {
            try{
                //check block status
                String status = CurrentCard.getCardStatus().name();
                if(status.equals("Blocked")){
                    blockCardSwitch.setChecked(true);
                }else{
                    blockCardSwitch.setChecked(false);
                }

                //default status
                if(CurrentCard.isDefaultForPayment() )
                    defaultCardSwitch.setChecked(true);
                else {
                    defaultCardSwitch.setChecked(false);
                    // Only a non-default card gets the switch explicitly clickable; for a default
                    // card it keeps whatever the layout sets.
                    defaultCardSwitch.setClickable(true);
                }

                //start listerners
                this.defaultCardListerner();
                this.blockCardListerner();
                this.enrollCardListerner();

            }catch (Exception e){
                    e.printStackTrace();
            }
        }
    }


    /**
     * Picks the direction from the card's current status, not from the switch's new value: a card
     * whose status is "Blocked" is offered unblock, and every other status is offered block.
     */
    private void cardBlockerProcess(){
        try {
            // Detach the block listener first, so the setChecked calls made by the dialogs and
            // wallet callbacks below don't re-enter this method. The dialogs and the failure
            // callbacks that reset the switch attach it again, through blockCardListerner.
            blockCardSwitch.setOnCheckedChangeListener(null);
            if(CurrentCard != null)
            {
                // Example: status name "Blocked" leads to unBlockCard; any other name leads to
                // blockCard, which still refuses a default card.
                if(CurrentCard.getCardStatus().name().equals("Blocked")){// unblock
                    unBlockCard();

                }else {
                    blockCard();
                }
            }
        }catch (Exception e){
            e.printStackTrace();
        }
    }

    /**
     * Only a non-default card can be blocked. For such a card a Yes/Cancel confirmation leads to
     * MWallet's blockCard call. For a default card a single-button dialog shows block_default_msg
     * and puts the switch back off.
     */
    private void blockCard(){

        try{
        // Any exception in building either dialog is swallowed by the outer catch, which leaves
        // the block listener detached.
        if(CurrentCard != null && !CurrentCard.isDefaultForPayment()) {

            String title = this.block_title;
            DialogInterface.OnClickListener ok_listener = new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // The confirmation is closed first so only the progress dialog remains while
                    // the SDK works; the block listener is still detached at this point.
                    dialog.dismiss();
                    myDialog.show();
                    // The card is identified to the SDK by its instrument id; both callbacks below
                    // dismiss the progress dialog first.
                    MWallet.getCardService().blockCard(CurrentCard.getInstrumentId(),
                            new CardOperationListener() {
                                @Override
                                public void onOperationDone() {
                                    myDialog.dismiss();
                                    // For a template such as "XXXX card YYYY blocked", the text
                                    // shows the card's original scheme in place of XXXX and its
                                    // masked PAN in place of YYYY.
                                    String msgToSend = block_success.replace("XXXX", CurrentCard.getOriginalScheme() ).replace("YYYY",CurrentCard.getMaskedPan());

                                    // The success dialog finishes the activity with operation
                                    // "block", so the listener is not reattached on this path.
                                    showSnack("block", msgToSend);

                                }

                                @Override
                                public void onOperationFail(CardOperation cardOperation, IWalletError iWalletError) {
                                    // On failure the block_failure text goes into a long toast,
                                    // the SDK error is logged, the switch is set back off while no
                                    // listener is attached (so nothing restarts), and then the
                                    // listener is reattached.
                                    myDialog.dismiss();
                                    Toast toast= Toast.makeText(CardControlActivity.this.getApplicationContext(),block_failure, Toast.LENGTH_LONG);
                                    toast.show();
                                    Log.e(TAG, iWalletError.toString());
                                    blockCardSwitch.setChecked(false);
                                    blockCardListerner();
                                }
                            });

                }
            };

            DialogInterface.OnClickListener cancel_listener = new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // Cancel undoes the user's toggle: the switch goes back off while detached, so
                    // no operation starts, and then the listener is reattached.
                    myDialog.dismiss();
                    blockCardSwitch.setChecked(false);
                    blockCardListerner();
                }
            };
            String yes = this.getString(R.string.yes);
            String no =this.getString(R.string.cancel);

            String msg =this.block_msg;

            //adding styling to message title
            AlertDialog.Builder builder;
            if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
                builder = new AlertDialog.Builder(this, android.R.style.Theme_DeviceDefault_Light_Dialog_Alert);
            else
                builder = new AlertDialog.Builder(this);

            builder.setTitle(title);
            builder.setMessage(msg);
            builder.setPositiveButton(yes, ok_listener);
            builder.setNegativeButton(no, cancel_listener);
            // Not cancelable, so the dialog closes only through a button, and each button either
            // starts the operation or restores the switch and its listener; a back press cannot
            // leave the listener detached.
            builder.setCancelable(false);

            // Create the TextView
            TextView textView = new TextView(getApplicationContext());
            textView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 28);  // Set the text size in SP
            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.WRAP_CONTENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT);
            lp.setMargins(0, 0, 0, 0);
            SpannableStringBuilder biggerText = new SpannableStringBuilder();
            biggerText.append(title);
            biggerText.setSpan(new CalligraphyTypefaceSpan(TypefaceUtils.load(getAssets(), "fonts/tanseek_bold.otf")), 0, title.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            textView.setPadding(74, 0, 74, 0);
            textView.setLayoutParams(lp);
            textView.setLineSpacing(0.7f, 0.8f);
            textView.setText(biggerText, TextView.BufferType.SPANNABLE);
            textView.setTextColor(Color.parseColor("#831031"));
            builder.setCustomTitle(textView);

            AlertDialog dialog = builder.create();
            dialog.show();
            WindowManager.LayoutParams layoutParams = dialog.getWindow().getAttributes();
            // Adjust the message text size
            TextView messageTextView = dialog.findViewById(android.R.id.message);
            messageTextView.setTextSize(25);
            // Adjust the button text size
            Button positiveButton = dialog.getButton(AlertDialog.BUTTON_POSITIVE);
            positiveButton.setTextSize(25);
            positiveButton.setTextColor(Color.parseColor("#831031"));
            Button negativeButton = dialog.getButton(AlertDialog.BUTTON_NEGATIVE);
            negativeButton.setTextSize(25);
            negativeButton.setTextColor(Color.parseColor("#831031"));

        }
        else{

            // Reached for the default payment card: blocking is refused with block_default_msg and
            // no SDK call is made.
            String title = this.block_title;
            DialogInterface.OnClickListener ok_listener = new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // The single button hides the progress dialog, puts the switch back
                            // off while detached, and reattaches the listener.
                            myDialog.hide();
                            blockCardSwitch.setChecked(false);
                            blockCardListerner();
                        }
                    };

            // The OK text is placed on the negative button, so in this dialog the negative button
            // is the visible one and receives the styling below.
            String no =this.getString(R.string.ok);

            String msg =this.block_default_msg ;

            //adding styling to message title
            AlertDialog.Builder builder;
            if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
                builder = new AlertDialog.Builder(this, android.R.style.Theme_DeviceDefault_Light_Dialog_Alert);
            else
                builder = new AlertDialog.Builder(this);

            builder.setTitle(title);

            builder.setMessage(msg);
            builder.setNegativeButton(no, ok_listener);
            // Not cancelable for the same reason as the confirmation: closing it must run the
            // reset in ok_listener.
            builder.setCancelable(false);
            // Create the TextView
            TextView textView = new TextView(getApplicationContext());
            textView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 28);  // Set the text size in SP
            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.WRAP_CONTENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT);
            lp.setMargins(0, 0, 0, 0);
            SpannableStringBuilder biggerText = new SpannableStringBuilder();
            biggerText.append(title);
            biggerText.setSpan(new CalligraphyTypefaceSpan(TypefaceUtils.load(getAssets(), "fonts/tanseek_bold.otf")), 0, title.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            textView.setPadding(74, 0, 74, 0);
            textView.setLayoutParams(lp);
            textView.setLineSpacing(0.7f, 0.8f);
            textView.setText(biggerText, TextView.BufferType.SPANNABLE);
            textView.setTextColor(Color.parseColor("#831031"));
            builder.setCustomTitle(textView);

            AlertDialog dialog = builder.create();
            dialog.show();
            WindowManager.LayoutParams layoutParams = dialog.getWindow().getAttributes();
            // Adjust the message text size
            TextView messageTextView = dialog.findViewById(android.R.id.message);
            messageTextView.setTextSize(25);
            // Adjust the button text size
            Button positiveButton = dialog.getButton(AlertDialog.BUTTON_POSITIVE);
            positiveButton.setTextSize(25);
            positiveButton.setTextColor(Color.parseColor("#831031"));
            Button negativeButton = dialog.getButton(AlertDialog.BUTTON_NEGATIVE);
            negativeButton.setTextSize(25);
            negativeButton.setTextColor(Color.parseColor("#831031"));
        }
        }catch (Exception e){
            e.printStackTrace();
        }
    }

    /**
     * Confirmation for unblocking a card whose status is "Blocked"; Yes calls MWallet's
     * unblockCard, and Cancel keeps the card blocked and the switch on.
     */
    private void unBlockCard(){
        try
        {
            if(CurrentCard != null){
                String title = this.activate_title;

                DialogInterface.OnClickListener ok_listener = new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // cancel() closes the confirmation; the builder sets no cancel listener,
                        // so it only closes the dialog, like dismiss.
                        dialog.cancel();
                        myDialog.show();

                        // On success the dialog from showSnack finishes the activity with
                        // operation "unblock"; on failure activate_error is shown and the switch
                        // returns to on.
                        MWallet.getCardService().unblockCard(CurrentCard.getInstrumentId(),
                                new CardOperationListener() {
                                    @Override
                                    public void onOperationDone() {
                                        myDialog.dismiss();
                                        String msgToSend = activate_success.replace("XXXX", CurrentCard.getOriginalScheme() ).replace("YYYY",CurrentCard.getMaskedPan());
                                        showSnack("unblock", msgToSend);
                                    }

                                    @Override
                                    public void onOperationFail(CardOperation cardOperation, IWalletError iWalletError) {
                                        myDialog.dismiss();
                                        showErrorMsg(activate_error);
                                        Log.e(TAG, iWalletError.toString());
                                        // The listener was already reattached right after the
                                        // request was sent, so it is removed again here so that
                                        // setting the switch back on does not re-enter
                                        // cardBlockerProcess.
                                        blockCardSwitch.setOnCheckedChangeListener(null);
                                        blockCardSwitch.setChecked(true);
                                        blockCardListerner();
                                    }
                                });
                        // Reattaches the listener as soon as the request is sent, before its
                        // result arrives; while the request runs, toggling the switch again would
                        // go through cardBlockerProcess.
                        blockCardListerner();

                    }
                };
                DialogInterface.OnClickListener cancel_listener = new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        myDialog.dismiss();
                        // Cancel puts the switch back on while detached, since the card stays
                        // blocked, and then reattaches the listener.
                        blockCardSwitch.setChecked(true);
                        blockCardListerner();
                    }
                };
                String yes = this.getString(R.string.yes);
                String no = this.getString(R.string.cancel);
                String msg = this.activate_msg;

                //adding styling to message title
                AlertDialog.Builder builder;
                if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
                    builder = new AlertDialog.Builder(this, android.R.style.Theme_DeviceDefault_Light_Dialog_Alert);
                else
                    builder = new AlertDialog.Builder(this);

                builder.setTitle(title);
                builder.setMessage(msg);
                builder.setPositiveButton(yes, ok_listener);
                builder.setNegativeButton(no, cancel_listener);
                // Not cancelable, so the switch is only restored through Cancel or changed through
                // Yes.
                builder.setCancelable(false);

                // Create the TextView
                TextView textView = new TextView(getApplicationContext());
                textView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 28);  // Set the text size in SP
                LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
                        ViewGroup.LayoutParams.WRAP_CONTENT,
                        ViewGroup.LayoutParams.WRAP_CONTENT);
                lp.setMargins(0, 0, 0, 0);
                SpannableStringBuilder biggerText = new SpannableStringBuilder();
                biggerText.append(title);
                biggerText.setSpan(new CalligraphyTypefaceSpan(TypefaceUtils.load(getAssets(), "fonts/tanseek_bold.otf")), 0, title.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                textView.setPadding(74, 0, 74, 0);
                textView.setLayoutParams(lp);
                textView.setLineSpacing(0.7f, 0.8f);
                textView.setText(biggerText, TextView.BufferType.SPANNABLE);
                textView.setTextColor(Color.parseColor("#831031"));
                builder.setCustomTitle(textView);

                AlertDialog dialog = builder.create();
                dialog.show();
                WindowManager.LayoutParams layoutParams = dialog.getWindow().getAttributes();
                // Adjust the message text size
                TextView messageTextView = dialog.findViewById(android.R.id.message);
                messageTextView.setTextSize(25);
                // Adjust the button text size
                Button positiveButton = dialog.getButton(AlertDialog.BUTTON_POSITIVE);
                positiveButton.setTextSize(25);
                positiveButton.setTextColor(Color.parseColor("#831031"));
                Button negativeButton = dialog.getButton(AlertDialog.BUTTON_NEGATIVE);
                negativeButton.setTextSize(25);
                negativeButton.setTextColor(Color.parseColor("#831031"));

            }
        }catch (Exception e){
            e.printStackTrace();
        }
    }

    /**
     * Confirmation for making CurrentCard the default payment card, showing default_msg_info; Yes
     * calls MWallet's setCardAsDefault. The default listener stays attached throughout, and the
     * resets to false below re-enter it with isChecked false, which it ignores for the cards that
     * reach this method.
     */
    private void setAsDefaultCard(){
        try {
            if(CurrentCard != null){
                String title =this.default_title;

                DialogInterface.OnClickListener ok_listener = new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        myDialog.show();

                        // Both callbacks dismiss the progress dialog; success ends the screen with
                        // operation "default", and failure shows default_error.
                        MWallet.getCardService().setCardAsDefault(CurrentCard.getInstrumentId(),
                                new CardOperationListener() {
                                    @Override
                                    public void onOperationDone() {
                                        // Config.CURRENT_INDEX is reset to 0 before the success
                                        // dialog; the unenroll success path does the same.
                                        Config.CURRENT_INDEX =0;
                                        myDialog.dismiss();
                                        String msgToSend = default_success.replace("XXXX", CurrentCard.getOriginalScheme() ).replace("YYYY",CurrentCard.getMaskedPan());
                                        showSnack("default", msgToSend);

                                    }

                                    @Override
                                    public void onOperationFail(CardOperation cardOperation, IWalletError iWalletError) {
                                        myDialog.dismiss();
                                        showErrorMsg(default_error);
                                        Log.e(TAG,iWalletError.toString());
                                        // Putting the switch back off re-enters
                                        // defaultCardListerner with false, which ends in no action
                                        // for a non-default card or a blocked default card.
                                        defaultCardSwitch.setChecked(false);
                                    }
                                });
                    }
                };
                DialogInterface.OnClickListener cancel_listener = new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        myDialog.dismiss();
                        // Cancel has the same effect on the switch as a failure, without a
                        // message.
                        defaultCardSwitch.setChecked(false);
                    }
                };
                String yes = this.getString(R.string.yes);
                String no = this.getString(R.string.cancel);

                // Text comes from default_msg_info, which setLocalization reads from the
                // "dw_default_card_msg" key.
                String msg = this.default_msg_info;

                //adding styling to message title
                AlertDialog.Builder builder;
                if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
                    builder = new AlertDialog.Builder(this, android.R.style.Theme_DeviceDefault_Light_Dialog_Alert);
                else
                    builder = new AlertDialog.Builder(this);

                builder.setTitle(title);
                builder.setMessage(msg);
                builder.setPositiveButton(yes, ok_listener);
                builder.setNegativeButton(no, cancel_listener);
                builder.setCancelable(false);
                // Create the TextView
                TextView textView = new TextView(getApplicationContext());
                textView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 28);  // Set the text size in SP
                LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
                        ViewGroup.LayoutParams.WRAP_CONTENT,
                        ViewGroup.LayoutParams.WRAP_CONTENT);
                lp.setMargins(0, 0, 0, 0);
                SpannableStringBuilder biggerText = new SpannableStringBuilder();
                biggerText.append(title);
                biggerText.setSpan(new CalligraphyTypefaceSpan(TypefaceUtils.load(getAssets(), "fonts/tanseek_bold.otf")), 0, title.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                textView.setPadding(74, 0, 74, 0);
                textView.setLayoutParams(lp);
                textView.setLineSpacing(0.7f, 0.8f);
                textView.setText(biggerText, TextView.BufferType.SPANNABLE);
                textView.setTextColor(Color.parseColor("#831031"));
                builder.setCustomTitle(textView);

                AlertDialog dialog = builder.create();
                dialog.show();
                WindowManager.LayoutParams layoutParams = dialog.getWindow().getAttributes();
                // Adjust the message text size
                TextView messageTextView = dialog.findViewById(android.R.id.message);
                messageTextView.setTextSize(25);
                // Adjust the button text size
                Button positiveButton = dialog.getButton(AlertDialog.BUTTON_POSITIVE);
                positiveButton.setTextSize(25);
                positiveButton.setTextColor(Color.parseColor("#831031"));
                Button negativeButton = dialog.getButton(AlertDialog.BUTTON_NEGATIVE);
                negativeButton.setTextSize(25);
                negativeButton.setTextColor(Color.parseColor("#831031"));
            }

        }catch (Exception e){
            e.printStackTrace();
        }

    }


    /**
     * Confirmation for unenrolling CurrentCard; Yes calls MWallet's unEnrollCard with the card's
     * instrument id. Cancel and failure set the enroll switch back off, which its listener
     * ignores.
     */
    private void unEnrollCard(){
        try {
            if(CurrentCard != null){
                String title = this.unenroll_title;

                DialogInterface.OnClickListener ok_listener = new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        myDialog.show();

                        MWallet.getCardService().unEnrollCard(CurrentCard.getInstrumentId(),
                                new CardOperationListener() {
                                    @Override
                                    public void onOperationDone() {
                                        // The progress dialog is dismissed only if it is still
                                        // showing; both callbacks check this before dismissing.
                                        if(myDialog.isShowing() )
                                            myDialog.dismiss();
                                        // Same reset of Config.CURRENT_INDEX as after setting a
                                        // default card.
                                        Config.CURRENT_INDEX =0;
                                        // The message uses CurrentCard as it was read earlier, so
                                        // its scheme and masked PAN are still available after the
                                        // card has been unenrolled.
                                        String msgToSend = unenroll_success.replace("XXXX", CurrentCard.getOriginalScheme() ).replace("YYYY",CurrentCard.getMaskedPan());
                                        showSnack("unenroll", msgToSend);

                                    }

                                    @Override
                                    public void onOperationFail(CardOperation cardOperation, IWalletError iWalletError) {
                                        if(myDialog.isShowing() )
                                            myDialog.dismiss();
                                        showErrorMsg(unenroll_error);
                                        Log.e(TAG,iWalletError.toString());
                                        // Resetting to false does not re-run the unenroll flow,
                                        // because the enroll listener acts only on true.
                                        enrollCardSwitch.setChecked(false);
                                     }
                                });

                    }
                };
                DialogInterface.OnClickListener cancel_listener = new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        myDialog.dismiss();
                        enrollCardSwitch.setChecked(false);
                    }
                };
                String yes = this.getString(R.string.yes);
                String no = this.getString(R.string.cancel);

                String msg = this.unenroll_msg;

                //adding styling to message title
                AlertDialog.Builder builder;
                if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
                    builder = new AlertDialog.Builder(this, android.R.style.Theme_DeviceDefault_Light_Dialog_Alert);
                else
                    builder = new AlertDialog.Builder(this);

                builder.setTitle(title);
                builder.setMessage(msg);
                builder.setPositiveButton(yes, ok_listener);
                builder.setNegativeButton(no, cancel_listener);
                // Not cancelable, so the switch is reset only through Cancel or changed through
                // Yes.
                builder.setCancelable(false);
                // Create the TextView
                TextView textView = new TextView(getApplicationContext());
                textView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 28);  // Set the text size in SP
                LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
                        ViewGroup.LayoutParams.WRAP_CONTENT,
                        ViewGroup.LayoutParams.WRAP_CONTENT);
                lp.setMargins(0, 0, 0, 0);
                SpannableStringBuilder biggerText = new SpannableStringBuilder();
                biggerText.append(title);
                biggerText.setSpan(new CalligraphyTypefaceSpan(TypefaceUtils.load(getAssets(), "fonts/tanseek_bold.otf")), 0, title.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                textView.setPadding(74, 0, 74, 0);
                textView.setLayoutParams(lp);
                textView.setLineSpacing(0.7f, 0.8f);
                textView.setText(biggerText, TextView.BufferType.SPANNABLE);
                textView.setTextColor(Color.parseColor("#831031"));
                builder.setCustomTitle(textView);

                AlertDialog dialog = builder.create();
                dialog.show();
                WindowManager.LayoutParams layoutParams = dialog.getWindow().getAttributes();
                // Adjust the message text size
                TextView messageTextView = dialog.findViewById(android.R.id.message);
                messageTextView.setTextSize(25);
                // Adjust the button text size
                Button positiveButton = dialog.getButton(AlertDialog.BUTTON_POSITIVE);
                positiveButton.setTextSize(25);
                positiveButton.setTextColor(Color.parseColor("#831031"));
                Button negativeButton = dialog.getButton(AlertDialog.BUTTON_NEGATIVE);
                negativeButton.setTextSize(25);
                negativeButton.setTextColor(Color.parseColor("#831031"));

            }
        }catch (Exception e){
            e.printStackTrace();
        }
    }

    /**
     * Returns RESULT_OK with "goToWalletNavigation" set to "goToTravelPlan" and finishes; the
     * caller carries out the navigation. With a null card nothing happens and the screen stays
     * open.
     */
    private void setTravelPlanAction(){
        try {
            if(CurrentCard != null){
                Intent returnIntent = new Intent();
                returnIntent.putExtra("goToWalletNavigation","goToTravelPlan");
                // The three flags are combined with bitwise OR and added to the result intent; the
                // same set is used in goToAddOnCardLimitAction.
                int intentFlage = Intent.FLAG_ACTIVITY_SINGLE_TOP |
                        Intent.FLAG_ACTIVITY_CLEAR_TOP |
                        Intent.FLAG_ACTIVITY_NEW_TASK;

                returnIntent.addFlags(intentFlage);
                setResult(Activity.RESULT_OK, returnIntent);
                finish();
            }

        }catch ( Exception   e){
            e.printStackTrace();
        }
    }

    /**
     * Returns RESULT_OK with "goToWalletNavigation" set to "goToAddOnCardLimit", plus the card
     * type and masked PAN, and finishes. Any exception here is dropped silently and the screen
     * stays open.
     */
    private void goToAddOnCardLimitAction() {
        try {
            if (CurrentCard != null) {
                // The type is the enum constant's name lowercased; a constant named ABC is sent as
                // "abc".
                String cardType =CurrentCard.getCardType().name().toLowerCase();
                String AccountNo = CurrentCard.getMaskedPan();
                Intent returnIntent = new Intent();
                returnIntent.putExtra("goToWalletNavigation", "goToAddOnCardLimit");
                returnIntent.putExtra("goToWallet_CardType", cardType);
                returnIntent.putExtra("goToWallet_AccountNo", AccountNo);

                int intentFlage = Intent.FLAG_ACTIVITY_SINGLE_TOP |
                        Intent.FLAG_ACTIVITY_CLEAR_TOP |
                        Intent.FLAG_ACTIVITY_NEW_TASK;
                returnIntent.addFlags(intentFlage);

                setResult(Activity.RESULT_OK, returnIntent);
                finish();
            }
        } catch (Exception e) {
        }
    }

    /**
     * Shows a modal success dialog rather than a snackbar; its OK button ends the screen with the
     * operation name in the result. This class passes "block", "unblock", "default" or "unenroll".
     */
    public void showSnack(String operation, String msgToShow){
        try
        {
            // setup the alert builder
            String title =getString(R.string.information);

            AlertDialog.Builder builder;
            if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
                builder = new AlertDialog.Builder(this, android.R.style.Theme_DeviceDefault_Light_Dialog_Alert);
            else
                builder = new AlertDialog.Builder(this);

            builder.setTitle(title);
            builder.setMessage(msgToShow);
            builder.setPositiveButton(getString(R.string.ok), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                    // Reuses the intent that launched this activity, so the caller gets its own
                    // extras back plus "operation".
                    Intent intent = CardControlActivity.this.getIntent();
                    intent.putExtra("operation",operation);
                    // RESULT_OK is set just before finish, so only the OK button on this dialog
                    // sends the operation back.
                    setResult(Activity.RESULT_OK, intent);
                    finish();
                }
            });
            // Not cancelable, so the result is set and the activity finished only through OK.
            builder.setCancelable(false);
            // Create the TextView
            TextView textView = new TextView(getApplicationContext());
            textView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 28);  // Set the text size in SP
            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.WRAP_CONTENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT);
            lp.setMargins(0, 0, 0, 0);
            SpannableStringBuilder biggerText = new SpannableStringBuilder();
            biggerText.append(title);
            biggerText.setSpan(new CalligraphyTypefaceSpan(TypefaceUtils.load(getAssets(), "fonts/tanseek_bold.otf")), 0, title.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            textView.setPadding(74, 0, 74, 0);
            textView.setLayoutParams(lp);
            textView.setLineSpacing(0.7f, 0.8f);
            textView.setText(biggerText, TextView.BufferType.SPANNABLE);
            textView.setTextColor(Color.parseColor("#831031"));
            builder.setCustomTitle(textView);

            AlertDialog dialog = builder.create();
            dialog.show();
            WindowManager.LayoutParams layoutParams = dialog.getWindow().getAttributes();
            // Adjust the message text size
            TextView messageTextView = dialog.findViewById(android.R.id.message);
            messageTextView.setTextSize(25);
            // Adjust the button text size
            Button positiveButton = dialog.getButton(AlertDialog.BUTTON_POSITIVE);
            positiveButton.setTextSize(25);
            positiveButton.setTextColor(Color.parseColor("#831031"));
            Button negativeButton = dialog.getButton(AlertDialog.BUTTON_NEGATIVE);
            negativeButton.setTextSize(25);
            negativeButton.setTextColor(Color.parseColor("#831031"));
        }
        catch (Exception e){
            e.printStackTrace();
        }
    }

    /**
     * Same styled single-button dialog as showSnack, but OK only dismisses it and the screen stays
     * open; switch resets are left to the callers.
     */
    public void showErrorMsg(String msgToShow){
        try
        {
            // setup the alert builder
            String title =getString(R.string.information);
            AlertDialog.Builder builder;
            if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
                builder = new AlertDialog.Builder(this, android.R.style.Theme_DeviceDefault_Light_Dialog_Alert);
            else
                builder = new AlertDialog.Builder(this);

            builder.setTitle(title);
            builder.setMessage(msgToShow);
            builder.setPositiveButton(getString(R.string.ok), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                }
            });
            // Not cancelable, so the user has to acknowledge the error with OK.
            builder.setCancelable(false);
            // Create the TextView
            TextView textView = new TextView(getApplicationContext());
            textView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 28);  // Set the text size in SP
            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.WRAP_CONTENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT);
            lp.setMargins(0, 0, 0, 0);
            SpannableStringBuilder biggerText = new SpannableStringBuilder();
            biggerText.append(title);
            biggerText.setSpan(new CalligraphyTypefaceSpan(TypefaceUtils.load(getAssets(), "fonts/tanseek_bold.otf")), 0, title.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            textView.setPadding(74, 0, 74, 0);
            textView.setLayoutParams(lp);
            textView.setLineSpacing(0.7f, 0.8f);
            textView.setText(biggerText, TextView.BufferType.SPANNABLE);
            textView.setTextColor(Color.parseColor("#831031"));
            builder.setCustomTitle(textView);

            AlertDialog dialog = builder.create();
            dialog.show();
            WindowManager.LayoutParams layoutParams = dialog.getWindow().getAttributes();
            // Adjust the message text size
            TextView messageTextView = dialog.findViewById(android.R.id.message);
            messageTextView.setTextSize(25);
            // Adjust the button text size
            Button positiveButton = dialog.getButton(AlertDialog.BUTTON_POSITIVE);
            positiveButton.setTextSize(25);
            positiveButton.setTextColor(Color.parseColor("#831031"));
            Button negativeButton = dialog.getButton(AlertDialog.BUTTON_NEGATIVE);
            negativeButton.setTextSize(25);
            negativeButton.setTextColor(Color.parseColor("#831031"));
        }
        catch (Exception e){
            e.printStackTrace();
        }
    }

    /**
     * Reads the localization JSON from CBQServerManager and fills the row labels and then the
     * dialog fields. getString throws JSONException on a missing key, so a missing key stops at
     * that point and everything after it keeps its previous value. A null JSON object throws on
     * the first getString and is caught by the second catch.
     */
    public void setLocalization(){
        try {

        JSONObject localization = CBQServerManager.getInstance(getApplicationContext()).getLocalization();
        // Labels are set first, so they are filled even if a dialog key further down is missing.
        subtitle.setText(localization.getString("dw_card_controls"));
        default_control_label.setText(localization.getString("dw_set_default_card"));
        enroll_control_label.setText(localization.getString("dw_unenroll_card"));
        block_control_label.setText(localization.getString("dw_block_tap"));
        travel_control_label.setText(localization.getString("dw_set_travel_plan"));
        limit_control_label.setText(localization.getString("dw_manage_card_limit"));

        //dialogs titles and msg
        default_title = localization.getString("dw_set_default_card");
        // default_title reuses the row label key, so the confirmation title matches the row text.
        default_msg_info = localization.getString("dw_default_card_msg");
        // default_msg, shown by defaultCardInfoMessage for a card that is already default, comes
        // from the "dw_default_card_title" key.
        default_msg = localization.getString("dw_default_card_title");
        default_success = localization.getString("dw_default_success_msg");
        default_error = localization.getString("dw_default_card_error");
        // default_block_msg is the text shown when a blocked non-default card is switched on as
        // default.
        default_block_msg = localization.getString("dw_default_card_block_error");


        block_title = localization.getString("dw_block_card_title");
        block_msg = localization.getString("dw_block_card_msg");
        block_success = localization.getString("dw_block_success_msg");
        block_failure = localization.getString("dw_block_error_msg");
        // block_default_msg is the text shown instead of the block confirmation for the default
        // payment card.
        block_default_msg = localization.getString("dw_block_default_error_msg");

        activate_title = localization.getString("dw_unblock_card_title");
        activate_msg = localization.getString("dw_unblock_card_msg");
        activate_success = localization.getString("dw_unblock_success_msg");
        activate_error = localization.getString("dw_unblock_error_msg");

        // Same key as the unenroll row label, so the unenroll dialog title matches the row.
        unenroll_title = localization.getString("dw_unenroll_card");
        unenroll_msg = localization.getString("dw_unenroll_msg");
        unenroll_success = localization.getString("dw_unenroll_success_msg");
        unenroll_error = localization.getString("dw_unenroll_error");

        } catch (JSONException e) {
            // Both catches only print the stack trace; the screen still opens with whatever fields
            // were filled before the failure.
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
