/*
 * Records how many payment credentials the active card still holds each time a contactless
 * transaction starts. On that event it asks the MpSdk singleton for the card manager and the
 * active contactless card. It then schedules a background task that reads the instrument ID from
 * the card's wallet data and writes the credential count into that card's database row. Select
 * APDUs are not altered.
 */
package com.fenlenix.mcv2.paymentprovider.internal.apdu;

import android.util.Log;

import com.sylatix.mpsdk.componentinterface.Card;
import com.sylatix.mpsdk.componentinterface.CardManager;
import com.sylatix.mpsdk.componentinterface.PaymentContext;
import com.sylatix.mpsdk.componentinterface.database.WalletData;
import com.sylatix.mpsdk.implementation.MPSdkApduListener;
import com.fenlenix.mcv2.paymentprovider.internal.MpSdk;
import com.fenlenix.mcv2.paymentprovider.internal.card.CardWalletData;
import com.fenlenix.mwalletsdk.WalletSchedulers;
import com.fenlenix.mwalletsdk.context.MWalletSdkContext;
import com.fenlenix.mwalletsdk.database.DatabaseManager;
import com.fenlenix.mwalletsdk.database.tables.CardTable;

public class WalletApduListener extends MPSdkApduListener {

    //region Variables
    private final DatabaseManager databaseManager;
    //endregion

    //region Constructor
    public WalletApduListener(MWalletSdkContext context) {
        databaseManager = context.getDatabaseManager();
    }
    //endregion

    //region MPSdkApduListener Overrides
    @Override
    public void onTransactionStarted() {
        CardManager cardManager = MpSdk.getInstance().getMcbp().getCardManager();

        Card card = MpSdk.getInstance().getCardSelectionManager()
                .getActiveCard(PaymentContext.CONTACTLESS, cardManager);

        // Store the card's remaining payment credentials in the local database
        if(card!=null)
            scheduleUpdateTokenCounter(card);

    }
    //endregion

    //region Callback Overrides
    @Override
    public byte[] onSelectApdu(byte[] commandApdu, byte[] responseApdu) {
        // Returns the incoming command bytes unchanged and ignores responseApdu.
        return commandApdu;
    }
    //endregion

    private void scheduleUpdateTokenCounter(final Card card) {
        Runnable updateTokenCounterRunnable = new Runnable() {
            @Override
            public void run() {

                CardTable.CardValues values = new CardTable.CardValues();

                String instrumentId = getInstrumentIdByDigitalCard(card);
                // Without an instrument ID there is no row key to update, so the task only logs
                // and stops.
                if(instrumentId==null){
                    Log.e("updateTokenCounter", "instrumentId == null");
                    return;
                }

                values.addIntegerValue("MC_numberOfPaymentLeft", card.getNumberOfAvailableCredentials());
                try{

                    // Database failures are logged and swallowed, so a failed update does not
                    // propagate out of the task.
                    databaseManager.getCardDao().updateCard(instrumentId, values);
                }catch (Exception e){
                    Log.e("updateTokenCounter ex", e.getMessage(), e);
                }
            }
        };
        // The write runs on the computation scheduler rather than in the transaction callback. The
        // credential count is read from the captured card when the task runs, not when the
        // transaction started.
        WalletSchedulers.COMPUTATION.execute(updateTokenCounterRunnable);
    }

    /**
     * Returns null when the card has no wallet data or when its bytes do not parse as
     * CardWalletData JSON.
     */
    private String getInstrumentIdByDigitalCard(Card card) {
        WalletData walletDataContainer = card.getWalletDataForCard();
        String instrumentId = null;
        if(walletDataContainer == null)
            return instrumentId;
        CardWalletData wprCardContainer = CardWalletData.fromByteArray(walletDataContainer.getData());
        if(wprCardContainer != null)
            instrumentId = wprCardContainer.getInstrumentId();
        return instrumentId;
    }
}
