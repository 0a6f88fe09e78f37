/*
 * Lists the current wallet card's transactions from the last three months and opens a detail
 * screen for the one tapped. onCreate wires the RecyclerView to an adapter built on
 * transactionsList, then getTransactionList fills that same list from the wallet SDK's
 * asynchronous callback and notifies the adapter. A loading dialog is shown for the length of the
 * request, and an empty-state view takes the list's place only when the SDK reports an error. The
 * chosen item is handed to the detail screen through the CBQServerManager singleton, not through
 * intent extras.
 */
package com.mellelix.CBMobile.wallet;

import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.mellelix.CBMobile.CBQBaseActivity;
import com.mellelix.CBMobile.CBQMainActivity;
import com.mellelix.CBMobile.CBQServerManager;
import com.mellelix.CBMobile.R;
import com.mellelix.CBMobile.adapters.wallet.TransactionAdapter;
import com.mellelix.CBMobile.helper.RecyclerItemClickListener;
import com.mellelix.CBMobile.helper.SimpleDividerItemDecoration;
import com.mellelix.CBMobile.models.TransactionItem;
import com.mellelix.CBMobile.utils.DialogUtils;
import com.fenlenix.mwalletsdk.MWallet;
import com.fenlenix.mwalletsdk.errors.IWalletError;
import com.fenlenix.mwalletsdk.listeners.CardTransactionsListener;
import com.fenlenix.mwalletsdk.model.card.CardTransaction;
import com.fenlenix.mwalletsdk.model.card.WalletCard;
import com.fenlenix.mwalletsdk.model.pagination.PaginationParams;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Activity responsible to list all the transactions
 */
public class TransactionActivity extends CBQBaseActivity {

    /**
     * Backing list for the adapter; it is cleared and refilled in place, followed by
     * notifyDataSetChanged, and is never replaced.
     */
    private List<TransactionItem> transactionsList = new ArrayList<>();
    private RecyclerView recyclerView;
    private TransactionAdapter sAdapter;
    TextView subtitle, empty_transaction_label;
    private LinearLayout empty_transaction;
    ProgressDialog myDialog;

    /**
     * Card whose transactions are requested, read from the server manager each time the list is
     * loaded.
     */
    private WalletCard CurrentCard;

    @Override
    protected void loadPushView() {

    }

    @Override
    protected int getLayoutResourceId() {
        return R.layout.activity_transaction;
    }

