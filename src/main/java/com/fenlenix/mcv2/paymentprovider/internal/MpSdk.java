/*
 * Holds the process-wide payment SDK handle that MPSDKInitializer creates, together with the card
 * selection manager, logger, PIN provider and three listener objects installed after it.
 * getInstance throws IllegalStateException until initialize has run, and each initialize call
 * replaces the instance, dropping whatever was set on the previous one. The add and remove
 * listener methods delegate to the objects passed to installMultiListenersSupport, so that call
 * has to come first; before it, those fields are null.
 */
package com.fenlenix.mcv2.paymentprovider.internal;

import com.sylatix.mpsdk.componentinterface.McbpLogger;
import com.sylatix.mpsdk.componentinterface.remotemanagement.RegistrationRequestParameters;
import com.sylatix.mpsdk.interfaces.CardManagerEventListener;
import com.sylatix.mpsdk.interfaces.KeyRolloverEventListener;
import com.sylatix.mpsdk.interfaces.Mcbp;
import com.sylatix.mpsdk.interfaces.TransactionEventListener;
import com.fenlenix.mcv2.paymentprovider.internal.card.WalletCardManagerEventListener;
import com.fenlenix.mcv2.paymentprovider.internal.listeners.WalletKeyRolloverEventListener;
import com.fenlenix.mcv2.paymentprovider.internal.listeners.WalletTransactionEventListener;
import com.fenlenix.mcv2.paymentprovider.internal.pin.WalletPinDataProvider;

import java.security.GeneralSecurityException;

public class MpSdk {

    /**
     * Guarded by the class lock through the two synchronized static methods; the instance fields
     * themselves are set without locking.
     */
    private static MpSdk instance;
    private Mcbp mcbp;
    private CardSelectionManager cardSelectionManager;
    private McbpLogger logger;
    private WalletKeyRolloverEventListener mWalletKeyRolloverEventListener;
    private WalletCardManagerEventListener mWalletCardManagerEventListener;
    private WalletTransactionEventListener mWalletTransactionEventListener;
    private WalletPinDataProvider walletPinDataProvider;

    private MpSdk(Mcbp component, WalletPinDataProvider walletPinDataProvider) {
        this.mcbp = component;
        this.walletPinDataProvider = walletPinDataProvider;
    }

    /**
     * Builds a fresh instance, so the logger, the card selection manager and the listener objects
     * have to be set again afterwards.
     */
    public synchronized static void initialize(Mcbp component, WalletPinDataProvider walletPinDataProvider) {
        instance = new MpSdk(component, walletPinDataProvider);
    }

    public synchronized static MpSdk getInstance() {
        if (instance == null) {
            throw new IllegalStateException("Mpsdk not inizialized: use initialize before");
        }
        return instance;
    }

    public Mcbp getMcbp() {
        return mcbp;
    }

    public McbpLogger getLogger() {
        return logger;
    }

    public void setLogger(McbpLogger logger) {
        this.logger = logger;
    }

    public CardSelectionManager getCardSelectionManager() {
        return cardSelectionManager;
    }

    public void setCardSelectionManager(CardSelectionManager cardSelectionManager) {
        this.cardSelectionManager = cardSelectionManager;
    }

    public void installMultiListenersSupport(
            WalletKeyRolloverEventListener mWalletKeyRolloverEventListener,
            WalletCardManagerEventListener mWalletCardManagerEventListener,
            WalletTransactionEventListener mWalletTransactionEventListener) {
        this.mWalletKeyRolloverEventListener = mWalletKeyRolloverEventListener;
        this.mWalletCardManagerEventListener = mWalletCardManagerEventListener;
        this.mWalletTransactionEventListener = mWalletTransactionEventListener;
    }

    /**
     * The Mcbp is taken from the current singleton and the PIN provider from this object; the
     * provider is null when surrogate PIN support was off at initialization, and
     * GeneralSecurityException from the helper propagates to the caller.
     */
    public RegistrationRequestParameters getRegistrationRequestParams(byte[] bytes) throws GeneralSecurityException {
        return getInstance().getMcbp().getMpaManagementHelper().getRegistrationRequestData(bytes, walletPinDataProvider);
    }

    public void addKeyRolloverEventListener(KeyRolloverEventListener listener) {
        mWalletKeyRolloverEventListener.addListener(listener);
    }

    public void removeKeyRolloverEventListener(KeyRolloverEventListener listener) {
        mWalletKeyRolloverEventListener.removeListener(listener);
    }

    public void addCardEventListener(CardManagerEventListener listener) {
        mWalletCardManagerEventListener.addListener(listener);
    }

    /**
     * Returns the result of the underlying removeListener, unlike the other remove methods here.
     */
    public boolean removeCardEventListener(CardManagerEventListener listener) {
        return mWalletCardManagerEventListener.removeListener(listener);
    }

    public void addTransactionEventListener(TransactionEventListener listener) {
        mWalletTransactionEventListener.addListener(listener);
    }

    public void removeListener(TransactionEventListener listener) {
        mWalletTransactionEventListener.removeListener(listener);
    }
}
