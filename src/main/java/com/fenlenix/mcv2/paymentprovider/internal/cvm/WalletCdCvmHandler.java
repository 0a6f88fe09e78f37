package com.fenlenix.mcv2.paymentprovider.internal.cvm;

import com.sylatix.mchipengine.walletinterface.walletcommonenumeration.AbortReason;
import com.sylatix.mchipengine.walletinterface.walletcommonenumeration.CdCvmModel;
import com.sylatix.mpsdk.componentinterface.Card;
import com.sylatix.mpsdk.componentinterface.crypto.PinDataProvider;
import com.sylatix.mpsdk.interfaces.CdCvmStatusProvider;
import com.sylatix.mpsdk.interfaces.TransactionEventListener;
import com.fenlenix.mcv2.paymentprovider.internal.cvm.validator.CdCvmValidator;

/**
 * Represents CDCVM handler.
 */
public abstract class WalletCdCvmHandler implements CdCvmStatusProvider, TransactionEventListener {

    /** Card CVM model. */
    private final CdCvmModel cardCvmModel;

    /** CDCVM validator. */
    private CdCvmValidator cdCvmValidator;

    /**
     * Constructor.
     *
     * @param cardCvmModel Card's CVM model.
     */
    public WalletCdCvmHandler(CdCvmModel cardCvmModel) {
        this.cardCvmModel = cardCvmModel;
    }

    /**
     * Must be called after construction and before any callback. Until then getCdCvmValidator
     * returns null and onContactlessPaymentAborted fails.
     */
    public void init() {
        // Kept out of the constructor because createValidator is subclass code, and subclass
        // fields are not yet assigned while this constructor runs.
        cdCvmValidator = createValidator();
    }

    @Override
    public void onContactlessPaymentIncident(Card card, Exception e) {

    }

    @Override
    public void onContactlessPaymentAborted(Card card, AbortReason abortReason, Exception e) {
        // An aborted payment is handled the same way as a stopped one. Incidents are ignored.
        getCdCvmValidator().onTransactionStopped();
    }

    /**
     * Returns card's CVM model.
     * @return Card's CVM model.
     */
    public CdCvmModel getCardCvmModel() {
        return cardCvmModel;
    }

    /**
     * Returns {@link CdCvmValidator} object.
     * @return {@link CdCvmValidator} object.
     */
    public CdCvmValidator getCdCvmValidator() {
        return cdCvmValidator;
    }

    /**
     * Returns {@link PinDataProvider} object.
     * @return {@link PinDataProvider} object.
     */
    public abstract PinDataProvider getPinDataProvider();

    /**
     * Creates and returns {@link CdCvmValidator} object.
     * @return {@link CdCvmValidator} object.
     */
    protected abstract CdCvmValidator createValidator();

}