    @Override
    protected void navigationWalletProcess(Intent intent) {

    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        getSupportActionBar().setDisplayShowTitleEnabled(false);

        final TextView backbutton = (TextView) toolbar.findViewById(R.id.back_button);
        final TextView logout = (TextView) toolbar.findViewById(R.id.logout_button);

        backbutton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Back simply finishes this screen and returns no result.
                finish();
            }
        });

        logout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                logoutProcess();
            }
        });

        subtitle = (TextView) findViewById(R.id.subtitle);
        recyclerView = (RecyclerView) findViewById(R.id.transaction_list);

        empty_transaction_label = (TextView) findViewById(R.id.empty_transaction_label);
        empty_transaction = (LinearLayout) findViewById(R.id.empty_transaction);


        sAdapter = new TransactionAdapter(transactionsList);
        RecyclerView.LayoutManager mLayoutManager = new LinearLayoutManager(getApplicationContext());

        recyclerView.setLayoutManager(mLayoutManager);
        recyclerView.setItemAnimator(new DefaultItemAnimator());
        recyclerView.setAdapter(sAdapter);
        recyclerView.addItemDecoration(new SimpleDividerItemDecoration(this));


        // Tap and long press behave the same way: the item at that position is stored on the
        // server manager, then the detail screen is started with request code 4.
        recyclerView.addOnItemTouchListener(new RecyclerItemClickListener(this, recyclerView, new RecyclerItemClickListener.OnItemClickListener() {
            @Override
            public void onItemClick(View view, int position) {

                TransactionItem item = transactionsList.get(position);
                CBQServerManager.getInstance(getApplicationContext()).setTransactionItem(item);
                Intent intent = new Intent(TransactionActivity.this, TransactionDetailActivity.class);
                startActivityForResult(intent, 4);
            }

            @Override
            public void onItemLongClick(View view, int position) {

                TransactionItem item = transactionsList.get(position);
                CBQServerManager.getInstance(getApplicationContext()).setTransactionItem(item);
                Intent intent = new Intent(TransactionActivity.this, TransactionDetailActivity.class);
                startActivityForResult(intent, 4);
            }
        }));
        // The dialog is created here and shown in getTransactionList, so it must exist before that
        // first call.
        myDialog = DialogUtils.showProgressDialog(this, getString(R.string.loading));

        setLocalization();

        getTransactionList();
        CBQMainActivity.getInstance().restartSessionTimeOut();

    }

    @Override
    protected void logoutProcess() {
        super.logout();
    }

    @Override
    protected void loginProcess() {
        super.login(this);
    }

    /**
     * Get the current card's transactions of the last three months from the wallet SDK
     */
    public void getTransactionList() {

        myDialog.show();
        // Cleared before the request, but the adapter is only notified in a callback, so the old
        // rows stay on screen until the SDK answers.
        transactionsList.clear();


        PaginationParams params = PaginationParams.empty();
        Date d = Calendar.getInstance().getTime();
        // Locale.US keeps the date digits and separators in a fixed format whatever the device
        // locale is.
        String dateTo = new SimpleDateFormat("yyyy/MM/dd", Locale.US).format(d);

        Calendar cal = Calendar.getInstance();
        // Goes back three calendar months from now; if the target month is shorter, Calendar
        // clamps the day to that month's last day.
        cal.add(Calendar.MONTH, -3);
        Date d2 = cal.getTime();
        String dateFrom = new SimpleDateFormat("yyyy/MM/dd", Locale.US).format(d2);

        params.setDateFrom(dateFrom);
        params.setDateTo(dateTo);

        CurrentCard = CBQServerManager.getInstance(getApplicationContext()).getCurrentWalletCard();

        // The result arrives asynchronously in one of the two callbacks below, each of which
        // dismisses the loading dialog first.
        MWallet.getCardService().getCardTransactions(CurrentCard.getInstrumentId(), params, new CardTransactionsListener() {
            @Override
            public void onTransactionsAvailable(List<CardTransaction> transactions) {

                myDialog.dismiss();

                List<TransactionItem> items = new ArrayList<>();
                // Each SDK transaction is converted to the app's TransactionItem model before
                // being added, keeping the order the SDK returned.
                for (CardTransaction cardTransaction : transactions) {
                    items.add(TransactionItem.fromCardTransaction(cardTransaction));
                }
                TransactionActivity.this.transactionsList.addAll(items);
                sAdapter.notifyDataSetChanged();
            }

            @Override
            public void onError(IWalletError error) {
                myDialog.dismiss();
                Log.e("Error", error.toString());
                // On error the empty-state view replaces the list; on success the list stays
                // visible even if no transactions came back.
                if (empty_transaction != null && recyclerView != null) {
                    empty_transaction.setVisibility(View.VISIBLE);
                    recyclerView.setVisibility(View.GONE);
                }
                sAdapter.notifyDataSetChanged();

            }
        });

    }


    public void setLocalization() {
        try {
            CBQServerManager mCBMServer = CBQServerManager.getInstance(getApplicationContext());
            JSONObject localization = mCBMServer.getLocalization();
            // Reads both labels from the localization JSON; a missing key is only printed and
            // leaves the layout's default text.
            subtitle.setText(localization.getString("dw_transactions"));
            empty_transaction_label.setText(localization.getString("dw_no_transaction_available"));

        } catch (JSONException e) {
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

}
